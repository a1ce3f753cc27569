package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.records.DashboardJson;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.YearMonth;

/**
 * Builds the stored dashboard data payload with the cumulative distances of the last 30 days.
 */
public class DistancesSyncTask extends SyncTask<com.google.gson.JsonObject> {

    private final SyncDataStore source;

    public DistancesSyncTask(SyncDataStore source) {
        this.source = source;
    }

    /**
     * Builds the last 30 days cumulative distances from the persisted data in the dashboard payload.
     *
     * @return the JSON object representing cumulative distances, or {@code null} if no dashboard data is stored
     */
    public com.google.gson.JsonObject buildDistancesJson() {

        DashboardJson dashboardData = source.getDashboardData();
        // We need both the last full sync timestamp and the last_30_days_distances from the payload
        if (dashboardData != null && dashboardData.getRawJson() != null) {

            // Parses the stored raw JSON and expects an object at the top level.
            com.google.gson.JsonObject payload = new com.google.gson.JsonParser().parse(dashboardData.getRawJson()).getAsJsonObject();

            addLast30DaysDistances(payload);

            return payload;
        }
        return null;
    }

    /**
     * Updates the cumulative distances of the payload.
     * <p/>
     * An empty array gets a single 0 entry, and a 0 entry is appended for each day since the last full sync.
     * <p/>
     * An array longer than 30 items is truncated to its last 30 values.
     * <p/>
     * Finally, the "last_month" entry is set.
     */
    private void addLast30DaysDistances(com.google.gson.JsonObject payload) {

        // Assumes the payload holds a "last_30_days_distances" array; the array is changed in
        // place.
        com.google.gson.JsonArray distances = payload.get("last_30_days_distances").getAsJsonArray();

        // An empty array gets a single 0 so that later steps always have at least one value.
        if (distances.size() == 0) {
            distances.add(0.0);
        }

        String lastSyncUnixTime = payload.get("last_fullsync").getAsString();


        // "last_fullsync" is read as a string and parsed as a long; a non-numeric value throws
        // NumberFormatException.
        org.joda.time.DateTime lastSync = new org.joda.time.DateTime(Long.valueOf(lastSyncUnixTime));


        // A last sync at time 0 counts as never synced, so no days are filled in.
        if (!lastSync.isEqual(0L)) {
            org.joda.time.DateTime today = org.joda.time.DateTime.now();
            // Whole days between the last sync and today; each adds a 0 distance. For example, a
            // sync 3 days ago appends three zeros.
            int days = org.joda.time.Days.daysBetween(lastSync.withTimeAtStartOfDay(),
                today.withTimeAtStartOfDay()).getDays();
            for (int i = 0; i < days; i++) {
                distances.add(0.0);
            }
        }

        int length = distances.size();
        // Keeps only the newest 30 values, with the oldest first. For example, 33 entries keep
        // indexes 3 to 32.
        if (length > 30) {
            List<Double> output = new ArrayList<>();
            int index = length - 1;
            for (int i = 0; i < 30; i++) {
                // Inserting at the front while walking backwards keeps the original order.
                output.add(0, distances.get(index).getAsDouble());
                index--;
            }
            com.google.gson.JsonArray outputJson = new com.google.gson.Gson().toJsonTree(output).getAsJsonArray();
            payload.add("last_30_days_distances", outputJson);
        }


        // The month one step before the current one, stored as its string form.
        String lastMonth = YearMonth.now().minusMonths(1).toString();
        payload.addProperty("last_month", lastMonth);

    }

}
