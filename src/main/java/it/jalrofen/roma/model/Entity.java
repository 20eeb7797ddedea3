/*
 * Holds one listing record with paired Italian and English texts, an address, coordinates, event
 * dates, flags and a priority, each bound both to a database column and to a JSON key. The
 * language code is copied from the session when the object is built, and the localized getters
 * choose between the paired fields from that copy. calculateDistance fills a distance that is
 * never stored in the database, and the nested comparator chains sort keys over distance, raw
 * name, the recommended flag and priority. Equality and hashing use only the id, so two objects
 * with the same id count as one in sets and maps even when their other fields differ.
 */
package it.jalrofen.roma.model;

import android.text.Html;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Questa classe rappresenta il modello per la tabella "Entity" del database
 * Il modello e' mappato sulle colonne del database
 * Inoltre serve da mapping verso il JSON di ritorno dal backend
 */

@DatabaseTable(tableName = "entity")
public class Entity implements Serializable {
		
	/**
	 * Primary key of the table; equals and hashCode look at nothing else.
	 */
	@DatabaseField(columnName = "id", id = true)
	@SerializedName(value="id")
	private int id;
	
	@DatabaseField(columnName = "nome_ita")
	@SerializedName(value="nome_ita")
	private String nome_ita;
	
	@DatabaseField(columnName = "nome_eng")
	@SerializedName(value="nome_eng")
	private String nome_eng;
	
	@DatabaseField(columnName = "tipologia_ita")
	@SerializedName(value="tipologia_ita")
	private String tipologiaIta;

	@DatabaseField(columnName = "tipologia_eng")
	@SerializedName(value="tipologia_eng")
	private String tipologiaEng;
	
	@DatabaseField(columnName = "descrizione_ita")
	@SerializedName(value="descrizione_ita")
	private String descrizioneIta;
	
	@DatabaseField(columnName = "descrizione_eng")
	@SerializedName(value="descrizione_eng")
	private String descrizioneEng;
	
	@DatabaseField(columnName = "indirizzo")
	@SerializedName(value="indirizzo")
	private String indirizzo;
	
	@DatabaseField(columnName = "citta")
	@SerializedName(value="citta")
	private String citta;
	
	@DatabaseField(columnName = "provincia")
	@SerializedName(value="provincia")
	private String provincia;
	
	/**
	 * A position of exactly 0.0 latitude and 0.0 longitude is read by calculateDistance as having
	 * no location.
	 */
	@DatabaseField(columnName = "lat")
	@SerializedName(value="lat")
	private double lat;
	
	@DatabaseField(columnName = "lng")
	@SerializedName(value="lng")
	private double lng;
	
	@DatabaseField(columnName = "quartiere")
	@SerializedName(value="quartiere")
	private String quartiere;
	
	@DatabaseField(columnName = "telefono")
	@SerializedName(value="telefono")
	private String telefono;
	
	@DatabaseField(columnName = "sito")
	@SerializedName(value="sito")
	private String sito;
	
	@DatabaseField(columnName = "extra_html_ita")
	@SerializedName(value="extra_html_ita")
	private String extraHtmlIta;
	
	@DatabaseField(columnName = "extra_html_eng")
	@SerializedName(value="extra_html_eng")
	private String extraHtmlEng;
	
	@DatabaseField(columnName = "altre_informazioni_ita")
	@SerializedName(value="altre_informazioni_ita")
	private String altreInformazioniIta;
	
	@DatabaseField(columnName = "altre_informazioni_eng")
	@SerializedName(value="altre_informazioni_eng")
	private String altreInformazioniEng;
	
	@DatabaseField(columnName = "evento_dal")
	@SerializedName(value="evento_dal")
	private Date eventoDal;
	
	@DatabaseField(columnName = "evento_al")
	@SerializedName(value="evento_al")
	private Date eventoAl;
	
	@DatabaseField(columnName = "stelle")
	@SerializedName(value="stelle")
	private int stelle;
	
	/**
	 * Package-private int; the RECOMMENDED sort treats exactly 1 as recommended and every other
	 * value, 0 or 2 alike, as not.
	 */
	@DatabaseField(columnName = "flag_consigliato")
	@SerializedName(value="flag_consigliato")
	int flagConsigliato;
	
	@DatabaseField(columnName = "flag_home")
	@SerializedName(value="flag_home")
	int flagHome;
	
