package com.bosch.ebike.app.common.rest.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Provides a way to download files from the servers.
 */
public interface DownloadService {

    /**
     * @param authorizationHeader Authorization headers
     * @param endpointUrl         Endpoint url
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Header("Authorization") String authorizationHeader, @Url String endpointUrl);
}
