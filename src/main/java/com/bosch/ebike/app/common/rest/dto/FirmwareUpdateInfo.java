/*
 * Holds two URL strings from a firmware update response, one plain and one keyed as including a
 * tenant; each getter returns its value unchanged.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a firmware update data.
 */
public class FirmwareUpdateInfo {

    /**
     * Null when the fota_url key is absent.
     */
    @Expose
    @SerializedName("fota_url")
    private String fotaUrl;

    @Expose
    @SerializedName("fota_url_including_tenant")
    private String fotaUrlIncludingTenant;

    public String getFotaUrl() {
        return fotaUrl;
    }

    public String getFotaUrlIncludingTenant() {
        return fotaUrlIncludingTenant;
    }
}
