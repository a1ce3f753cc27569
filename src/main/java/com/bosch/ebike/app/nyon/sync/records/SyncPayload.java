/*
 * Converts a Settings2 response into app records. User settings go through SettingsRecord, each
 * bike profile becomes a BikeSettings and each display entry a BuiSettings, with both lists kept
 * in response order.
 */
package com.bosch.ebike.app.nyon.sync.records;

import com.bosch.ebike.app.common.rest.dto.BikeProfileDTO;
import com.bosch.ebike.app.common.rest.dto.BuiNameSerial;
import com.bosch.ebike.app.common.rest.dto.Settings2;

import java.util.ArrayList;
import java.util.List;

public final class SyncPayload {
  private SettingsRecord settings;
  private List<BikeSettings> bikeSettings;
  private List<BuiSettings> buiSettings;

  public static SyncPayload fromResponse(final Settings2 settings) {
    return new SyncPayload(settings);
  }

  private SyncPayload(final Settings2 settings) {
    this.settings = SettingsRecord.fromRemote(settings.getUserSettings());
    bikeSettings = new ArrayList<>();
    // Both settings lists must be non-null, because iterating a null list throws
    // NullPointerException; an empty list gives an empty result.
    for (final BikeProfileDTO bikeProfileDTO : settings.getBikeSettings()) {
      bikeSettings.add(BikeSettings.fromResponse(bikeProfileDTO));
    }
    buiSettings = new ArrayList<>();
    for (final BuiNameSerial buiNameSerial : settings.getBuiSettings()) {
      buiSettings.add(BuiSettings.fromResponse(buiNameSerial));
    }
  }

  public SettingsRecord getSettings() {
    return settings;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List<BikeSettings> getBikeSettings() {
    return bikeSettings;
  }

  public List<BuiSettings> getBuiSettings() {
    return buiSettings;
  }
}
