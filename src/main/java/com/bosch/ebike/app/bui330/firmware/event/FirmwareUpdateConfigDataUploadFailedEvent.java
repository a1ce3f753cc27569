/*
 * Failure object that pairs a RequestFailedEvent error code with the BUI330Device it concerns;
 * nothing else is added to the superclass.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class FirmwareUpdateConfigDataUploadFailedEvent extends RequestFailedEvent {
    private final BUI330Device bui330;

    public FirmwareUpdateConfigDataUploadFailedEvent(BUI330Device bui330, ErrorCode errorCode) {
        super(errorCode);
        this.bui330 = bui330;
    }


    /**
     * Prints the device only; the error code from the superclass is left out of this text.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateConfigDataUploadFailedEvent{" +
                "bui330=" + bui330 +
                '}';
    }
}
