/*
 * Holds settings and status for one display (bui), keyed by bui_serial. It is built from the REST
 * name/serial DTO, a bui_settings row, or a JsonObject, and toContentValues writes it back as a
 * row. Only the cursor and JSON paths carry data size, memory, map cache and operating system; the
 * REST path sets these to empty strings and zeros.
 */
package com.bosch.ebike.app.nyon.sync.records;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.BuiNameSerial;
import com.google.gson.JsonObject;

public class BuiSettings {
  private final String activityDataSize;
  private final String buiSerial;
  private final String buiName;
  private final long freeMemory;
  private final String mapCacheSize;
  private final String operatingSystem;
  private final long totalMemory;

  public static BuiSettings fromResponse(final BuiNameSerial dto) {
    return new BuiSettings(dto);
  }

  public static BuiSettings fromCursor(final Cursor cursor) {
    return new BuiSettings(cursor);
  }

  public static BuiSettings fromJson(final JsonObject json) {
    return new BuiSettings(json);
  }

  /**
   * The DTO carries only serial and name, so the other fields default to empty strings and 0, and
   * a row written from this object holds those defaults.
   */
  private BuiSettings(final BuiNameSerial dto) {
    activityDataSize = "";
    buiSerial = dto.getBuiSerial();
    buiName = dto.getBuiName();
    freeMemory = 0;
    mapCacheSize = "";
    operatingSystem = "";
    totalMemory = 0;
  }

  private BuiSettings(final Cursor cursor) {
    activityDataSize = SqliteTableUtil.getString(cursor, "activity_data_size");
    buiSerial = SqliteTableUtil.getString(cursor, "bui_serial");
    buiName = SqliteTableUtil.getString(cursor, "bui_name");
    freeMemory = SqliteTableUtil.getLong(cursor, "free_memory");
    mapCacheSize = SqliteTableUtil.getString(cursor, "map_cache_size");
    operatingSystem = SqliteTableUtil.getString(cursor, "operating_system");
    totalMemory = SqliteTableUtil.getLong(cursor, "total_memory");
  }

  private BuiSettings(final JsonObject json) {
    // Every key must be present and non-null: a missing key makes get return null and getAsString
    // throw NullPointerException, and JSON null throws UnsupportedOperationException.
    activityDataSize = json.get("activity_data_size").getAsString();
    buiName = json.get("bui_name").getAsString();
    buiSerial = json.get("bui_serial").getAsString();
    // getAsLong also accepts a numeric string, so both 1024 and "1024" give 1024L; non-numeric
    // text throws NumberFormatException.
    freeMemory = json.get("free_memory").getAsLong();
    mapCacheSize = json.get("map_cache_size").getAsString();
    operatingSystem = json.get("operating_system").getAsString();
    totalMemory = json.get("total_memory").getAsLong();
  }

  /**
   * The keys match the bui_settings columns, with bui_serial as the primary key.
   */
  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put("activity_data_size", activityDataSize);
    values.put("bui_serial", buiSerial);
    values.put("bui_name", buiName);
    values.put("free_memory", freeMemory);
    values.put("map_cache_size", mapCacheSize);
    values.put("operating_system", operatingSystem);
    values.put("total_memory", totalMemory);
    return values;
  }

  public String getBuiName() {
    return buiName;
  }

  public String getBuiSerial() {
    return buiSerial;
  }
}
