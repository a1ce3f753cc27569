package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event with the outcome of an action on a {@link BikeInfo}
 */
public class DeviceResultEvent {

    /**
     * The outcome.
     */
    public enum Outcome {
        /**
         * Success result.
         */
        SUCCESS,
        /**
         * Failure result.
         */
        FAILURE,
    }

    /**
     * Only SUCCESS counts as success; a null outcome reads as failure too.
     */
    private final Outcome result;
    private final BikeInfo device;

    /**
     * Instantiates a new Device result event.
     *
     * @param result     the outcome
     * @param device the device
     */
    public DeviceResultEvent(Outcome result, BikeInfo device) {
        this.result = result;
        this.device = device;
    }

    /**
     * Is success boolean.
     *
     * @return whether the outcome was successful or not
     */
    public boolean isSuccess() {
        // Compares by identity, which is valid because enum constants are singletons.
        return result == Outcome.SUCCESS;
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
