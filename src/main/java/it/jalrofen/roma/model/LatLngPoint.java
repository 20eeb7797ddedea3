package it.jalrofen.roma.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The "location" point of a geocoding result.
 */
public class LatLngPoint implements Serializable {

	/**
	 * These names must stay lat and lng, the keys of the JSON point.
	 */
	private double lat;
	private double lng;

	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}

}
