// Stand-in for the public-transport XML-RPC service (/ws/xml/...): autenticazione.Accedi, paline.SmartSearch, paline.Percorso, paline.Previsioni and percorso.Cerca, computed from stubs/data/trasporti.json, indirizzi.json and the clock.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Every reply but the token is wrapped in "risposta". Departures are the same every day; a route's
 * run leaves its first stop at dalle + n * ogni (up to alle) and reaches its k-th stop k * minuti_fermata
 * minutes later; arrivals are given up to 90 minutes ahead. The planner walks (1.25 m/s, straight
 * line) to a stop, rides one route of an allowed mezzo and walks on, or walks the whole way when
 * that is allowed and not slower.
 */
class TrasportiXmlRpc implements XmlRpcHandler.Metodi {

	private static final double PASSO = 1.25;
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public Object call(String path, String method, List<Object> params) {
		if (method.equals("autenticazione.Accedi")) {
			return UUID.randomUUID().toString();
		}
		Map<String, Object> risposta;
		if (method.equals("paline.SmartSearch")) {
			risposta = smartSearch(((String) params.get(1)).trim());
		} else if (method.equals("paline.Percorso")) {
			risposta = percorso((String) params.get(1));
		} else if (method.equals("paline.Previsioni")) {
			risposta = previsioni((String) params.get(1), LocalDateTime.now());
		} else if (method.equals("percorso.Cerca")) {
			risposta = cerca((String) params.get(1), (String) params.get(2), (Map<?, ?>) params.get(3));
		} else {
			throw new IllegalArgumentException("no method " + method + " on " + path);
		}
		return map("risposta", risposta);
	}

	/** A stop number, a line, stops by name, or the stops near a known address (with distanza). */
	private Map<String, Object> smartSearch(String testo) {
		Map<String, Object> risposta = map("errore", false);
		if (palina(testo) != null) {
			risposta.put("tipo", "Palina");
			return risposta;
		}
		for (JsonElement l : dati().getAsJsonArray("linee")) {
			if (l.getAsJsonObject().get("id_linea").getAsString().equalsIgnoreCase(testo)) {
				risposta.put("tipo", "Linea");
				risposta.put("percorsi", percorsi(l.getAsJsonObject()));
				return risposta;
			}
		}
		List<Object> paline = new ArrayList<Object>();
		for (JsonElement p : dati().getAsJsonArray("paline")) {
			if (testo.length() > 0 && p.getAsJsonObject().get("nome").getAsString().toLowerCase(Locale.ITALIAN).contains(testo.toLowerCase(Locale.ITALIAN))) {
				paline.add(map("id_palina", str(p, "id_palina"), "nome", str(p, "nome")));
			}
		}
		List<JsonObject> indirizzi = GeocodeHandler.cerca(testo);
		if (paline.isEmpty() && !indirizzi.isEmpty()) {
			JsonObject indirizzo = indirizzi.get(0);
			for (JsonElement p : dati().getAsJsonArray("paline")) {
				int distanza = (int) metri(p, indirizzo.get("lat").getAsDouble(), indirizzo.get("lng").getAsDouble());
				if (distanza <= 800) {
					paline.add(map("id_palina", str(p, "id_palina"), "nome", str(p, "nome"), "distanza", distanza));
				}
			}
			paline.sort(Comparator.comparing(p -> (Integer) ((Map<?, ?>) p).get("distanza")));
		}
		if (paline.isEmpty()) {
			risposta.put("errore", true);
		} else {
			risposta.put("tipo", "Indirizzo");
			risposta.put("paline_extra", paline);
		}
		return risposta;
	}

	/** A route's stops and its departures hour by hour; no percorsi for an unknown route. */
	private Map<String, Object> percorso(String idPercorso) {
		Map<String, Object> risposta = map("percorsi", new ArrayList<Object>());
		for (JsonElement l : dati().getAsJsonArray("linee")) {
			JsonObject linea = l.getAsJsonObject();
			for (JsonElement r : linea.getAsJsonArray("percorsi")) {
				if (!str(r, "id_percorso").equals(idPercorso)) {
					continue;
				}
				List<Object> fermate = new ArrayList<Object>();
				for (JsonElement id : r.getAsJsonObject().getAsJsonArray("fermate")) {
					JsonObject p = palina(id.getAsString());
					fermate.add(map("id_palina", str(p, "id_palina"), "nome_ricapitalizzato", str(p, "nome")));
				}
				List<Object> orari = new ArrayList<Object>();
				for (int ora = 0; ora < 24; ora++) {
					List<Object> minuti = new ArrayList<Object>();
					for (int t = minuti(linea, "dalle"); t <= minuti(linea, "alle"); t += linea.get("ogni").getAsInt()) {
						if (t / 60 == ora) {
							minuti.add(String.format("%02d", t % 60));
						}
					}
					orari.add(map("ora", String.valueOf(ora), "minuti", minuti));
				}
				risposta.put("percorsi", percorsi(linea));
				risposta.put("percorso", map("id_linea", str(linea, "id_linea")));
				risposta.put("fermate", fermate);
				risposta.put("orari_partenza", orari);
			}
		}
		return risposta;
	}

