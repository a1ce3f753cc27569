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
    public com.google.gson.n getCurrentTimeJson() {
        com.google.gson.n currentTimeJson = new com.google.gson.n();
        // Wall-clock time in milliseconds since the epoch, so it follows changes to the device
        // clock.
        currentTimeJson.a("time", System.currentTimeMillis());
        return currentTimeJson;
    }
}
