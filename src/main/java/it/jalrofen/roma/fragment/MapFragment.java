/*
 * Declares what a map screen must accept: a list of entities, optionally flagged for all
 * categories, and the current location.
 */
package it.jalrofen.roma.fragment;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.model.Entity;

import java.util.List;

public interface MapFragment
{
	void setmEntityList(final List<Entity> entites);

	void setmEntityList(final List<Entity> entites, boolean allCategories);

	void setCurrentLocation(final LatLng point);
}
