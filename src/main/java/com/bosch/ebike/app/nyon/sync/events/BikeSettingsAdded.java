/*
 * Immutable event that wraps a single BikeSettings record, set once through its constructor.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BikeSettings;

public class BikeSettingsAdded {
    private final BikeSettings settings;

    public BikeSettingsAdded(BikeSettings settings) {
        this.settings = settings;
    }
}
