package it.jalrofen.roma.model;

import java.io.Serializable;

/**
 * An address with its coordinates; Serializable so it can travel as an Intent extra.
 */
public class Position implements Serializable {

	/**
	 * Every field must stay Serializable for Position to travel as an Intent extra.
	 */
	private String address;
	private double latitude;
	private double longitude;

	public Position(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Only the address can change after construction; the coordinates stay as given.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
