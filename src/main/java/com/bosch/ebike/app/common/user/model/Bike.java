/*
 * Serializable snapshot of a bike token record, copying the token value, user id and mobile id out
 * of a TokenInfo once, at creation. Only the token has a getter; the two ids appear in toString
 * and nowhere else.
 */
package com.bosch.ebike.app.common.user.model;

import com.bosch.ebike.app.common.rest.dto.TokenInfo;

import java.io.Serializable;

public class Bike implements Serializable {

    private final String token;

    private final String userId;

    private final String mobileId;

    public static Bike from(TokenInfo tokenInfo) {
        return new Bike(tokenInfo);
    }

    private Bike(TokenInfo tokenInfo) {
        this.token = tokenInfo.getTokenValue();
        this.userId = tokenInfo.getUserId();
        this.mobileId = tokenInfo.getMobileId();
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Bike{" +
                "token='" + token + '\'' +
                ", userId=" + userId +
                ", mobileId=" + mobileId +
                '}';
    }

}
