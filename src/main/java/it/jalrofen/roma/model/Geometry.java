/*
 * Serializable holder for a single LatLngPoint location, set and read through its accessors.
 */
package it.jalrofen.roma.model;

import java.io.Serializable;

public class Geometry implements Serializable {

	private LatLngPoint location;

	public LatLngPoint getLocation() {
		return location;
	}

	public void setLocation(LatLngPoint location) {
		this.location = location;
	}
	
}
