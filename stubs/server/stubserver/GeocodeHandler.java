// Stand-in for the geocoding API (/maps/api/geocode/json): address= text gives the addresses of stubs/data/indirizzi.json, then the transit stops of trasporti.json, holding each of its words, "lat,lng" the nearest address; a components filter on a country other than Italy gives none.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class GeocodeHandler implements HttpHandler {

	private static final String COORDINATE = "-?\\d+(\\.\\d+)?, *-?\\d+(\\.\\d+)?";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The key parameter is ignored here; the real API answers REQUEST_DENIED without a valid
		// one.
		Map<String, String> query = StubServer.query(exchange);
		String address = query.containsKey("address") ? query.get("address").trim() : "";
		List<JsonObject> found = new ArrayList<JsonObject>();
		if (address.matches(COORDINATE)) {
			String[] latLng = address.split(",");
			found.add(vicino(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1].trim())));
		} else {
			found = cerca(address);
		}
		// every place of the data is in Italy: a components filter on another country finds none
		String components = query.containsKey("components") ? query.get("components").toLowerCase(Locale.ROOT) : "";
		if (components.matches("(.*\\|)?country:(?!it(\\||$)).*")) {
			found.clear();
		}
		boolean en = "en".equals(query.get("language"));
		JsonArray results = new JsonArray();
		for (JsonObject indirizzo : found) {
			JsonObject location = new JsonObject();
			location.add("lat", indirizzo.get("lat"));
			location.add("lng", indirizzo.get("lng"));
			JsonObject geometry = new JsonObject();
			geometry.add("location", location);
			// Real results also carry address_components, place_id and types.
			JsonObject result = new JsonObject();
			String formatted = indirizzo.get("formatted_address").getAsString();
			result.addProperty("formatted_address", en ? formatted.replace(", Italia", ", Italy") : formatted);
			result.add("geometry", geometry);
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("results", results);
		// A request without address gives ZERO_RESULTS here; the real API answers INVALID_REQUEST
		// when address, components and latlng are all missing.
		reply.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		StubServer.reply(exchange, 200, "application/json", reply.toString());
	}

	/** The addresses, then the stops, holding every word of the text (case and punctuation aside); none for a blank text. */
	static List<JsonObject> cerca(String testo) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		String[] parole = parole(testo).split(" ");
		JsonArray luoghi = indirizzi();
		for (JsonElement e : leggi("trasporti.json").getAsJsonObject().getAsJsonArray("paline")) {
			JsonObject fermata = e.getAsJsonObject();
			fermata.addProperty("formatted_address", fermata.get("nome").getAsString() + ", Roma RM, Italia");
			luoghi.add(fermata);
		}
		for (JsonElement e : luoghi) {
			String indirizzo = " " + parole(e.getAsJsonObject().get("formatted_address").getAsString()) + " ";
			boolean tutte = parole[0].length() > 0;
			for (String parola : parole) {
				tutte &= indirizzo.contains(" " + parola);
			}
			if (tutte) {
				found.add(e.getAsJsonObject());
			}
		}
		return found;
	}

	/** The address nearest to the point. */
	static JsonObject vicino(double lat, double lng) {
		JsonObject best = null;
		double min = Double.MAX_VALUE;
		for (JsonElement e : indirizzi()) {
			JsonObject indirizzo = e.getAsJsonObject();
			double d = metri(lat, lng, indirizzo.get("lat").getAsDouble(), indirizzo.get("lng").getAsDouble());
			if (d < min) {
				min = d;
				best = indirizzo;
			}
		}
		return best;
	}

	/** Distance in metres between two points. */
	static double metri(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A data file of stubs/data without its first-line comment. */
	static JsonElement leggi(String nome) {
		try {
			String text = new String(Files.readAllBytes(new File(StubServer.DATA, nome).toPath()), StandardCharsets.UTF_8);
			return JsonParser.parseString(text.substring(text.indexOf('\n') + 1));
		} catch (IOException e) {
			throw new IllegalStateException(nome, e);
		}
	}

	private static JsonArray indirizzi() {
		return leggi("indirizzi.json").getAsJsonArray();
	}

	private static String parole(String testo) {
		return testo.toLowerCase(Locale.ITALIAN).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}
}
