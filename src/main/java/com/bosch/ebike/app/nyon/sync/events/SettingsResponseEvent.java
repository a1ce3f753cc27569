/*
 * Immutable event carrying a whole SyncPayload; SettingsSyncTask posts it after a successful
 * settings response has been stored.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.SyncPayload;

/**
 * Event for new settings response.
 */
public class SettingsResponseEvent {
    private final SyncPayload response;

    public SettingsResponseEvent(SyncPayload response) {
        this.response = response;
    }
}
