/*
 * Holds one track point (latitude, longitude and an optional altitude), built either from a
 * database cursor row or from the REST GpxPoint DTO. toContentValues writes it back under the same
 * column names the cursor constructor reads, so a stored point reads back with the same values.
 */
package com.bosch.ebike.app.common.locations;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public class GpxPoint implements Serializable {

	public static GpxPoint fromCursor(Cursor cursor) {
		return new GpxPoint(cursor);
	}

	public static GpxPoint fromRemote(com.bosch.ebike.app.common.rest.dto.GpxPoint gpxPoint) {
		return new GpxPoint(gpxPoint);
	}

	/**
	 * Boxed so a missing altitude stays null through both constructors and into storage; only
	 * getAltitude turns it into 0.0.
	 */
	private final Double altitude;
	private final double latitude;
	private final double longitude;

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("altitude", altitude);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		return values;
	}

	private GpxPoint(Cursor cursor) {
		// Read as nullable to match the null that toContentValues may store for this column.
		altitude = SqliteTableUtil.getNullableDouble(cursor, "altitude");
		latitude = SqliteTableUtil.getDouble(cursor, "latitude");
		longitude = SqliteTableUtil.getDouble(cursor, "longitude");
	}

	private GpxPoint(com.bosch.ebike.app.common.rest.dto.GpxPoint gpxPoint) {
		altitude = gpxPoint.getAltitude();
		latitude = gpxPoint.getLatitude();
		longitude = gpxPoint.getLongitude();
	}

	public double getAltitude() {
		if(altitude == null) {
			return 0.0;
		}
		return altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "GpxPoint{" +
			"altitude=" + altitude +
			", latitude=" + latitude +
			", longitude=" + longitude +
			'}';
	}
}
