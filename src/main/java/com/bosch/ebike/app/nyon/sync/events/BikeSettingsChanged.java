/*
 * Immutable event holding two BikeSettings records, settings and otherSettings, both fixed at
 * construction and never compared here.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BikeSettings;

public class BikeSettingsChanged {
    private final BikeSettings settings;
    private final BikeSettings otherSettings;

    public BikeSettingsChanged(BikeSettings settings, BikeSettings otherSettings) {
        this.settings = settings;
        this.otherSettings = otherSettings;
    }
}
