/*
 * Flattens a FirmwareConfigResponse into three strings, the polling sleep value and the
 * deploymentBase and configData hrefs, held in a Serializable object with no setters. Because the
 * constructor is private, fromResponse is the only way to create one, so each instance reflects
 * exactly one response.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import java.io.Serializable;

public class FirmwareUpdateLinks implements Serializable {
    private final String sleep;
    private final String deploymentBaseLink;
    private final String configDataLink;

    public static FirmwareUpdateLinks fromResponse(FirmwareConfigResponse response) {
        return new FirmwareUpdateLinks(response);
    }

    private FirmwareUpdateLinks(FirmwareConfigResponse response) {
        // This path has no null checks: a response without config or polling throws
        // NullPointerException, unlike the link handling below.
        sleep = response.getConfig().getPolling().getSleep();
        FirmwareConfigResponse.FirmwareConfigLinks links = response.getLinks();

        // Links are optional: a missing _links object or a missing entry gives a null link. For
        // example, a response with only deploymentBase gives configDataLink null.
        if (links != null) {
            FirmwareConfigResponse.FirmwareConfigLinks.FirmwareDeploymentBaseLink deploymentBase = links.getDeploymentBase();
            deploymentBaseLink = deploymentBase != null ? deploymentBase.getHref() : null;

            FirmwareConfigResponse.FirmwareConfigLinks.FirmwareConfigDataLink configData = links.getConfigData();
            configDataLink = configData != null ? configData.getHref() : null;
        } else {
            deploymentBaseLink = null;
            configDataLink = null;
        }

    }

    public String getDeploymentBaseLink() {
        return deploymentBaseLink;
    }

    public String getConfigDataLink() {
        return configDataLink;
    }

    public String getSleep() {
        return sleep;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateMetadata{" +
                "sleep='" + sleep +
                "', deploymentBaseLink='" + deploymentBaseLink +
                "', configDataLink='" + configDataLink +
                "'}";
    }
}
