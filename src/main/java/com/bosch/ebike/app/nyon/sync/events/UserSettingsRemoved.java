/*
 * Immutable event wrapping the single SettingsRecord of user settings it concerns, set through its
 * constructor.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;

public class UserSettingsRemoved {
    private final SettingsRecord userSettings;

    public UserSettingsRemoved(SettingsRecord userSettings) {
        this.userSettings = userSettings;
    }
}
