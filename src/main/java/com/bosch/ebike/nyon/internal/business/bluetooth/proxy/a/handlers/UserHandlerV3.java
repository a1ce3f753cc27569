/*
 * Serves the user GET for versions 3 and 4. It passes the data source's setting map unchanged to
 * UserJsonBuilder.buildUserWithProfile, without the fallbacks UserHandler adds, and always replies
 * 200 with application/json.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.user.UserJsonBuilder;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.Response;

public class UserHandlerV3 extends PathHandler {
    private static final String TAG = "x";
    private final UserJsonBuilder profileService;
    private final UserDataSource provider;

    public UserHandlerV3(UserJsonBuilder profileService, UserDataSource provider) {
        this.profileService = profileService;
        this.provider = provider;
    }

    @Override
    protected Response handlePath(String resourcePath) {

        Map<String, Object> userData = this.provider.getSettingMap();

        JsonObject user = this.profileService.buildUserWithProfile(userData);
        // String concatenation calls toString on the JsonObject, which gives the same text that
        // becomes the body.
        AppLog.debug(TAG, "_____GET USER_____\n" + user);
        return this.buildBytesResponse(200, "OK", "application/json", user.toString().getBytes());
    }
}
