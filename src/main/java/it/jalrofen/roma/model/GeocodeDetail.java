package it.jalrofen.roma.model;

import java.util.List;

/**
 * Reply of the geocoding service: only the fields the app reads.
 */
public class GeocodeDetail {

	private List<Result> results;

	public List<Result> getResults() {
		return results;
	}

	public static class Result {

		/**
		 * Without SerializedName, these field names must match the service's JSON keys exactly; do
		 * not rename them.
		 */
		private String formatted_address;
		private Geometry geometry;

		public String getFormatted_address() {
			return formatted_address;
		}

		public Geometry getGeometry() {
			return geometry;
		}
	}

}
