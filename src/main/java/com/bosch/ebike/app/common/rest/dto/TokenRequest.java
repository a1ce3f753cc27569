/*
 * Request body sending a token_value together with the mobile_id, both set once by the
 * constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenRequest {
    @Expose
    @SerializedName("token_value")
    private String tokenValue;

    @Expose
    @SerializedName("mobile_id")
    private String mobileId;

    public TokenRequest(String tokenValue, String mobileId) {
        this.tokenValue = tokenValue;
        this.mobileId = mobileId;
    }

}
