package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event that indicates a device has been updated
 */
public class DeviceUpdatedEvent {
    /**
     * The state before the update, kept so listeners can compare it with current.
     */
    private final BikeInfo previous;
    private final BikeInfo current;

    /**
     * Instantiates a new Device updated event.
     *
     * @param previous device before being updated
     * @param current  device current state
     */
    public DeviceUpdatedEvent(BikeInfo previous, BikeInfo current) {
        // The two states are stored as given; they may even be the same object.
        this.previous = previous;
        this.current = current;
    }

    /**
     * Gets previous device.
     *
     * @return the device
     */
    public BikeInfo getPrevious() {
        return previous;
    }

    /**
     * Gets current device.
     *
     * @return the device
     */
    public BikeInfo getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "DeviceUpdatedEvent{" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }

}
