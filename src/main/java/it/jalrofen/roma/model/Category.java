/*
 * Holds one category with Italian and English names, icon and colour strings, a parent id and two
 * integer ranks, each bound both to a database column and to a JSON key. The id is the table's
 * primary key, and the parent column carries a database index. The only logic is getNome, which
 * reads the session language on every call to choose between the two names, so one instance can
 * answer in a different language after the session language changes.
 */
package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.jalrofen.roma.session.IlJalrofenSession;

import java.io.Serializable;

/**
 * Questa classe rappresenta il modello per la tabella "Category" del database
 * Il modello e' mappato sulle colonne del database
 * Inoltre serve da mapping verso il JSON di ritorno dal backend
 */

@DatabaseTable(tableName = "category")
public class Category implements Serializable {

	@DatabaseField(columnName = "id", id = true)
	@SerializedName(value="id")
	private int id;
	
	@DatabaseField(columnName = "nome_ita")
	@SerializedName(value="nome_ita")
	private String nomeIta;
	
	@DatabaseField(columnName = "nome_eng")
	@SerializedName(value="nome_eng")
	private String nomeEng;

	/**
	 * Holds another category's id as a plain int, so a category read without a parent key keeps 0.
	 */
	@DatabaseField(columnName = "parent", index=true)
	@SerializedName(value="parent")
	private int parent;
	
	@DatabaseField(columnName = "icona_menu")
	@SerializedName(value="icona_menu")
	private String menu_icon;
	
	@DatabaseField(columnName = "icona_pin")
	@SerializedName(value="icona_pin")
	private String pin_icon;
	
	@DatabaseField(columnName = "icona_pin_sponsor")
	@SerializedName(value="icona_pin_sponsor")
	private String icona_pin_sponsor;
	
	@DatabaseField(columnName = "colore")
	@SerializedName(value="colore")
	private String colore;
	
	@DatabaseField(columnName = "importanza")
	@SerializedName(value="importanza")
	private int importanza;
	
	@DatabaseField(columnName = "ordinamento")
	@SerializedName(value="ordinamento")
	private int ordinamento;
	
	/**
	 * Fetched once per instance when the object is built, which includes objects that ORMLite or
	 * Gson create through the no-arg constructor; getNome reads the language from it.
	 */
	private IlJalrofenSession session = IlJalrofenSession.getInstance();
	
	public Category() {
	}
	
	/**
	 * Only the id is set; strings stay null and ints stay 0 until their setters run.
	 */
	public Category(int id) {
		super();
		this.id = id;
	}

	public String getColore() {
		return colore;
	}

	public void setColore(String colore) {
		this.colore = colore;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNomeIta() {
		return nomeIta;
	}

	public void setNomeIta(String nomeIta) {
		this.nomeIta = nomeIta;
	}

	public String getNomeEng() {
		return nomeEng;
	}

	public void setNomeEng(String nomeEng) {
		this.nomeEng = nomeEng;
	}

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public String getMenu_icon() {
		return menu_icon;
	}

	public void setMenu_icon(String menu_icon) {
		this.menu_icon = menu_icon;
	}

	public String getPin_icon() {
		return pin_icon;
	}

	public void setPin_icon(String pin_icon) {
		this.pin_icon = pin_icon;
	}
	
	public String getIcona_pin_sponsor() {
		return icona_pin_sponsor;
	}

	public void setIcona_pin_sponsor(String icona_pin_sponsor) {
		this.icona_pin_sponsor = icona_pin_sponsor;
	}
	
	public int getImportanza() {
		return importanza;
	}

	public void setImportanza(int importanza) {
		this.importanza = importanza;
	}

	/**
	 * Matches the session language exactly against IT and EN and returns an empty string in place
	 * of a missing name in those two cases; any other code falls back to nomeIta as stored, which
	 * can be null. The session language must not be null, since equals is called on it.
	 */
	public String getNome() {
		if(session.getLanguage().equals("IT")) {
			return nomeIta != null ? nomeIta : "";
		} else if(session.getLanguage().equals("EN")) {
			return nomeEng != null ? nomeEng : "";
		}
		return nomeIta;
	}
	
}
