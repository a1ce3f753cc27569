/*
 * Serializable value holding two URL strings, the plain FOTA URL and the one including a tenant,
 * copied from a REST DTO; it has no setters, so both values are fixed after construction.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import java.io.Serializable;

public class FirmwareUpdateFotaUrl implements Serializable {

    private final String fotaUrl;
    private final String fotaUrlIncludingTenant;

    /**
     * The parameter type is fully qualified because this package has its own FirmwareUpdateInfo,
     * and the common REST DTO is a different class. A null response throws NullPointerException in
     * the constructor.
     */
    public static FirmwareUpdateFotaUrl fromResponse(com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo response) {
        return new FirmwareUpdateFotaUrl(response);
    }

    private FirmwareUpdateFotaUrl(com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo response) {
        fotaUrl = response.getFotaUrl();
        fotaUrlIncludingTenant = response.getFotaUrlIncludingTenant();
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public String getFotaUrlIncludingTenant() {
        return fotaUrlIncludingTenant;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateFotaUrl{" +
                "fotaUrl='" + fotaUrl +
                "fotaUrlIncludingTenant='" + fotaUrlIncludingTenant +
                '}';
    }
}
