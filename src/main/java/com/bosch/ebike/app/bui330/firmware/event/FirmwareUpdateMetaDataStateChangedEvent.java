/*
 * Immutable object that carries one FirmwareUpdateMetadata snapshot; the state is stored inside
 * that snapshot and is read through getFirmwareUpdateMetadata().getState().
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateMetaDataStateChangedEvent {
    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareUpdateMetaDataStateChangedEvent(FirmwareUpdateMetadata firmwareUpdateMetadata) {
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }

    public FirmwareUpdateMetadata getFirmwareUpdateMetadata() {
        return firmwareUpdateMetadata;
    }

    /**
     * The metadata text omits the state, so this log line does not show which state was reached.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateMetaDataStateChangedEvent{" +
                "firmwareUpdateMetadata=" + firmwareUpdateMetadata +
                '}';
    }
}
