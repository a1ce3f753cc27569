/*
 * Holds four timestamp strings for a bike: general settings, custom assistance levels, and two
 * kinds of favorite screen. It is built from the REST DTO or derived through the builder, which
 * copies all four values and can replace every one except bikeSettingsTs. BikeSettings serializes
 * it with Gson into the modified_at column using the SerializedName keys.
 */
package com.bosch.ebike.app.nyon.sync.records;

import com.bosch.ebike.app.common.rest.dto.BikeSyncTimestampsDTO;
import com.google.gson.annotations.SerializedName;

public class BikeSettingsTimestamps {
  /**
   * These keys are the stored JSON names; renaming one leaves that value null in rows written
   * before the change.
   */
  @SerializedName("bike_settings_ts")
  private final String bikeSettingsTs;
  @SerializedName("custom_assistance_levels_ts")
  private final String customAssistanceLevelsTs;
  @SerializedName("favorite_screen_bike_ts")
  private final String favoriteScreenBikeTs;
  @SerializedName("favorite_screen_fitness_ts")
  private final String favoriteScreenFitnessTs;

  public static BikeSettingsTimestamps fromResponse(final BikeSyncTimestampsDTO dto) {
    return new BikeSettingsTimestamps(dto);
  }

  /**
   * bikeSettingsTs always comes from the builder's source, because the builder has no setter for
   * it.
   */
  private BikeSettingsTimestamps(final BikeSettingsTimestampsBuilder builder) {
    bikeSettingsTs = builder.bikeSettingsTs;
    customAssistanceLevelsTs = builder.customAssistanceLevelsTs;
    favoriteScreenBikeTs = builder.favoriteScreenBikeTs;
    favoriteScreenFitnessTs = builder.favoriteScreenFitnessTs;
  }

  /**
   * BikeSettings passes dto.getModifiedAt() here unchecked, so a response without timestamps
   * throws NullPointerException on the first getter.
   */
  private BikeSettingsTimestamps(final BikeSyncTimestampsDTO dto) {
    bikeSettingsTs = dto.getBikeSettingsTimestamp();
    customAssistanceLevelsTs = dto.getCustomAssistanceLevelsTimestamp();
    favoriteScreenBikeTs = dto.getFavoriteScreenBikeTimestamp();
    favoriteScreenFitnessTs = dto.getFavoriteScreenFitnessTimestamp();
  }

  public String getBikeSettingsTs() {
    return bikeSettingsTs;
  }

  public String getCustomAssistanceLevelsTs() {
    return customAssistanceLevelsTs;
  }

  public String getFavoriteScreenBikeTs() {
    return favoriteScreenBikeTs;
  }

  public String getFavoriteScreenFitnessTs() {
    return favoriteScreenFitnessTs;
  }

  public static class BikeSettingsTimestampsBuilder {
    private String bikeSettingsTs;
    private String customAssistanceLevelsTs;
    private String favoriteScreenBikeTs;
    private String favoriteScreenFitnessTs;

    /**
     * The source must be non-null; all four values are copied before any setter runs.
     */
    public BikeSettingsTimestampsBuilder(final BikeSettingsTimestamps timestamps) {
      bikeSettingsTs = timestamps.bikeSettingsTs;
      customAssistanceLevelsTs = timestamps.customAssistanceLevelsTs;
      favoriteScreenBikeTs = timestamps.favoriteScreenBikeTs;
      favoriteScreenFitnessTs = timestamps.favoriteScreenFitnessTs;
    }

    public BikeSettingsTimestampsBuilder setCustomAssistanceLevelsTs(final String ts) {
      customAssistanceLevelsTs = ts;
      return this;
    }

    public BikeSettingsTimestampsBuilder setFavoriteScreenBikeTs(final String ts) {
      favoriteScreenBikeTs = ts;
      return this;
    }

    public BikeSettingsTimestampsBuilder setFavoriteScreenFitnessTs(final String ts) {
      favoriteScreenFitnessTs = ts;
      return this;
    }

    /**
     * Returns a new instance on each call, so the source object is never modified.
     */
    public BikeSettingsTimestamps build() {
      return new BikeSettingsTimestamps(this);
    }
  }
}
