package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event that indicates a new {@link BikeInfo} has been added
 */
public class DeviceAddedEvent {
    /**
     * The added device; a null argument is accepted and stored.
     */
    private final BikeInfo device;

    /**
     * Instantiates a new Device added event.
     *
     * @param device device being added
     */
    public DeviceAddedEvent(BikeInfo device) {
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

    @Override
    public String toString() {
        // Relies on the device's toString for its content.
        return "DeviceAddedEvent{" +
                "device=" + device +
                '}';
    }
}
