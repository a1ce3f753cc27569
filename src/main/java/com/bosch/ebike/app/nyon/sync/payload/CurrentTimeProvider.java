package com.bosch.ebike.app.nyon.sync.payload;

/**
 * Provides the current time in milliseconds for the portal synchronisation.
 */
public class CurrentTimeProvider {

    /**
     * Returns the current time in millis as JSON object.
     *
     * @return current time in millis, as JSON
     */
    public com.google.gson.JsonObject getCurrentTimeJson() {
        com.google.gson.JsonObject currentTimeJson = new com.google.gson.JsonObject();
        // Wall-clock time in milliseconds since the epoch, so it follows changes to the device
        // clock.
        currentTimeJson.addProperty("time", System.currentTimeMillis());
        return currentTimeJson;
    }
}