	/**
	 * Larger values sort first under PRIORITA and PRIORITA_AND_DISTANCE.
	 */
	@DatabaseField(columnName = "priorita")
	@SerializedName(value="priorita")
	private int priorita;
	/**
	 * Distanza dalla posizione corrente, valorizzata da calculateDistance
	 */
	private Double distance;
	
	@DatabaseField(columnName = "snippet")
	@SerializedName(value="snippet")
	private String snippet;
	
	/**
	 * Has a database column but no SerializedName, so Gson can only fill it from a key spelled
	 * like the field itself; setCategoryId sets it otherwise.
	 */
	@DatabaseField(columnName = "category_id")
	private int categoryId;
	
	@DatabaseField(columnName = "category_color")
	private String categoryColor;
	
	@SerializedName(value="varianti_fulltext")
	@DatabaseField(columnName="varianti_fulltext")
	private String varianti_fulltext;
	
	@SerializedName(value="foto")
	@DatabaseField(columnName="foto")
	private String imageUrl;
	
	/**
	 * Neither a database column nor an annotated JSON key; its value lives only in memory.
	 */
	private boolean fotoPresente;
	
	/**
	 * Snapshot of the session language taken in the constructor; changing the session language
	 * later does not change what the localized getters of existing objects return.
	 */
	private String language;
	
	/**
	 * Metodo per l'ottenimento del comparatorre di Entity basato sui parametri passati come argomento
	 * @param parameters ordinamenti da applicare in sequenza
	 * @return il comparatore
	 */
	public static Comparator<Entity> getComparator(SortParameter ... parameters){
		// The varargs array is kept by the comparator and read in the given order on each compare
		// call.
		return new EntityComparator(parameters);
	}
	
	public Entity() {
		// ORMLite and Gson also build instances through this constructor, so rows loaded from
		// either source take the language in force at load time.
		language = IlJalrofenSession.getInstance().getLanguage();
	}

	public boolean isFotoPresente() {
		return fotoPresente;
	}

