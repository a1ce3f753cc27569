/*
 * RequestFailedEvent subtype that carries only an error code, with no device or metadata attached.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class FirmwareUpdateMetadataRestEvent extends RequestFailedEvent {
    public FirmwareUpdateMetadataRestEvent(ErrorCode errorCode) {
        super(errorCode);
    }
}
