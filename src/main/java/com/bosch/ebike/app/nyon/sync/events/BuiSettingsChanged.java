/*
 * Immutable event holding two BuiSettings records, subscription and otherSubscription, both fixed
 * at construction and never compared or checked here.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.BuiSettings;

public class BuiSettingsChanged {
    private final BuiSettings subscription;
    private final BuiSettings otherSubscription;

    public BuiSettingsChanged(BuiSettings subscription, BuiSettings otherSubscription) {
        this.subscription = subscription;
        this.otherSubscription = otherSubscription;
    }
}