	public void setFotoPresente(boolean fotoPresente) {
		this.fotoPresente = fotoPresente;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNome_ita() {
		return nome_ita;
	}
	
	public void setNome_ita(String nome_ita) {
		this.nome_ita = nome_ita;
	}
	
	public String getNome_eng() {
		return nome_eng;
	}

	public void setNome_eng(String nome_eng) {
		this.nome_eng = nome_eng;
	}

	public String getTipologiaIta() {
		return tipologiaIta;
	}

	public void setTipologiaIta(String tipologiaIta) {
		this.tipologiaIta = tipologiaIta;
	}

	public String getTipologiaEng() {
		return tipologiaEng;
	}

	public void setTipologiaEng(String tipologiaEng) {
		this.tipologiaEng = tipologiaEng;
	}

	public String getDescrizioneIta() {
		return descrizioneIta;
	}

	public void setDescrizioneIta(String descrizioneIta) {
		this.descrizioneIta = descrizioneIta;
	}

	public String getDescrizioneEng() {
		return descrizioneEng;
	}

	public void setDescrizioneEng(String descrizioneEng) {
		this.descrizioneEng = descrizioneEng;
	}

	public String getIndirizzo() {
		// Strips HTML markup and decodes entities via Html.fromHtml, and gives an empty string
		// when no address is stored.
		return indirizzo != null ? Html.fromHtml(indirizzo).toString() : "";
	}

	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public String getCitta() {
		return citta;
	}

	public void setCitta(String citta) {
		this.citta = citta;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getQuartiere() {
		return quartiere;
	}

	public void setQuartiere(String quartiere) {
		this.quartiere = quartiere;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getSito() {
		return sito;
	}

	public void setSito(String sito) {
		this.sito = sito;
	}

	public String getExtraHtmlIta() {
		return extraHtmlIta;
	}

	public void setExtraHtmlIta(String extraHtmlIta) {
		this.extraHtmlIta = extraHtmlIta;
	}

	public String getExtraHtmlEng() {
		return extraHtmlEng;
	}

	public void setExtraHtmlEng(String extraHtmlEng) {
		this.extraHtmlEng = extraHtmlEng;
	}
	
	public String getAltreInformazioniIta() {
		return altreInformazioniIta;
	}

	public void setAltreInformazioniIta(String altreInformazioniIta) {
		this.altreInformazioniIta = altreInformazioniIta;
	}
	
	public String getAltreInformazioniEng() {
		return altreInformazioniEng;
	}

	public void setAltreInformazioniEng(String altreInformazioniEng) {
		this.altreInformazioniEng = altreInformazioniEng;
	}

	public Date getEventoDal() {
		return eventoDal;
	}

	public void setEventoDal(Date eventoDal) {
		this.eventoDal = eventoDal;
	}

	public Date getEventoAl() {
		return eventoAl;
	}

	public void setEventoAl(Date eventoAl) {
		this.eventoAl = eventoAl;
	}

	public int getStelle() {
		return stelle;
	}

	public void setStelle(int stelle) {
		this.stelle = stelle;
	}

	public int getFlagConsigliato() {
		return flagConsigliato;
	}

	public void setFlagConsigliato(int flagConsigliato) {
		this.flagConsigliato = flagConsigliato;
	}

	public int getFlagHome() {
		return flagHome;
	}

	public void setFlagHome(int flagHome) {
		this.flagHome = flagHome;
	}
	
	public int getPriorita() {
		return priorita;
	}

	public void setPriorita(int priorita) {
		this.priorita = priorita;
	}
	
	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	/**
	 * Distanza dalla posizione corrente
	 * @return la distanza, null se non calcolata
	 */
	public Double getDistance() {
		return distance;
	}
	/**
	 * Distanza dalla posizione corrente
	 * @param distance la distanza
	 */
	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public int getCategoryId() {
		return categoryId;
	}
	
	/**
	 * id di Category primaria associata a questa Entity
	 * @param categoryId
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	/** 
	 * Metodo per il calcolo della distanza dal punto corrente
	 * @param currentPosition Se null viene impostata MAX_VALUE
	 */
	public void calculateDistance(LatLng currentPosition) {
		if (currentPosition != null) {
			// Example: lat 0.0 and lng 0.0 give Double.MAX_VALUE, so under an ascending DISTANCE
			// sort the entity lands after every entity with a computed distance; otherwise
			// Utility.distFrom computes it from the two coordinate pairs.
			this.distance = (lat==0.0d && lng==0.0d) ? Double.MAX_VALUE : Utility.distFrom(lat, lng, currentPosition.latitude, currentPosition.longitude);
		} else {
			this.distance = Double.MAX_VALUE;
		}
	}

	/**
	 * Due entity sono uguali se hanno lo stesso id.
	 */
	@Override
	public boolean equals(Object object) {
		boolean isEqual= false;

		// The instanceof test is false for null as well, so any non-Entity argument yields false.
		if (object != null && object instanceof Entity)
		{
			Entity entity= (Entity) object;

			// Only the ids are compared, e.g. two objects with id 42 but different names are
			// equal.
			isEqual = new EqualsBuilder().append(id, entity.getId()).isEquals();
			
		}
		
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Hashes the id alone with seeds 17 and 31, in line with equals, so equal objects always
		// share a hash code.
		return new HashCodeBuilder(17,31).append(id).toHashCode();
	}
	
	/**
	 * Any language other than IT and EN falls back to the Italian description.
	 */
	public String getDescrizione() {
		if(language.equals("IT")){
			return descrizioneIta;
		} else if(language.equals("EN")){
			return descrizioneEng;
		}
		return descrizioneIta;
	}

	/**
	 * Unlike the other localized getters, an unknown language here falls back to the English type.
	 */
	public String getTipologia() {
		if(language.equals("IT")){
			return tipologiaIta;
		} else if(language.equals("EN")){
			return tipologiaEng;
		}
		return tipologiaEng;
	}

	public String getExtraHtml() {
		if(language.equals("IT")){
			return extraHtmlIta;
		} else if(language.equals("EN")){
			return extraHtmlEng;
		}
		return extraHtmlIta;
	}
	
	public String getAltreInformazioni() {
		if(language.equals("IT")){
			return altreInformazioniIta;
		} else if(language.equals("EN")){
			return altreInformazioniEng;
		}
		return altreInformazioniIta;
	}
	
	/**
	 * Decodes HTML in the chosen name; for a missing name or any language other than IT and EN it
	 * returns an empty string, never null.
	 */
	public String getNome() {
		if(language.equals("IT")){
			return nome_ita != null ? Html.fromHtml(nome_ita).toString() : "";
		} else if(language.equals("EN")){
			return nome_eng != null ? Html.fromHtml(nome_eng).toString() : "";
		}
		return "";
	}

	/**
	 * Same choice as getNome but without HTML decoding; the ALPHABETIC sort compares these raw
	 * strings.
	 */
	public String getNomeRaw() {
		if(language.equals("IT")){
			return nome_ita != null ? nome_ita : "";
		} else if(language.equals("EN")){
			return nome_eng != null ? nome_eng : "";
		}
		return "";
	}
	
	public String getVarianti_fulltext() {
		return varianti_fulltext;
	}

	public void setVarianti_fulltext(String varianti_fulltext) {
		this.varianti_fulltext = varianti_fulltext;
	}
	
	public String getCategoryColor() {
		return categoryColor;
	}

	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}

	/**
	 * Keys for getComparator; PRIORITA and PRIORITA_AND_DISTANCE always end the comparison, so
	 * keys listed after them are never consulted.
	 */
	public enum SortParameter {
		/**
		 * Ordinamento per distanza
		 */
		DISTANCE, 
		/**
		 * Ordinamento alfabetico
		 */
		ALPHABETIC, 
		/**
		 * Ordinamento per consigliato
		 */
		RECOMMENDED,
		/**
		 * Ordinamento per priorita' 
		 */
		PRIORITA,
		/**
		 * Ordinamento per priorita' e distanza: in caso di pari priorita' viene usata la distanza come ordinamento
		 */
		PRIORITA_AND_DISTANCE
	}
	
	/**
	 * Classe che implementa il comparatorre per Entity
	 * Un'istanza di questa classe e' costruita con un array di ordinamenti
	 * Gli ordinamenti applicano il "fall through"
	 */
	private static class EntityComparator implements Comparator<Entity> {
		
		private SortParameter[] parameters;
		
		private EntityComparator(SortParameter[] parameters) {
			this.parameters = parameters;
		}

		/**
		 * Walks the keys in order: DISTANCE, ALPHABETIC and RECOMMENDED return on the first
		 * difference and move to the next key on a tie. Example with (RECOMMENDED, DISTANCE): if
		 * only o1 is recommended the result is -1; if both are, distances 2.0 and 5.0 give a
		 * negative result, so o1 comes first.
		 */
		@Override
		public int compare(Entity o1, Entity o2) {
			int result = 0;
			for (SortParameter param : parameters) {
				switch(param) {
					case DISTANCE:
						// When both distances are null neither branch returns, and the next key
						// decides.
						if (o1.distance != null && o2.distance != null) {
							result = o1.distance.compareTo(o2.distance);
							if (result != 0) {
								return result;
							}
						} else if (o1.distance != null || o2.distance != null) {
							// An entity without a distance comes after one with a distance.
							return o1.distance == null ? 1 : -1;
						}
						break;
					case ALPHABETIC:
						if (o1.getNomeRaw() != null && o2.getNomeRaw() != null) {
							// String.compareTo orders by UTF-16 code units, so it is
							// case-sensitive, e.g. "Zoo" sorts before "arco".
							result = o1.getNomeRaw().compareTo(o2.getNomeRaw());
							if (result != 0) {
								return result;
							}
						}
						break;
					case RECOMMENDED:
						// A recommended entity comes before one that is not.
						if (o1.getFlagConsigliato()==1 && o2.getFlagConsigliato()!=1) {
							return -1;
						} else if (o2.getFlagConsigliato()==1 && o1.getFlagConsigliato()!=1) {
							return 1;
						}
						break;
					case PRIORITA:
						// Ties return 0 at once, ending the comparison; with priorities 3 and 1,
						// result becomes 1 and the negation returns -1, so the higher priority
						// comes first.
						if (o1.getPriorita()==o2.getPriorita()) {
							result = 0;
						}
						
						if (o1.getPriorita()>o2.getPriorita()) {
							result = 1;
						}
						
						if (o1.getPriorita()<o2.getPriorita()) {
							result = -1;
						}
						
						return result * -1;

					case PRIORITA_AND_DISTANCE:
						// On equal priority with both distances set, the nearer entity wins, e.g.
						// distances 1.5 and 0.4 give a positive result, putting o2 first.
						if (o1.getPriorita()==o2.getPriorita() && o1.getDistance() != null && o2.getDistance() != null) {
							return Double.compare(o1.getDistance(), o2.getDistance());
						}

						// Otherwise priority decides in descending order; on equal priority with a
						// distance missing, result is still 0 here, since earlier keys only
						// continue when their result is 0, so 0 is returned.
						if (o1.getPriorita()>o2.getPriorita()) {
							result = 1;
						}

						if (o1.getPriorita()<o2.getPriorita()) {
							result = -1;
						}

						return result * -1;
				}
			}
			
			// Reached only when every key tied or no keys were given, and result is 0 in both
			// cases.
			return result;
		}
		
	}
}
