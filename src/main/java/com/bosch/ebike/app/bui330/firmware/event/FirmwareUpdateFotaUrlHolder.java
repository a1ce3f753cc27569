/*
 * Immutable wrapper around one FirmwareUpdateFotaUrl, so both of its URL strings travel together
 * as a single object.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateFotaUrl;

public class FirmwareUpdateFotaUrlHolder {

    private final FirmwareUpdateFotaUrl fotaUrl;

    public FirmwareUpdateFotaUrlHolder(FirmwareUpdateFotaUrl fotaUrl) {

        this.fotaUrl = fotaUrl;
    }

    public FirmwareUpdateFotaUrl getFotaUrl() {
        return fotaUrl;
    }
}
