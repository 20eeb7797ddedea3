package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link from an entity (id_scheda) to a related one (link_scheda); same name for column and JSON
 * key.
 */
@DatabaseTable(tableName = "entity_link")
public class EntityLink {

	/**
	 * generatedId: the database assigns this value at insert, whatever a parsed object holds.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "id_scheda", index = true)
	@SerializedName(value = "id_scheda")
	private int entityId;

	/**
	 * Both ids are indexed so links can be looked up from either side.
	 */
	@DatabaseField(columnName = "link_scheda", index = true)
	@SerializedName(value = "link_scheda")
	private int relatedId;

	public int getRelatedId() {
		return relatedId;
	}

}
