package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event where a new device has been selected
 */
public class SelectedDeviceChangedEvent {
    /**
     * Either device may be null; the constructor does not check them.
     */
    private final BikeInfo newDevice;
    private final BikeInfo previousDevice;

    /**
     * Instantiates a new Selected device changed event.
     *
     * @param newDevice      the new device
     * @param previousDevice the previous device
     */
    public SelectedDeviceChangedEvent(BikeInfo newDevice, BikeInfo previousDevice) {
        // The new device comes first and the previous one second; mixing up the order swaps what
        // listeners see.
        this.newDevice = newDevice;
        this.previousDevice = previousDevice;
    }

    /**
     * Gets new device.
     *
     * @return the new device
     */
    public BikeInfo getNewDevice() {
        return newDevice;
    }

    /**
     * Gets previous device.
     *
     * @return the previous device
     */
    public BikeInfo getPreviousDevice() {
        return previousDevice;
    }

    @Override
    public String toString() {
        return "SelectedDeviceChangedEvent{" +
                "newDevice=" + newDevice +
                ", previousDevice=" + previousDevice +
                '}';
    }
}
