package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event that indicates a device has been connected or disconnected
 */
public class DeviceConnectionEvent {
    /**
     * The connected flag tells connect from disconnect, so one event type covers both.
     */
    private final BikeInfo device;
    private final boolean connected;

    /**
     * Instantiates a new Device connection event.
     *
     * @param device    the device
     * @param connected whether the device is connected
     */
    public DeviceConnectionEvent(BikeInfo device, boolean connected) {
        // Both values are stored unchanged; the device may be null.
        this.device = device;
        this.connected = connected;
    }

    /**
     * Gets device.
     *
     * @return the device
     */
    public BikeInfo getDevice() {
        return device;
    }

    /**
     * Is connected boolean.
     *
     * @return whether the device is connected
     */
    public boolean isConnected() {
        return connected;
    }
}
