/*
 * Immutable event wrapping the single BuiSettings record it concerns, kept in a final field named
 * subscription.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BuiSettings;

public class BuiSettingsRemoved {
    private final BuiSettings subscription;

    public BuiSettingsRemoved(BuiSettings subscription) {
        this.subscription = subscription;
    }
}
