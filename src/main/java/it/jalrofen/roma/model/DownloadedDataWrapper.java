/*
 * Gson target for the backend's content update: each field takes the JSON array under its key. A
 * key absent from the reply leaves that list null, since no field has a default value. The getters
 * return the held lists themselves.
 */
package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content update as sent by the backend (getUpdate); da_cancellare lists the ids of the entities
 * to delete.
 */
public class DownloadedDataWrapper {

	@SerializedName(value = "categorie")
	private List<Category> categoryList;

	@SerializedName(value = "schede")
	private List<Entity> entityList;

	/**
	 * Rows linking categorie to schede by category id and entity id.
	 */
	@SerializedName(value = "categorie_schede")
	private List<CategoryEntity> categoryEntityList;

	@SerializedName(value = "schede_link")
	private List<EntityLink> entityLinkList;

	@SerializedName(value = "orari")
	private List<Schedule> scheduleList;

	@SerializedName(value = "gallerie")
	private List<Gallery> galleryList;

	/**
	 * Bare integer ids rather than objects.
	 */
	@SerializedName(value = "da_cancellare")
	private List<Integer> daCancellareList;

	public List<Category> getCategoryList() {
		return categoryList;
	}

	public List<Entity> getEntityList() {
		return entityList;
	}

	public List<CategoryEntity> getCategoryEntityList() {
		return categoryEntityList;
	}

	public List<EntityLink> getEntityLinkList() {
		return entityLinkList;
	}

	public List<Schedule> getScheduleList() {
		return scheduleList;
	}

	public List<Gallery> getGalleryList() {
		return galleryList;
	}

	public List<Integer> getDaCancellareList() {
		return daCancellareList;
	}

}
