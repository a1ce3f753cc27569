/*
 * Immutable event wrapping one SettingsRecord of user settings, set once through its constructor.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;

public class UserSettingsAdded {
    private final SettingsRecord userSettings;

    public UserSettingsAdded(SettingsRecord userSettings) {
        this.userSettings = userSettings;
    }
}