	/** The next run of each route stopping at the stop (not at its last stop), from now. */
	private Map<String, Object> previsioni(String idPalina, LocalDateTime now) {
		int adesso = now.getHour() * 60 + now.getMinute();
		List<Object> arrivi = new ArrayList<Object>();
		for (JsonElement l : dati().getAsJsonArray("linee")) {
			JsonObject linea = l.getAsJsonObject();
			int mf = linea.get("minuti_fermata").getAsInt();
			for (JsonElement r : linea.getAsJsonArray("percorsi")) {
				List<String> fermate = fermate(r);
				int k = fermate.indexOf(idPalina);
				if (k < 0 || k == fermate.size() - 1) {
					continue;
				}
				int arrivo = prossimo(linea, k, adesso);
				if (arrivo - adesso > 90) {
					continue;
				}
				int giaPercorse = Math.max(0, (adesso - (arrivo - k * mf)) / mf);
				arrivi.add(map("linea", str(linea, "id_linea"), "distanza_fermate", String.valueOf(k - giaPercorse),
						"capolinea", str(r, "direzione"), "tempo_attesa", arrivo - adesso));
			}
		}
		Map<String, Object> risposta = map("arrivi", arrivi);
		JsonObject palina = palina(idPalina);
		if (palina != null) {
			risposta.put("nome", str(palina, "nome"));
		}
		return risposta;
	}

	/** The route from da to a ("lat,lng" is "Punto su mappa", else an address), at opzioni's dt with its mezzi. */
	private Map<String, Object> cerca(String da, String a, Map<?, ?> opzioni) {
		Map<String, Object> risposta = map("stat", new LinkedHashMap<String, Object>(), "indicazioni", new ArrayList<Object>());
		Map<String, Object> partenza = luogo(da);
		Map<String, Object> arrivo = luogo(a);
		if (partenza == null || arrivo == null) {
			return risposta;
		}
		LocalDateTime dt = LocalDateTime.parse((String) opzioni.get("dt"), DT);
		int inizio = dt.getHour() * 3600 + dt.getMinute() * 60;
		String mezzi = (Boolean.TRUE.equals(opzioni.get("bus")) ? "B" : "") + (Boolean.TRUE.equals(opzioni.get("metro")) ? "M" : "")
				+ (Boolean.TRUE.equals(opzioni.get("ferro")) ? "T" : "");

		List<Object> best = null;
		int bestFine = Integer.MAX_VALUE;
		for (JsonElement l : dati().getAsJsonArray("linee")) {
			JsonObject linea = l.getAsJsonObject();
			if (!mezzi.contains(str(linea, "mezzo"))) {
				continue;
			}
			int mf = linea.get("minuti_fermata").getAsInt();
			for (JsonElement r : linea.getAsJsonArray("percorsi")) {
				List<String> fermate = fermate(r);
				for (int i = 0; i < fermate.size(); i++) {
					Map<String, Object> sali = nodo(palina(fermate.get(i)));
					int cammino1 = (int) metri(partenza, sali);
					int allaFermata = inizio + (int) (cammino1 / PASSO);
					int passaggio = prossimo(linea, i, (allaFermata + 59) / 60);
					int distanza = 0;
					for (int j = i + 1; j < fermate.size(); j++) {
						Map<String, Object> scendi = nodo(palina(fermate.get(j)));
						distanza += (int) metri(nodo(palina(fermate.get(j - 1))), scendi);
						int cammino2 = (int) metri(scendi, arrivo);
						int fine = (passaggio + (j - i) * mf) * 60 + (int) (cammino2 / PASSO);
						if (fine < bestFine) {
							bestFine = fine;
							best = new ArrayList<Object>();
							best.add(map("nodo", orario(partenza, dt, inizio)));
							best.add(map("tratto", tratto("P", "", "", allaFermata - inizio, cammino1)));
							best.add(map("nodo", orario(sali, dt, passaggio * 60)));
							best.add(map("tratto", tratto(str(linea, "mezzo"), str(linea, "id_linea"), str(r, "direzione"), (j - i) * mf * 60, distanza)));
							best.add(map("nodo", orario(scendi, dt, (passaggio + (j - i) * mf) * 60)));
							best.add(map("tratto", tratto("P", "", "", (int) (cammino2 / PASSO), cammino2)));
							best.add(map("nodo", orario(arrivo, dt, fine)));
						}
					}
				}
			}
		}
		int cammino = (int) metri(partenza, arrivo);
		if (Boolean.TRUE.equals(opzioni.get("piedi")) && inizio + cammino / PASSO <= bestFine) {
			bestFine = inizio + (int) (cammino / PASSO);
			best = new ArrayList<Object>();
			best.add(map("nodo", orario(partenza, dt, inizio)));
			best.add(map("tratto", tratto("P", "", "", bestFine - inizio, cammino)));
			best.add(map("nodo", orario(arrivo, dt, bestFine)));
		}
		if (best == null) {
			return risposta;
		}
		int distanzaTotale = 0;
		for (int i = 1; i < best.size(); i += 2) {
			distanzaTotale += (Integer) ((Map<?, ?>) ((Map<?, ?>) best.get(i)).get("tratto")).get("distanza");
		}
		risposta.put("stat", map("tempo_totale", bestFine - inizio, "distanza_totale", distanzaTotale));
		risposta.put("indicazioni", best);
		return risposta;
	}

