/*
 * Retrofit interface with two GET calls: one fetches a FirmwareUpdateInfo from any URL the caller
 * gives, and the other fetches a FirmwareConfigResponse for one target id under a fixed controller
 * path.
 */
package com.bosch.ebike.app.bui330.firmware.api;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareConfigResponse;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface FirmwareService {

    @GET
    Call<FirmwareUpdateInfo> getFirmwareFromUrl(@Header("Authorization") String authString, @Url String url);

    /**
     * The leading slash anchors the path at the host root of the base URL. Retrofit URL-encodes
     * targetId into the path, and applyFotaUrl is sent as an ApplyFotaUrl request header.
     */
    @GET("/controller/v1/{targetid}")
    Call<FirmwareConfigResponse> getFirmwareDeployment(@Header("Authorization") String authString, @Header("ApplyFotaUrl") String applyFotaUrl, @Path("targetid") String targetId);
}
