/*
 * Failure object for a firmware download that pairs the RequestFailedEvent error code with the
 * FirmwareUpdateMetadata of the affected update.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class FirmwareDownloadFailedEvent extends RequestFailedEvent {
    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareDownloadFailedEvent(FirmwareUpdateMetadata firmwareUpdateMetadata, ErrorCode errorCode) {
        super(errorCode);
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }


    /**
     * The text lists only the metadata; the error code held by the superclass is not included, and
     * neither is the metadata's state.
     */
    @Override
    public String toString() {
        return "FirmwareDownloadFailedEvent{" +
                "firmwareUpdateMetadata=" + firmwareUpdateMetadata +
                '}';
    }
}
