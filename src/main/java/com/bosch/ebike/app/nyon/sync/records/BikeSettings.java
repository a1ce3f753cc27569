/*
 * Holds the settings of one bike, keyed by drive unit serial, and converts them between three
 * forms: a REST profile DTO, a bike_settings row read through a Cursor, and ContentValues for
 * writing that row. Timestamps, favorite screens and assistance levels are stored as Gson JSON
 * text in single columns and parsed back with TypeTokens. fromCursor expects a cursor already
 * positioned on a row.
 */
package com.bosch.ebike.app.nyon.sync.records;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.BikeProfileDTO;
import com.bosch.ebike.app.common.rest.dto.DisplayLayout;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BikeSettings {
  private final String name;
  @SerializedName("modified_at")
  private final BikeSettingsTimestamps modifiedAt;
  private final String bikeSerial;
  @SerializedName("favorite_screens")
  private final List<FavoriteScreen> favoriteScreens;
  @SerializedName("custom_assistance_levels")
  private final List<AssistanceLevel> customAssistanceLevels;
  private final double equipmentWeight;
  /**
   * Boxed, unlike the other two weights, so an absent weight can stay null through both
   * conversions.
   */
  private final Double weight;
  private final double wheelSizeCircumference;

  public static BikeSettings fromResponse(final BikeProfileDTO dto) {
    return new BikeSettings(dto);
  }

  public static BikeSettings fromCursor(final Cursor cursor) {
    return new BikeSettings(cursor);
  }

  private BikeSettings(final BikeProfileDTO dto) {
    name = dto.getName();
    modifiedAt = BikeSettingsTimestamps.fromResponse(dto.getModifiedAt());
    // The bike serial is taken from the DTO's drive unit serial, so the bike_settings primary key
    // is a drive unit serial.
    bikeSerial = dto.getDriveUnitSerial();
    weight = dto.getWeight();
    equipmentWeight = dto.getEquipmentWeight();
    wheelSizeCircumference = dto.getWheelSizeCircumference();
    // Both lists start empty and stay empty when the DTO list is null, so an object built from a
    // response never holds a null list.
    favoriteScreens = new ArrayList<>();
    if (dto.getFavoriteScreens() != null) {
      for (DisplayLayout item : dto.getFavoriteScreens()) {
        favoriteScreens.add(FavoriteScreen.fromResponse(item));
      }
    }
    customAssistanceLevels = new ArrayList<>();
    if (dto.getCustomAssistanceLevels() != null) {
      for (com.bosch.ebike.app.common.rest.dto.CustomAssistanceLevelDTO level : dto
              .getCustomAssistanceLevels()) {
        customAssistanceLevels.add(AssistanceLevel.fromResponse(level));
      }
    }
  }

  private BikeSettings(final Cursor cursor) {
    // Gson returns null for null input, so a NULL modified_at column gives a null modifiedAt
    // instead of throwing.
    final BikeSettingsTimestamps timestamps = new Gson()
            .fromJson(SqliteTableUtil.getString(cursor, "modified_at"), BikeSettingsTimestamps.class);
    bikeSerial = SqliteTableUtil.getString(cursor, "bike_serial");
    name = SqliteTableUtil.getString(cursor, "name");
    modifiedAt = timestamps;
    // Unlike the response path, these lists come straight from Gson and are null when the column
    // is NULL.
    customAssistanceLevels = parseAssistanceLevels(cursor);
    favoriteScreens = parseFavoriteScreens(cursor);
    weight = SqliteTableUtil.getDouble(cursor, "weight");
    equipmentWeight = SqliteTableUtil.getDouble(cursor, "equipment_weight");
    wheelSizeCircumference = SqliteTableUtil.getDouble(cursor, "wheel_size_circumference");
  }

  private List<AssistanceLevel> parseAssistanceLevels(final Cursor cursor) {
    // The anonymous TypeToken subclass keeps the ArrayList<AssistanceLevel> element type that
    // erasure would lose; without it Gson would build maps instead of AssistanceLevel objects.
    final Type assistanceLevelListType = new TypeToken<ArrayList<AssistanceLevel>>() {
    }.getType();
    return new Gson()
            .fromJson(SqliteTableUtil.getString(cursor, "assistance_levels"), assistanceLevelListType);
  }

  private List<FavoriteScreen> parseFavoriteScreens(final Cursor cursor) {
    final Type favoriteScreenListType = new TypeToken<ArrayList<FavoriteScreen>>() {
    }.getType();
    return new Gson()
            .fromJson(SqliteTableUtil.getString(cursor, "custom_screens"), favoriteScreenListType);
  }

  /**
   * Writes the same columns fromCursor reads, so a write followed by a read gives back equal
   * values.
   */
  public ContentValues toContentValues() {
    final Gson gson = new Gson();

    final ContentValues values = new ContentValues();
    values.put("bike_serial", bikeSerial);
    values.put("name", name);
    // Serialized under the SerializedName keys, for example
    // {"bike_settings_ts":"…","custom_assistance_levels_ts":"…",…}; a null modifiedAt becomes the
    // text null.
    values.put("modified_at", gson.toJson(modifiedAt));
    values.put("custom_screens", gson.toJson(favoriteScreens));
    values.put("assistance_levels", gson.toJson(customAssistanceLevels));
    // ContentValues accepts a null Double, which stores SQL NULL in the weight column.
    values.put("weight", weight);
    values.put("equipment_weight", equipmentWeight);
    values.put("wheel_size_circumference", wheelSizeCircumference);

    return values;
  }

  public String getName() {
    return name;
  }

  public BikeSettingsTimestamps getModifiedAt() {
    return modifiedAt;
  }

  public String getBikeSerial() {
    return bikeSerial;
  }

  public Double getWeight() {
    return weight;
  }

  public double getEquipmentWeight() {
    return equipmentWeight;
  }

  public double getWheelSizeCircumference() {
    return wheelSizeCircumference;
  }

  /**
   * Returns the internal list itself, so any change a caller makes to it changes this object.
   */
  public List<FavoriteScreen> getFavoriteScreens() {
    return favoriteScreens;
  }

  public List<AssistanceLevel> getCustomAssistanceLevels() {
    return customAssistanceLevels;
  }
}
