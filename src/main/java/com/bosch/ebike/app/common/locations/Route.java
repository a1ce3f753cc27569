/*
 * Holds a saved destination and converts it between three forms: a database cursor row, the REST
 * Destination DTO, and ContentValues for writing. The keys in toContentValues match the columns
 * the cursor constructor reads, so a stored route reads back with the same values. The getters
 * expose the fields unchanged.
 */
package com.bosch.ebike.app.common.locations;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.Destination;

public class Route {

	public static Route fromCursor(Cursor cursor) {
		return new Route(cursor);
	}

	public static Route fromRemote(Destination destination) {
		return new Route(destination);
	}

	private final long id;
	private final String name;
	private final Double latitude;
	private final Double longitude;
	/**
	 * createdOn is a text value kept beside the numeric createdAt; both are stored, under
	 * created_on and created_at.
	 */
	private final String createdOn;
	private final String type;
	private final String city;
	private final String street;
	private final long createdAt;
	private final long lastModified;

	/**
	 * Includes id, so the row written carries the same id the route was built with.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("type", type);
		values.put("city", city);
		values.put("street", street);
		values.put("created_on", createdOn);
		values.put("created_at", createdAt);
		values.put("last_modified", lastModified);
		return values;
	}

	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
	 */
	private Route(Cursor cursor) {
		id = SqliteTableUtil.getLong(cursor, "id");
		name = SqliteTableUtil.getString(cursor, "name");
		latitude = SqliteTableUtil.getDouble(cursor, "latitude");
		longitude = SqliteTableUtil.getDouble(cursor, "longitude");
		type = SqliteTableUtil.getString(cursor, "type");
		city = SqliteTableUtil.getString(cursor, "city");
		street = SqliteTableUtil.getString(cursor, "street");
		createdOn = SqliteTableUtil.getString(cursor, "created_on");
		createdAt = SqliteTableUtil.getLong(cursor, "created_at");
		lastModified = SqliteTableUtil.getLong(cursor, "last_modified");
	}

	/**
	 * Each field is taken from the Destination getter as written.
	 */
	private Route(Destination destination) {
		// destination.getLocation() must be non-null, or both coordinate lines throw
		// NullPointerException.
		id = destination.getId();
		name = destination.getName();
		latitude = destination.getLocation().getLatitude();
		longitude = destination.getLocation().getLongitude();
		type = destination.getType();
		city = destination.getCity();
		street = destination.getStreet();
		createdOn = destination.getCreatedOn();
		createdAt = destination.getCreatedAt();
		// The DTO's last-modified-at value fills lastModified, which is stored under
		// last_modified.
		lastModified = destination.getLastModifiedAt();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getType() {
		return type;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Labels lastModified as modifiedAt in the output.
	 */
	@Override
	public String toString() {

		return "Route{" +
			"id=" + id +
			", name=" + name +
			", latitude=" + latitude +
			", longitude=" + longitude +
			", createdOn=" + createdOn +
			", type=" + type +
			", city=" + city +
			", street=" + street +
			", createdAt=" + createdAt +
			", modifiedAt=" + lastModified +
			'}';
	}
}
