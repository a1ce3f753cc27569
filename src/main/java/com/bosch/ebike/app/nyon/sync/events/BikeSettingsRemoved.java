/*
 * Immutable event that wraps the single BikeSettings record it concerns, set once through its
 * constructor.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BikeSettings;

public class BikeSettingsRemoved {
    private final BikeSettings settings;

    public BikeSettingsRemoved(BikeSettings settings) {
        this.settings = settings;
    }
}
