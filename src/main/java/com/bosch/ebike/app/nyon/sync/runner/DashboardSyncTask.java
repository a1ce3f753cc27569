/*
 * Downloads the dashboard as raw JSON through GetService and stores the body text in SyncDataStore
 * wrapped in a DashboardJson. Both entry points go through handleResponse: performSync queues a
 * fetch on the shared scheduler and drops the outcome, while sync runs the request on the caller's
 * thread and maps the outcome to a SyncResult. Each request sends true and the device's current
 * UTC offset in minutes.
 */
package com.bosch.ebike.app.nyon.sync.runner;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.rest.api.GetService;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.records.DashboardJson;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.joda.time.DateTimeZone;

import retrofit2.Response;

public class DashboardSyncTask extends SyncTarget implements SyncTask {
    public static final String TAG = "b";

    private final ScheduledExecutorService scheduler;
    private final GetService restClient;
    private final SyncDataStore settingsStore;

    public DashboardSyncTask(ScheduledExecutorService scheduler, GetService restClient, SyncDataStore settingsStore) {
        this.scheduler = scheduler;
        this.restClient = restClient;
        this.settingsStore = settingsStore;
    }

    public void fetchDashboard() {
        try {
            // Blocking Retrofit call; failures are only logged, so callers get no signal of
            // success.
            handleResponse(restClient.getDashboard(true, getCurrentMinutes()).execute());
        } catch (IOException e) {
            AppLog.error(TAG, "Failed to get dashboard data: " + e.getMessage());
        }
    }

    /**
     * Returns true only for a successful status whose non-null body was read and saved; a failing
     * code, a null body or an IOException while reading each log and return false.
     */
    private boolean handleResponse(Response<ResponseBody> response) {
        if (response.isSuccessful()) {

            try {
                ResponseBody body = response.body();

                if(body != null) {
                    String rawJson = body.string();
                    settingsStore.saveDashboardData(new DashboardJson(rawJson));
                    return true;

                } else {
                    AppLog.error(TAG, "Failed to get dashboard data: empty response body");
                }
            } catch (IOException e) {
                AppLog.error(TAG, "Failed to get dashboard data: " + e.getMessage());
            }
        } else {
            AppLog.error(TAG, "Failed to get dashboard data: response code = " + response.code());
        }

        return false;
    }

    /**
     * Returns the default time zone's offset from UTC at this instant in whole minutes, including
     * daylight saving: UTC+2 gives 7,200,000 ms, which is 120; UTC-5 gives -300.
     */
    private long getCurrentMinutes() {
        org.joda.time.DateTime now = org.joda.time.DateTime.now();

        long millis = DateTimeZone.getDefault().getOffset(now.getMillis());
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    @Override
    public SyncResult sync() {
        try {
            if (handleResponse(restClient.getDashboard(true, getCurrentMinutes()).execute())) {
                return SyncResult.SUCCESS;
            } else {
                return SyncResult.FAILURE;
            }
        } catch (IOException e) {
            AppLog.error(TAG, "Failed to get dashboard data: " + e.getMessage());
            return SyncResult.FAILURE;
        }
    }

    @Override
    public void performSync(SyncType type) {
        // Runs on the scheduler thread so performSync returns at once; the SyncType argument is
        // not checked.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                fetchDashboard();
            }
        });
    }

    @Override
    public void performSyncWith(SyncType type, String serial) {
        // we don't support
    }

    @Override
    public boolean supportsType(SyncType type) {
        // Only SyncType.DASHBOARD is handled; performSyncWith does nothing for any type.
        return SyncType.DASHBOARD.equals(type);
    }
}
