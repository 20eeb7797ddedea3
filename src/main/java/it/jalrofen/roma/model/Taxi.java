/*
 * Plain Gson holders for the taxi replies: the nested static classes mirror the JSON nesting, with
 * Viaggi holding ParametriViaggi, which holds the lists of Corsa and Prenotazione, and
 * DettaglioCorsa holding ParametriDettaglioCorsa. Every field is bound to its JSON key by
 * @SerializedName and, having no setter, is filled by Gson through reflection. A key missing from
 * the reply leaves the Java default, false for the booleans and null for strings, objects and
 * lists, so callers must check for null before using getParametri, getCorse or getPrenotazioni.
 */
package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Replies of the taxi service and of the taxi sign-up, as read with Gson.
 */
public class Taxi {

	/**
	 * Reply whose only field is the boolean esito, read through isEsito.
	 */
	public static class Response {
		@SerializedName(value = "esito")
		private boolean esito;

		public boolean isEsito() {
			return esito;
		}
	}

	/**
	 * Read from the "result" key, unlike the other replies, which use "esito".
	 */
	public static class RegistrazioneResponse {
		@SerializedName(value = "result")
		private boolean result;

		public boolean isResult() {
			return result;
		}
	}

	/**
	 * Either list inside parametri may be null when its key is absent from the reply.
	 */
	public static class Viaggi {
		@SerializedName(value = "esito")
		private boolean esito;
		@SerializedName(value = "parametri")
		private ParametriViaggi parametri;

		public boolean isEsito() {
			return esito;
		}

		public ParametriViaggi getParametri() {
			return parametri;
		}
	}

	public static class ParametriViaggi {
		@SerializedName(value = "corse")
		private ArrayList<Corsa> corse;
		@SerializedName(value = "prenotazioni")
		private ArrayList<Prenotazione> prenotazioni;

		public ArrayList<Corsa> getCorse() {
			return corse;
		}

		public ArrayList<Prenotazione> getPrenotazioni() {
			return prenotazioni;
		}
	}

	/**
	 * A ride: a booking's fields plus T "S" when it can't be cancelled, S status.
	 */
	public static class Corsa extends Prenotazione {
		/**
		 * Gson also fills the four fields inherited from Prenotazione, so a Corsa carries six
		 * strings.
		 */
		@SerializedName(value = "T")
		private String t;
		@SerializedName(value = "S")
		private String s;

		public String getT() {
			return t;
		}

		public String getS() {
			return s;
		}
	}

	/**
	 * A booking: A order id, I address, C town, D date.
	 */
	public static class Prenotazione {
		@SerializedName(value = "A")
		private String a;
		@SerializedName(value = "I")
		private String i;
		@SerializedName(value = "C")
		private String c;
		@SerializedName(value = "D")
		private String d;

		public String getA() {
			return a;
		}

		public String getI() {
			return i;
		}

		public String getC() {
			return c;
		}

		public String getD() {
			return d;
		}
	}

	/**
	 * Same esito and parametri layout as Viaggi, but parametri holds a single ride's fields
	 * instead of lists.
	 */
	public static class DettaglioCorsa {
		@SerializedName(value = "esito")
		private boolean esito;
		@SerializedName(value = "parametri")
		private ParametriDettaglioCorsa parametri;

		public boolean isEsito() {
			return esito;
		}

		public ParametriDettaglioCorsa getParametri() {
			return parametri;
		}
	}

	public static class ParametriDettaglioCorsa {
		@SerializedName(value = "title")
		private String title;
		@SerializedName(value = "indirizzo")
		private String indirizzo;
		@SerializedName(value = "localita")
		private String localita;
		@SerializedName(value = "stato")
		private String stato;

		public String getTitle() {
			return title;
		}

		public String getIndirizzo() {
			return indirizzo;
		}

		public String getLocalita() {
			return localita;
		}

		public String getStato() {
			return stato;
		}
	}

}
