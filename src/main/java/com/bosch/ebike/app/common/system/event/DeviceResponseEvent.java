package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * An event that contains a {@link ErrorCode} in response to an action with a {@link BikeInfo}
 */
public class DeviceResponseEvent {
    /**
     * The device the response is for, paired with the error code from the action.
     */
    private final BikeInfo device;
    private final ErrorCode response;

    /**
     * Instantiates a new Device response event.
     *
     * @param device      the device
     * @param response the response
     */
    public DeviceResponseEvent(BikeInfo device, ErrorCode response) {
        // Neither argument is checked, so the response may be null.
        this.device = device;
        this.response = response;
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
     * Gets response.
     *
     * @return the response
     */
    public ErrorCode getResponse() {
        return response;
    }
}
