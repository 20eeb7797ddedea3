package it.jalrofen.roma.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity saved among the favourites. It is only persisted and is not mapped to JSON.
 */
@DatabaseTable(tableName = "favourite_entity")
public class FavouriteEntity {

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "id_scheda", index = true)
	private int entityId;

	/**
	 * No-argument constructor needed by ORMLite to build the objects it reads from the table.
	 */
	public FavouriteEntity() {
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

}
