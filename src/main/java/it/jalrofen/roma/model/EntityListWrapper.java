package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Questa classe serve per il mapping JSON della lista di schede
 */

public class EntityListWrapper {
	
	/**
	 * Maps the "schede" array of the backend JSON. The list is null if that key is missing.
	 */
	@SerializedName(value="schede")
	public List<Entity> entityList;

	public List<Entity> getEntityList() {
		return entityList;
	}

}
