// Stand-in for the taxi dispatch server: sign-up with a PIN by SMS (p=register, checkPin, checkUser) and the taxi service's orders (execute?r=<json>), kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sign-up gets a new PIN (read with {@link #pin}, as the user reads the SMS); the PIN confirms it.
 * A confirmed user's order without day and time is a ride ("corse", T "A": waiting for a taxi),
 * otherwise a booking ("prenotazioni"). Once the dispatcher gives a ride its taxi ({@link #assegna})
 * its T is "S" and it can't be cancelled. The state is kept in the system properties, so the
 * copies of this class in Robolectric's sandboxes share it with the running server.
 */
public class TaxiHandler implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Sign-ups by phone number: nome, cognome, email, pin, confirmed ("true"/"false"). */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, String>> utenti() {
		return (Map<String, Map<String, String>>) shared("stubserver.taxi.utenti", new LinkedHashMap<String, Map<String, String>>());
	}

	/** Orders by their id (A): mittente, prenotazione, I, C, D, T. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, String>> ordini() {
		return (Map<String, Map<String, String>>) shared("stubserver.taxi.ordini", new LinkedHashMap<String, Map<String, String>>());
	}

	/** The last order id given. */
	private static AtomicInteger numero() {
		return (AtomicInteger) shared("stubserver.taxi.numero", new AtomicInteger(1000));
	}

	private static Object shared(String key, Object initial) {
		synchronized (System.getProperties()) {
			Object value = System.getProperties().get(key);
			if (value == null) {
				value = initial;
				System.getProperties().put(key, value);
			}
			return value;
		}
	}

	/** The PIN last sent to this number, or null. */
	public static String pin(String telefono) {
		synchronized (System.getProperties()) {
			Map<String, String> utente = utenti().get(telefono);
			return utente == null ? null : utente.get("pin");
		}
	}

	/** The dispatcher gives the ride its taxi. */
	public static void assegna(String abs) {
		synchronized (System.getProperties()) {
			ordini().get(abs).put("T", "S");
		}
	}

	public static void reset() {
		synchronized (System.getProperties()) {
			utenti().clear();
			ordini().clear();
			numero().set(1000);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		Object answer;
		synchronized (System.getProperties()) {
			if (query.containsKey("r")) {
				answer = ordine(JsonParser.parseString(query.get("r")).getAsJsonObject());
			} else {
				answer = registrazione(query);
			}
		}
		StubServer.reply(exchange, 200, "application/json", GSON.toJson(answer));
	}

	private static Map<String, Object> registrazione(Map<String, String> query) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String p = query.get("p");
		if ("register".equals(p)) {
			JsonObject body = JsonParser.parseString(query.get("body")).getAsJsonObject();
			String telefono = body.has("telefono") ? body.get("telefono").getAsString() : "";
			if (telefono.isEmpty()) {
				answer.put("result", false);
			} else {
				Map<String, String> utente = new LinkedHashMap<String, String>();
				utente.put("nome", body.get("nome").getAsString());
				utente.put("cognome", body.get("cognome").getAsString());
				utente.put("email", body.get("email").getAsString());
				utente.put("pin", String.format("%04d", new Random().nextInt(10000)));
				utente.put("confirmed", "false");
				utenti().put(telefono, utente);
				answer.put("result", true);
			}
		} else {
			Map<String, String> utente = utenti().get(query.get("telefono"));
			if ("checkPin".equals(p)) {
				boolean valid = utente != null && utente.get("pin").equals(query.get("pin"));
				if (valid) {
					utente.put("confirmed", "true");
				}
				answer.put("valid", valid);
			} else {
				answer.put("confirmed", utente != null && "true".equals(utente.get("confirmed")));
			}
		}
		return answer;
	}

	private static Map<String, Object> ordine(JsonObject r) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String tipo = r.get("tipo").getAsString();
		String mittente = r.get("mittente").getAsString();
		boolean en = "en".equals(r.get("lang").getAsString());
		boolean esito = false;
		Map<String, String> ordine = r.has("abs") ? ordini().get(r.get("abs").getAsString()) : null;
		if (ordine != null && !mittente.equals(ordine.get("mittente"))) {
			ordine = null;
		}
		if ("inserimentoOrdine".equals(tipo)) {
			Map<String, String> utente = utenti().get(mittente);
			String indirizzo = r.get("indirizzo").getAsString();
			if (utente != null && "true".equals(utente.get("confirmed")) && !indirizzo.trim().isEmpty()) {
				String giorno = r.get("giorno").getAsString();
				boolean prenotazione = !giorno.isEmpty();
				String abs = String.valueOf(numero().incrementAndGet());
				Map<String, String> nuovo = new LinkedHashMap<String, String>();
				nuovo.put("mittente", mittente);
				nuovo.put("prenotazione", String.valueOf(prenotazione));
				int virgola = indirizzo.lastIndexOf(',');
				nuovo.put("I", virgola < 0 ? indirizzo : indirizzo.substring(0, virgola).trim());
				nuovo.put("C", virgola < 0 ? "Roma" : indirizzo.substring(virgola + 1).trim());
				nuovo.put("D", prenotazione ? giorno + " " + r.get("orario").getAsString()
						: new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
				nuovo.put("T", prenotazione ? null : "A");
				ordini().put(abs, nuovo);
				esito = true;
			}
		} else if ("viaggi".equals(tipo)) {
			List<Map<String, String>> corse = new ArrayList<Map<String, String>>();
			List<Map<String, String>> prenotazioni = new ArrayList<Map<String, String>>();
			for (Map.Entry<String, Map<String, String>> entry : ordini().entrySet()) {
				Map<String, String> o = entry.getValue();
				if (mittente.equals(o.get("mittente"))) {
					Map<String, String> riga = new LinkedHashMap<String, String>();
					riga.put("A", entry.getKey());
					riga.put("I", o.get("I"));
					riga.put("C", o.get("C"));
					riga.put("D", o.get("D"));
					if ("true".equals(o.get("prenotazione"))) {
						prenotazioni.add(riga);
					} else {
						riga.put("T", o.get("T"));
						riga.put("S", stato(o, en));
						corse.add(riga);
					}
				}
			}
			Map<String, Object> parametri = new LinkedHashMap<String, Object>();
			parametri.put("corse", corse);
			parametri.put("prenotazioni", prenotazioni);
			answer.put("esito", true);
			answer.put("parametri", parametri);
			return answer;
		} else if ("annullaOrdine".equals(tipo)) {
			// a ride with its taxi (T "S") can't be cancelled
			if (ordine != null && !"S".equals(ordine.get("T"))
					&& ordine.get("prenotazione").equals(String.valueOf(r.get("prenotazione").getAsBoolean()))) {
				ordini().remove(r.get("abs").getAsString());
				esito = true;
			}
		} else if ("dettaglioCorsa".equals(tipo) && ordine != null) {
			boolean prenotazione = "true".equals(ordine.get("prenotazione"));
			Map<String, String> parametri = new LinkedHashMap<String, String>();
			parametri.put("title", (prenotazione ? (en ? "Booking " : "Prenotazione ") : (en ? "Ride " : "Corsa "))
					+ r.get("abs").getAsString() + " - " + ordine.get("D"));
			parametri.put("indirizzo", ordine.get("I"));
			parametri.put("localita", ordine.get("C"));
			parametri.put("stato", stato(ordine, en));
			answer.put("esito", true);
			answer.put("parametri", parametri);
			return answer;
		}
		answer.put("esito", esito);
		return answer;
	}

	private static String stato(Map<String, String> ordine, boolean en) {
		if ("true".equals(ordine.get("prenotazione"))) {
			return en ? "Booked" : "Prenotato";
		}
		if ("S".equals(ordine.get("T"))) {
			return en ? "Taxi on its way" : "Taxi in arrivo";
		}
		return en ? "Waiting for a taxi" : "In attesa di un taxi";
	}
}
