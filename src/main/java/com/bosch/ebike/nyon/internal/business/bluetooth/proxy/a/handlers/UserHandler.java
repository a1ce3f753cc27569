/*
 * Serves the version 1 user GET. It fills fallback values into the data source's setting map,
 * turns the map into JSON with UserJsonBuilder.buildUser, and always replies 200 with
 * application/json.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.user.UserJsonBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class UserHandler extends PathHandler {
    private static final String TAG = "w";

    /**
     * Public and mutable, and put by reference into each setting map that lacks an address, so any
     * change to it shows up in every later reply.
     */
    public static final Map<String, Object> DEFAULT_ADDRESS = new HashMap<>();

    static {
        DEFAULT_ADDRESS.put("street", "Example Street");
        DEFAULT_ADDRESS.put("number", "1");
        DEFAULT_ADDRESS.put("city", "Sampleville");
        DEFAULT_ADDRESS.put("country", "Deutschland");
        DEFAULT_ADDRESS.put("name", "Example Company");
        DEFAULT_ADDRESS.put("zip", "12345");

        // coordinates of the fallback address
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", 48.785511);
        location.put("longitude", 9.062458);
        DEFAULT_ADDRESS.put("location", location);
    }

    private final UserJsonBuilder profileService;
    private final UserDataSource provider;

    public UserHandler(UserJsonBuilder profileService, UserDataSource provider) {
        this.profileService = profileService;
        this.provider = provider;
    }

    @Override
    protected Response handlePath(String resourcePath) {
        Map<String, Object> setting = this.provider.getSettingMap();
        // Defaults are written into the map that getSettingMap returned, not into a copy made
        // here.
        this.fillDefaults(setting);
        String json = this.profileService.buildUser(setting).toString();

        AppLog.debug(TAG, "_____GET USER_____\n" + json);
        return this.buildBytesResponse(200, "OK", "application/json", json.getBytes());
    }

    private void fillDefaults(Map<String, Object> setting) {
        // Height is read as a number of any type. The default put in its place is a Double, 175.0.
        if (setting.get("height") == null || (((Number) setting.get("height")).doubleValue() == 0))
            setting.put("height", 175.0);
        // As with height, a null or zero weight becomes 75.0. A value that is not a Number makes
        // the cast throw ClassCastException.
        if (setting.get("weight") == null || (((Number) setting.get("weight")).doubleValue() == 0))
            setting.put("weight", 75.0);
        // gender and date_of_birth are replaced only when they are null.
        if (setting.get("gender") == null) setting.put("gender", "Male");
        if (setting.get("date_of_birth") == null) setting.put("date_of_birth", "1983-07-21");
        // An empty address map counts as missing, so both null and {} get DEFAULT_ADDRESS.
        if (setting.get("home_address") == null || ((Map) setting.get("home_address")).isEmpty())
            setting.put("home_address", DEFAULT_ADDRESS);
    }
}
