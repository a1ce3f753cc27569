/*
 * Immutable event holding two SettingsRecord instances, userSettings and otherUserSettings, both
 * fixed at construction; the constructor neither compares nor validates them.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;

public class UserSettingsChanged {
    private final SettingsRecord userSettings;
    private final SettingsRecord otherUserSettings;

    public UserSettingsChanged(SettingsRecord userSettings, SettingsRecord otherUserSettings) {
        this.userSettings = userSettings;
        this.otherUserSettings = otherUserSettings;
    }
}
