/*
 * Turns a user attribute map into Gson JSON placed under a "user" key. toJson serializes the whole
 * map with a new Gson instance. buildUser wraps that tree unchanged, while buildUserWithProfile
 * wraps the result of findMissingFields, which strips optional keys whose values are null, empty
 * or zero.
 */
package com.bosch.ebike.nyon.internal.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Builds the json for user
 */
public class UserJsonBuilder {
    public JsonObject buildUser(Map<String, Object> userMap) {
        JsonObject container = toJson(userMap);
        JsonObject user = new JsonObject();

        user.add("user", container);

        return user;
    }

    /**
     * The output has the same "user" wrapper as buildUser; the only difference is that blank
     * optional fields are removed first.
     */
    public JsonObject buildUserWithProfile(Map<String, Object> userMap) {
        // Create minimized json object
        JsonObject user = findMissingFields(userMap);

        JsonObject profile = new JsonObject();

        profile.add("user", user);

        return profile;
    }

    public JsonObject findMissingFields(Map<String, Object> userMap) {
        // Everything is serialized first and then pruned, so keys not checked below pass through
        // unchanged.
        JsonObject user = toJson(userMap);

        // The casts fix the expected types: addresses must be Maps, phone_number, facebook and
        // picture Strings, weight and height Doubles, and activity_level an Integer, or a
        // ClassCastException is thrown.
        if (userMap.get("home_address") == null || ((Map) userMap.get("home_address")).isEmpty()) {
            user.remove("home_address");
        }
        if (userMap.get("work_address") == null || ((Map) userMap.get("work_address")).isEmpty()) {
            user.remove("work_address");
        }
        if (userMap.get("phone_number") == null || ((String) userMap.get("phone_number")).isEmpty()) {
            user.remove("phone_number");
        }
        // gender and date_of_birth are removed only when null; any other value, even an empty one,
        // is kept.
        if (userMap.get("gender") == null) {
            user.remove("gender");
        }
        if (userMap.get("date_of_birth") == null) {
            user.remove("date_of_birth");
        }
        // For example, weight 0.0 with height 180.0 removes weight and keeps height.
        if (userMap.get("weight") == null || ((Double) userMap.get("weight")) == 0.0) {
            user.remove("weight");
        }
        if (userMap.get("height") == null || ((Double) userMap.get("height")) == 0.0) {
            user.remove("height");
        }
        if (userMap.get("facebook") == null || ((String) userMap.get("facebook")).isEmpty()) {
            user.remove("facebook");
        }
        if (userMap.get("activity_level") == null || ((Integer) userMap.get("activity_level")) == 0) {
            user.remove("activity_level");
        }
        if (userMap.get("picture") == null || ((String) userMap.get("picture")).isEmpty()) {
            user.remove("picture");
        }

        return user;
    }

    private JsonObject toJson(Map<String, Object> map) {
        return new Gson().toJsonTree(map).getAsJsonObject();
    }
}
