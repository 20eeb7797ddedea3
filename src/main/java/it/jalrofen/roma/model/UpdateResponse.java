/*
 * Holds the server's answer about an available update, filled by Gson from the annotated keys. It
 * is Serializable so it can travel as an Intent extra, which UpdateDBIntentService reads back with
 * getSerializableExtra.
 */
package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateResponse implements Serializable {
	
	@SerializedName("size")
	private long size;
	@SerializedName("update")
	private boolean update;
	@SerializedName("image_size")
	private long image_size;
	@SerializedName("last_published_version")
	private String last_published_version;
	@SerializedName("must_update")
	private boolean must_update;
	
	/**
	 * Set with setEmptyDb. When true, the update service puts a fixed date in its requests in
	 * place of the last-update date.
	 */
	private boolean isEmptyDb;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public long getImage_size() {
		return image_size;
	}

	public void setImage_size(long image_size) {
		this.image_size = image_size;
	}

	public String getLast_published_version() {
		return last_published_version;
	}

	public void setLast_published_version(String last_published_version) {
		this.last_published_version = last_published_version;
	}

	public boolean isMust_update() {
		return must_update;
	}

	public void setMust_update(boolean must_update) {
		this.must_update = must_update;
	}

	public boolean isEmptyDb() {
		return isEmptyDb;
	}

	public void setEmptyDb(boolean isEmptyDb) {
		this.isEmptyDb = isEmptyDb;
	}
	
}
