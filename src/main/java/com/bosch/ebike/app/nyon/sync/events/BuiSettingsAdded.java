/*
 * Immutable event wrapping one BuiSettings record, kept in a final field named subscription.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BuiSettings;

public class BuiSettingsAdded {
    private final BuiSettings subscription;

    public BuiSettingsAdded(BuiSettings subscription) {
        this.subscription = subscription;
    }
}
