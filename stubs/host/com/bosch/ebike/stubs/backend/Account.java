// Stands in for one user's records on the backend server (profile, activities, devices, routes).
package com.bosch.ebike.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory state of one registered user. Only {@link BackendServer} changes it; the public
 * methods give tests copies to inspect.
 */
public final class Account {

    /** A ride or a trip: its header (TripHeaderDTO names) and details (RideDetailsDTO names). */
    static final class Activity {
        final long id;
        final String key;
        final JsonObject header = new JsonObject();
        final JsonObject details = new JsonObject();
        long lastModified;

        Activity(long id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    final String userId;
    final String email;
    String password;
    final JsonObject profile = new JsonObject();

    final Map<Long, Activity> rides = new LinkedHashMap<>();
    final Map<Long, Activity> trips = new LinkedHashMap<>();
    final Map<Long, Long> deletedRides = new HashMap<>();
    final Map<Long, Long> deletedTrips = new HashMap<>();
    final List<JsonObject> activityUploads = new ArrayList<>();
    final List<byte[]> gpbUploads = new ArrayList<>();
    final Map<String, JsonObject> syncStates = new LinkedHashMap<>();
    final Map<String, String> syncedUntil = new HashMap<>();

    final Map<Long, JsonObject> routes = new LinkedHashMap<>();
    final Map<Long, JsonObject> destinations = new LinkedHashMap<>();

    final Map<String, JsonObject> bui27x = new LinkedHashMap<>();
    final Map<String, JsonObject> bui3xx = new LinkedHashMap<>();
    final Map<String, JsonObject> driveUnits = new LinkedHashMap<>();
    final Map<String, JsonObject> batteries = new LinkedHashMap<>();
    /** Drive unit serial to the serials of the displays / batteries last reported with it. */
    final Map<String, Set<String>> buiLinks = new HashMap<>();
    final Map<String, Set<String>> batteryLinks = new HashMap<>();
    final Map<String, JsonObject> consumption = new LinkedHashMap<>();
    final Map<String, String> serviceKeys = new HashMap<>();
    final Set<String> lockedServices = new HashSet<>();

    final Map<String, JsonObject> subscribers = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> purchaseRequests = new ArrayList<>();

    Account(String userId, String email, String password) {
        this.userId = userId;
        this.email = email;
        this.password = password;
    }

    public String userId() {
        return userId;
    }

    public String email() {
        return email;
    }

    public String password() {
        return password;
    }

    public JsonObject profile() {
        return profile.deepCopy();
    }

    /** Ride headers as the headers endpoint sends them. */
    public List<JsonObject> rides() {
        return headers(rides.values());
    }

    public List<JsonObject> trips() {
        return headers(trips.values());
    }

    /** The bodies of POST app/activities, each with the query values added under "query". */
    public List<JsonObject> activityUploads() {
        return copies(activityUploads);
    }

    public List<byte[]> gpbUploads() {
        return new ArrayList<>(gpbUploads);
    }

    public List<JsonObject> routes() {
        return copies(routes.values());
    }

    public List<JsonObject> driveUnits() {
        return copies(driveUnits.values());
    }

    public List<JsonObject> buis() {
        List<JsonObject> all = copies(bui27x.values());
        all.addAll(copies(bui3xx.values()));
        return all;
    }

    public List<JsonObject> batteries() {
        return copies(batteries.values());
    }

    /** Push subscriptions (PushRegistrationRequest bodies plus the mobile_id of the sender). */
    public List<JsonObject> subscribers() {
        return copies(subscribers.values());
    }

    public List<JsonObject> events() {
        return copies(events);
    }

    /** Purchase registrations the app sent; every one was refused. */
    public List<JsonObject> purchaseRequests() {
        return copies(purchaseRequests);
    }

    public boolean isServiceLocked(String encodedSerial) {
        return lockedServices.contains(encodedSerial);
    }

    private static List<JsonObject> headers(Collection<Activity> activities) {
        List<JsonObject> list = new ArrayList<>();
        for (Activity activity : activities) {
            list.add(activity.header.deepCopy());
        }
        return list;
    }

    static List<JsonObject> copies(Collection<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : items) {
            list.add(item.deepCopy());
        }
        return list;
    }

    static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item.deepCopy());
        }
        return array;
    }
}
