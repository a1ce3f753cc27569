package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * The Selected device has been updated but not changed.
 */
public class SelectedDeviceUpdatedEvent {
    /**
     * The device whose data changed while it stayed the selected one.
     */
    private final BikeInfo device;

    /**
     * Instantiates a new Selected device updated event.
     *
     * @param device the device
     */
    public SelectedDeviceUpdatedEvent(BikeInfo device) {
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
        return "SelectedDeviceUpdatedEvent{" +
                "device=" + device +
                '}';
    }
}
