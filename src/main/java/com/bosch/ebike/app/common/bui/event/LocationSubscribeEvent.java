package com.bosch.ebike.app.common.bui.event;

/**
 * Passed through the app when we receive a new location update request from the BUI
 */
public class LocationSubscribeEvent {
    private final boolean subscribed;

    public LocationSubscribeEvent(final boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
