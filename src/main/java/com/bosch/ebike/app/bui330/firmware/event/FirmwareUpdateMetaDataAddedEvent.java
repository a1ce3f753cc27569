/*
 * Immutable object that carries one FirmwareUpdateMetadata instance, exposes it through a getter,
 * and embeds its text in toString for logging.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateMetaDataAddedEvent {

    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareUpdateMetaDataAddedEvent(FirmwareUpdateMetadata firmwareUpdateMetadata) {
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }

    public FirmwareUpdateMetadata getFirmwareUpdateMetadata() {
        return firmwareUpdateMetadata;
    }

    /**
     * Delegates to FirmwareUpdateMetadata.toString, which leaves out the state, so this line does
     * not show which state the added record has.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateMetaDataAddedEvent{" +
                "firmwareUpdateMetadata=" + firmwareUpdateMetadata +
                '}';
    }
}
