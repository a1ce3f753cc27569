package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

import java.util.List;

/**
 * Loaded devices
 */
public class DevicesLoadedEvent {

    /**
     * The list reference is kept as given, so changes made to it by the sender show here.
     */
    private final List<BikeInfo> devices;

    /**
     * Instantiates a new Devices loaded event.
     *
     * @param devices list of devices
     */
    public DevicesLoadedEvent(List<BikeInfo> devices) {
        this.devices = devices;
    }

    /**
     * Gets devices.
     *
     * @return the list of devices
     */
    public List<BikeInfo> getDevices() {
        // Returns the stored list itself, so callers can change what other listeners see.
        return devices;
    }
}
