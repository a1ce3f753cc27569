/*
 * Immutable holder of one boolean set at construction and read back through getEnabled.
 */
package com.bosch.ebike.app.common.location;

public class LocationEnabledState {
    private final boolean enabled;

    public LocationEnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }


}
