/*
 * Keeps the wifi token read from a system-set response DTO, and is Serializable so it can travel
 * inside a NyonSyncResult.
 */
package com.bosch.ebike.app.nyon.remote.results;

import com.bosch.ebike.app.common.rest.dto.WifiTokenDTO;

import java.io.Serializable;

public final class PostSystemSetResult implements Serializable {
    private final String wifiToken;

    public static PostSystemSetResult fromResponse(final WifiTokenDTO dto) {
        return new PostSystemSetResult(dto);
    }

    private PostSystemSetResult(final WifiTokenDTO dto) {
        // The dto must be non-null; the token reference is read once here, so later changes to the
        // DTO are not seen.
        wifiToken = dto.getWifiToken();
    }

    public String getWifiToken() {
        return wifiToken;
    }

    @Override
    public String toString() {
        // The printed label is PostNyonSystemSetResult rather than the class name, so search logs
        // for that string.
        return "PostNyonSystemSetResult{" +
                "wifiToken='" + wifiToken + '\'' +
                '}';
    }
}
