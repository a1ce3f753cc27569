/*
 * Immutable wrapper that stores one FirmwareUpdateMetadata reference, set once in the constructor
 * and never reassigned.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateMetadataHolder {
    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareUpdateMetadataHolder(FirmwareUpdateMetadata firmwareUpdateMetadata) {
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }
}
