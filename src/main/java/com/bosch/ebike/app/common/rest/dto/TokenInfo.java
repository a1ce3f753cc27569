/*
 * Token data parsed from JSON: token_value, user_id and mobile_id, each read-only through a getter
 * and null when its key is absent.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenInfo {

    @Expose
    @SerializedName("token_value")
    private String tokenValue;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("mobile_id")
    private String mobileId;

    public String getTokenValue() {
        return tokenValue;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getUserId() {
        return userId;
    }

}