	/** A node for "lat,lng" or a known address; null for an unknown one. */
	private static Map<String, Object> luogo(String testo) {
		if (testo.matches("-?\\d+(\\.\\d+)?, *-?\\d+(\\.\\d+)?")) {
			String[] latLng = testo.split(",");
			return map("nome", "Punto su mappa", "lat", Double.valueOf(latLng[0]), "lng", Double.valueOf(latLng[1].trim()));
		}
		List<JsonObject> indirizzi = GeocodeHandler.cerca(testo);
		if (indirizzi.isEmpty()) {
			return null;
		}
		return map("nome", testo, "lat", indirizzi.get(0).get("lat").getAsDouble(), "lng", indirizzi.get(0).get("lng").getAsDouble());
	}

	private static Map<String, Object> nodo(JsonObject palina) {
		return map("nome", str(palina, "nome"), "lat", palina.get("lat").getAsDouble(), "lng", palina.get("lng").getAsDouble());
	}

	/** The node with its time, secondi from dt's midnight. */
	private static Map<String, Object> orario(Map<String, Object> nodo, LocalDateTime dt, int secondi) {
		Map<String, Object> copia = new LinkedHashMap<String, Object>(nodo);
		copia.put("orario", dt.toLocalDate().atStartOfDay().plusSeconds(secondi).format(DateTimeFormatter.ofPattern("HH:mm")));
		return copia;
	}

	private static Map<String, Object> tratto(String mezzo, String idLinea, String linea, int tempo, int distanza) {
		return map("mezzo", mezzo, "id_linea", idLinea, "linea", linea, "tempo", tempo, "distanza", distanza);
	}

	/** Minute (from today's midnight) of the first run reaching the route's k-th stop at or after minuto; tomorrow's first when none is left today. */
	private static int prossimo(JsonObject linea, int k, int minuto) {
		int mf = linea.get("minuti_fermata").getAsInt();
		int ogni = linea.get("ogni").getAsInt();
		int dalle = minuti(linea, "dalle");
		int ritardo = minuto - k * mf - dalle;
		int partenza = dalle + (ritardo <= 0 ? 0 : (ritardo + ogni - 1) / ogni * ogni);
		return partenza > minuti(linea, "alle") ? dalle + k * mf + 24 * 60 : partenza + k * mf;
	}

	private static List<Object> percorsi(JsonObject linea) {
		List<Object> percorsi = new ArrayList<Object>();
		for (JsonElement r : linea.getAsJsonArray("percorsi")) {
			List<String> fermate = fermate(r);
			String descrizione = str(palina(fermate.get(0)), "nome") + " - " + str(palina(fermate.get(fermate.size() - 1)), "nome");
			percorsi.add(map("id_percorso", str(r, "id_percorso"), "id_linea", str(linea, "id_linea"), "carteggio_dec", "",
					"descrizione", descrizione, "direzione", str(r, "direzione")));
		}
		return percorsi;
	}

	private static List<String> fermate(JsonElement percorso) {
		List<String> fermate = new ArrayList<String>();
		for (JsonElement id : percorso.getAsJsonObject().getAsJsonArray("fermate")) {
			fermate.add(id.getAsString());
		}
		return fermate;
	}

	private static JsonObject palina(String id) {
		for (JsonElement p : dati().getAsJsonArray("paline")) {
			if (str(p, "id_palina").equals(id)) {
				return p.getAsJsonObject();
			}
		}
		return null;
	}

	private static int minuti(JsonObject linea, String campo) {
		String[] hm = str(linea, campo).split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	private static double metri(JsonElement palina, double lat, double lng) {
		return GeocodeHandler.metri(palina.getAsJsonObject().get("lat").getAsDouble(), palina.getAsJsonObject().get("lng").getAsDouble(), lat, lng);
	}

	private static double metri(Map<String, Object> da, Map<String, Object> a) {
		return GeocodeHandler.metri((Double) da.get("lat"), (Double) da.get("lng"), (Double) a.get("lat"), (Double) a.get("lng"));
	}

	private static String str(JsonElement o, String campo) {
		return o.getAsJsonObject().get(campo).getAsString();
	}

	private static JsonObject dati() {
		return GeocodeHandler.leggi("trasporti.json").getAsJsonObject();
	}

	private static Map<String, Object> map(Object... chiaviValori) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < chiaviValori.length; i += 2) {
			map.put((String) chiaviValori[i], chiaviValori[i + 1]);
		}
		return map;
	}
}
