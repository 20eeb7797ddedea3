/*
 * Maps one opening-period record both to the "schedule" table through ORMLite and to server JSON
 * through Gson, with the same names used for column and JSON key. Seven int day fields and two
 * hour strings describe when it applies between the dates dal and al. Equality and hashing use the
 * entity id, state, both dates and the day values. They ignore the generated id, ampiezzaPeriodo
 * and the hours.
 */
package it.jalrofen.roma.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName="schedule")
public class Schedule {

	/**
	 * The database assigns this on insert, and equals and hashCode ignore it, so a stored row and
	 * a newly parsed copy with the same content compare equal.
	 */
	@DatabaseField (columnName="id", generatedId=true)
	private int id;
	@SerializedName("id_scheda")
	@DatabaseField (columnName="id_scheda", index=true)
	private int entityId;
	/**
	 * Indexed like the dates but not part of equals or hashCode.
	 */
	@SerializedName("ampiezza_periodo")
	@DatabaseField (columnName="ampiezza_periodo", index=true)
	private int ampiezzaPeriodo;
	@SerializedName("dal")
	@DatabaseField (columnName="dal", index=true)
	private Date dal;
	@SerializedName("al")
	@DatabaseField (columnName="al", index=true)
	private Date al;
	@SerializedName("stato")
	@DatabaseField (columnName="stato")
	private String state;
	
	@SerializedName("lun")
	@DatabaseField (columnName="lun")
	private int monday;
	@SerializedName("mar")
	@DatabaseField (columnName="mar")
	private int tuesday;
	@SerializedName("mer")
	@DatabaseField (columnName="mer")
	private int wednesday;
	@SerializedName("gio")
	@DatabaseField (columnName="gio")
	private int thursday;
	@SerializedName("ven")
	@DatabaseField (columnName="ven")
	private int friday;
	@SerializedName("sab")
	@DatabaseField (columnName="sab")
	private int saturday;
	@SerializedName("dom")
	@DatabaseField (columnName="dom")
	private int sunday;
	
	/**
	 * The hours stay as raw strings and are not compared, so two schedules that differ only in
	 * hours count as equal.
	 */
	@SerializedName("dalle")
	@DatabaseField (columnName="dalle")
	private String openHour;
	@SerializedName("alle")
	@DatabaseField (columnName="alle")
	private String closeHour;
	
	public int getId() {
		return id;
	}
	public int getEntityId() {
		return entityId;
	}
	public Date getAl() {
		return al;
	}
	public Date getDal() {
		return dal;
	}
	public int getFriday() {
		return friday;
	}
	public int getMonday() {
		return monday;
	}
	public int getSaturday() {
		return saturday;
	}
	public int getSunday() {
		return sunday;
	}
	public int getThursday() {
		return thursday;
	}
	public int getTuesday() {
		return tuesday;
	}
	public int getWednesday() {
		return wednesday;
	}
	public String getCloseHour() {
		return closeHour;
	}
	public String getOpenHour() {
		return openHour;
	}
	
	public String getState() {
		return state;
	}
	
	@Override
	public boolean equals(Object obj) {
		// instanceof is already false for null, and a subclass instance passes the test.
		if(obj == null || !(obj instanceof Schedule)) {
			return false;
		}
		
		if(obj == this) {
			return true;
		}
		
		Schedule rhs = (Schedule) obj;
		// EqualsBuilder compares dal and al with Date.equals and treats two nulls as equal, so
		// records with an open date range can still match.
		return new EqualsBuilder().append(this.entityId, rhs.getEntityId())
				.append(this.state, rhs.getState())
				.append(this.dal, rhs.getDal())
				.append(this.al, rhs.getAl())
				.append(this.monday, rhs.getMonday())
				.append(this.tuesday, rhs.getTuesday())
				.append(this.wednesday, rhs.getWednesday())
				.append(this.thursday, rhs.getThursday())
				.append(this.friday, rhs.getFriday())
				.append(this.saturday, rhs.getSaturday())
				.append(this.sunday, rhs.getSunday())
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		// The seeds must be odd for HashCodeBuilder. The appended fields are exactly those in
		// equals, so equal schedules get equal hashes even though the order differs.
		return new HashCodeBuilder(17, 31)
		.append(this.entityId)
		.append(this.dal)
		.append(this.al)
		.append(this.state)
		.append(this.monday)
		.append(this.tuesday)
		.append(this.wednesday)
		.append(this.thursday)
		.append(this.friday)
		.append(this.saturday)
		.append(this.sunday)
		.toHashCode();
	}
	
}
