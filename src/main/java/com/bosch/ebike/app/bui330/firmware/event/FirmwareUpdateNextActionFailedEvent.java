/*
 * Failure object that links a RequestFailedEvent error code with the BUI330Device it concerns,
 * readable via getBui(); it adds no other data to the superclass.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class FirmwareUpdateNextActionFailedEvent extends RequestFailedEvent {
    private final BUI330Device bui330;

    public FirmwareUpdateNextActionFailedEvent(BUI330Device bui330, ErrorCode errorCode) {
        super(errorCode);
        this.bui330 = bui330;
    }

    public BUI330Device getBui() {
        return bui330;
    }


    /**
     * The output lists the device, but the error code is not part of it.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateNextActionFailedEvent{" +
                "bui330=" + bui330 +
                '}';
    }
}
