/*
 * Gson maps the token_value and mobile_id JSON keys onto these fields through the package-private
 * no-argument constructor. A field stays null when its key is missing from the JSON.
 */
package com.bosch.ebike.app.common.communication.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EcoTokenResult {

    @SerializedName("token_value") @Expose
    private String token;
    @SerializedName("mobile_id") @Expose
    private String deviceId;

    EcoTokenResult() {
        // for gson
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "EcoTokenGenerationResultDTO{" +
                "token='" + token + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
