package com.bosch.ebike.nyon.internal.user;

import com.google.gson.f;
import com.google.gson.n;

import java.util.Map;

/**
 * Builds the json for user
 */
public class UserJsonBuilder {
    /**
     * Wraps the converted map under a single "user" key.
     */
    public n buildUser(Map<String, Object> userMap) {
        n container = toJson(userMap);
        n user = new n();

        user.a("user", container);

        return user;
    }

    /**
     * Same wrapping as buildUser, but with empty or unset fields removed.
     */
    public n buildUserWithProfile(Map<String, Object> userMap) {
        // Create minimized json object
        n user = findMissingFields(userMap);

        n profile = new n();

        profile.a("user", user);

        return profile;
    }

    /**
     * Removes keys whose values are null, empty, or zero. The casts assume the map types, so a
     * weight stored as an Integer throws ClassCastException.
     */
    public n findMissingFields(Map<String, Object> userMap) {
        n user = toJson(userMap);

        if (userMap.get("home_address") == null || ((Map) userMap.get("home_address")).isEmpty()) {
            user.a("home_address");
        }
        if (userMap.get("work_address") == null || ((Map) userMap.get("work_address")).isEmpty()) {
            user.a("work_address");
        }
        if (userMap.get("phone_number") == null || ((String) userMap.get("phone_number")).isEmpty()) {
            user.a("phone_number");
        }
        if (userMap.get("gender") == null) {
            user.a("gender");
        }
        if (userMap.get("date_of_birth") == null) {
            user.a("date_of_birth");
        }
        // A weight of 0.0 counts as unset and is dropped, like a missing one.
        if (userMap.get("weight") == null || ((Double) userMap.get("weight")) == 0.0) {
            user.a("weight");
        }
        if (userMap.get("height") == null || ((Double) userMap.get("height")) == 0.0) {
            user.a("height");
        }
        if (userMap.get("facebook") == null || ((String) userMap.get("facebook")).isEmpty()) {
            user.a("facebook");
        }
        if (userMap.get("activity_level") == null || ((Integer) userMap.get("activity_level")) == 0) {
            user.a("activity_level");
        }
        if (userMap.get("picture") == null || ((String) userMap.get("picture")).isEmpty()) {
            user.a("picture");
        }

        return user;
    }

    private n toJson(Map<String, Object> map) {
        // Converts the map to a Gson tree and takes it as an object, so the map must serialize to
        // a JSON object.
        return new f().a(map).l();
    }
}
