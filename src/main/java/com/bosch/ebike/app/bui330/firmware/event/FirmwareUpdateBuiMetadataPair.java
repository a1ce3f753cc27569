/*
 * Immutable pairing of a BUI330Device with one FirmwareUpdateMetadata, created together so the
 * metadata stays tied to that device object; callers read the metadata through its getter.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateBuiMetadataPair {
    private final BUI330Device bui330;
    private final FirmwareUpdateMetadata firmwareUpdateMetadata;

    public FirmwareUpdateBuiMetadataPair(BUI330Device bui330, FirmwareUpdateMetadata firmwareUpdateMetadata) {
        this.bui330 = bui330;
        this.firmwareUpdateMetadata = firmwareUpdateMetadata;
    }

    public FirmwareUpdateMetadata getFirmwareUpdateMetadata() {
        return firmwareUpdateMetadata;
    }
}
