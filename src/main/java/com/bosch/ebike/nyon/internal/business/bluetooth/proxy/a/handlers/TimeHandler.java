/*
 * Replies to every time GET with 200 and the data source's stats object as JSON text. The path is
 * ignored, so this handler never refuses a request.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.UserDataSource;

import okhttp3.Response;

public class TimeHandler extends PathHandler {

    private final UserDataSource provider;

    public TimeHandler(UserDataSource provider) {
        this.provider = provider;
    }

    @Override
    protected Response handlePath(String resourcePath) {
        final String json = this.provider.getStatsObject().toString();
        return this.buildBytesResponse(200, "OK", "application/json", json.getBytes());
    }
}
