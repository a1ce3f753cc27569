package com.bosch.ebike.app.common.location;

/**
 * Names the setting the user is asked to grant or enable.
 */

public class LocationPermissionRequest {
    private RequiredSetting setting;

    public LocationPermissionRequest(RequiredSetting setting) {
        this.setting = setting;
    }

    public RequiredSetting getSetting() {
        return setting;
    }

    /**
     * The setting that is missing; each value names one permission or system switch.
     */
    public enum RequiredSetting {
        LOCATION_PERMISSION, LOCATION_SETTING, BLUETOOTH_SETTING
    }
}
