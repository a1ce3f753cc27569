/*
 * Immutable pair of a BUI330Device and its FirmwareUpdateLinks, passed on together so a receiver
 * gets the device and its links in one object.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateLinks;

public class FirmwareUpdateBuiLinksHolder {
    private final BUI330Device bui330;
    /**
     * Holds the sleep value and two hrefs taken from a FirmwareConfigResponse; either href may be
     * null.
     */
    private final FirmwareUpdateLinks firmwareUpdateMetadataLinks;

    public FirmwareUpdateBuiLinksHolder(BUI330Device bui330, FirmwareUpdateLinks firmwareUpdateMetadataLinks) {
        this.bui330 = bui330;
        this.firmwareUpdateMetadataLinks = firmwareUpdateMetadataLinks;
    }

    public BUI330Device getBui() {
        return bui330;
    }

    public FirmwareUpdateLinks getLinks() {
        return firmwareUpdateMetadataLinks;
    }
}
