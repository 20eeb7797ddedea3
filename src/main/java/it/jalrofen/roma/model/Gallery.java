package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One photo of an entity: the image file name and its place in the entity's gallery.
 */
@DatabaseTable(tableName = "gallery")
public class Gallery {

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "id_scheda", index = true)
	@SerializedName(value = "id_scheda")
	private int entityId;

	@DatabaseField(columnName = "immagine")
	@SerializedName(value = "immagine")
	private String image;

	/**
	 * Position of the photo within its entity's gallery. The rows keep no order of their own, so
	 * reads that need one must sort on this column.
	 */
	@DatabaseField(columnName = "ordinamento")
	@SerializedName(value = "ordinamento")
	private int ordinamento;

	public String getImage() {
		return image;
	}

}
