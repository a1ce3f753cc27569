/*
 * Retrofit interface that sends a FirmwareStatusReport as the body of a PUT request to a URL the
 * caller supplies, with the given Authorization header.
 */
package com.bosch.ebike.app.bui330.firmware.api;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareStatusReport;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ConfigDataService {

    @PUT
    Call<Void> uploadConfigData(@Header("Authorization") String authString, @Url String url, @Body FirmwareStatusReport firmwareStatusReport);
}
