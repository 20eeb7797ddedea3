package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a category and an entity (scheda); same name for column and JSON key.
 */
@DatabaseTable(tableName = "category_entity")
public class CategoryEntity {

	/**
	 * generatedId: the database assigns this value at insert, whatever a parsed object holds.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "id_categoria", index = true)
	@SerializedName(value = "id_categoria")
	private int categoryId;

	/**
	 * Both ids are indexed so links can be looked up from either side.
	 */
	@DatabaseField(columnName = "id_scheda", index = true)
	@SerializedName(value = "id_scheda")
	private int entityId;

	public int getEntityId() {
		return entityId;
	}

}
