/*
 * Immutable object that holds one FirmwareUpdateMetadata instance and embeds that metadata's text
 * in its own toString.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateMetaDataRemovedEvent {
    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareUpdateMetaDataRemovedEvent(FirmwareUpdateMetadata firmwareUpdateMetadata) {
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }

    /**
     * The embedded metadata text does not include its FirmwareUpdateState value.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateMetaDataRemovedEvent{" +
                "firmwareUpdateMetadata=" + firmwareUpdateMetadata +
                '}';
    }
}
