package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Container class to receive a wifi token via json return codes.
 */
public class WifiTokenDTO {

    /**
     * Stays null if the response lacks the "wifi_token" key.
     */
    @SerializedName(value = "wifi_token")
    @Expose
    private String wifiToken;

    public String getWifiToken() {
        return wifiToken;
    }

}
