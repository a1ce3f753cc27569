/*
 * Immutable wrapper that carries one BUI330Device reference so it can be handed on as a single
 * object.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.BUI330Device;

public class FirmwareUpdateBuiHolder {
    private final BUI330Device bui330;

    public FirmwareUpdateBuiHolder(BUI330Device bui330) {
        this.bui330 = bui330;
    }

    public BUI330Device getBui() {
        return bui330;
    }
}
