package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event that indicates a device has been removed
 */
public class DeviceRemovedEvent {
    /**
     * The removed device, stored as given.
     */
    private final BikeInfo device;

    /**
     * Instantiates a new Device removed event.
     *
     * @param device device being removed
     */
    public DeviceRemovedEvent(BikeInfo device) {
        this.device = device;
    }

    /**
     * Gets device.
     *
     * @return the device
     */
    public BikeInfo getDevice() {
        return device;
    }
}
