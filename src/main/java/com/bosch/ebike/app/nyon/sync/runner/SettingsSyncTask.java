/*
 * Fetches the user's settings from the REST main service and mirrors them into SyncDataStore: user
 * settings are saved, bike and BUI entries whose serials are missing from the response are
 * removed, and the current lists are saved. On success a SettingsResponseEvent with the payload is
 * posted on the EventBus; each failure instead posts a SyncRequestFailedEvent with an ErrorCode.
 * performSync runs this on the scheduler and ignores the result, while sync runs it on the
 * caller's thread and reports SUCCESS or FAILURE.
 */
package com.bosch.ebike.app.nyon.sync.runner;

import android.content.Context;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.SettingsResponse;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.events.SettingsResponseEvent;
import com.bosch.ebike.app.nyon.sync.events.SyncRequestFailedEvent;
import com.bosch.ebike.app.nyon.sync.records.BikeSettings;
import com.bosch.ebike.app.nyon.sync.records.BuiSettings;
import com.bosch.ebike.app.nyon.sync.records.SyncPayload;
import com.google.common.collect.Lists;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import retrofit2.Response;

public class SettingsSyncTask extends SyncTarget implements SyncTask {
    private static final String TAG = "e";

    private final Context context;
    private final EventBus eventBus;
    private final RestClient restClient;
    private final SyncDataStore settingsStore;
    private final ScheduledExecutorService scheduler;

    public SettingsSyncTask(Context context,
                            EventBus eventBus,
                            RestClient restClient,
                            SyncDataStore settingsStore,
                            ScheduledExecutorService scheduler) {
        this.context = context;
        this.eventBus = eventBus;
        this.restClient = restClient;
        this.settingsStore = settingsStore;
        this.scheduler = scheduler;
    }

    @Override
    public void performSync(final SyncType type) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Only SETTINGS triggers a fetch; any other type is accepted and does nothing.
                switch (type) {
                    case SETTINGS:
                        fetchSettings();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public SyncResult sync() {
        // Blocking; null covers both a network exception and an unsuccessful or empty response,
        // and in each case an error event has already been posted.
        if (fetchSettings() != null) {
            return SyncResult.SUCCESS;
        } else {
            return SyncResult.FAILURE;
        }
    }

    @Override
    public void performSyncWith(SyncType type, String serial) {
        // we don't support
    }

    @Override
    public boolean supportsType(SyncType type) {
        return SyncType.SETTINGS.equals(type);
    }

    public void saveSetting(BuiSettings buiSettings) {
        // Wraps the single record in a one-element list to reuse the list-based store method; no
        // stale-entry removal happens here.
        settingsStore.saveBuiSettings(Lists.newArrayList(new BuiSettings[]{buiSettings}));
    }

    private SyncPayload fetchSettings() {
        SyncPayload response = null;

        try {
            Response<SettingsResponse> restResponse = restClient.getMainService().getSettings(true).execute();
            response = handleSettingsResponse(restResponse);
        } catch (IOException e) {
            AppLog.warn(TAG, "executeSettingsBui27xRequest failed: " + e.getMessage());
            // An IOException means no HTTP response arrived, so the error code is derived from the
            // exception and null is returned.
            postError(ErrorCode.fromException(e, context));
        }

        return response;
    }

    /**
     * Returns the payload only for a successful status with a non-null body; a successful status
     * with a null body falls through to the error path and is reported with its response code.
     */
    private SyncPayload handleSettingsResponse(Response<SettingsResponse> restResponse) {
        if (restResponse.isSuccessful()) {
            SettingsResponse response = restResponse.body();
            if (response != null) {
                // keep the settings
                SyncPayload settings = SyncPayload.fromResponse(response.getSettings());

                settingsStore.saveUserSettings(settings.getSettings());

                List<BikeSettings> bikeSettings = settings.getBikeSettings();
                // Stale entries are removed before the current list is saved; removal looks only
                // at serials, so entries still listed are left for saveBikeSettings.
                removeStaleDevices(bikeSettings);
                settingsStore.saveBikeSettings(bikeSettings);

                List<BuiSettings> buiSettings = settings.getBuiSettings();
                removeStaleSubscriptions(buiSettings);
                settingsStore.saveBuiSettings(buiSettings);

                // Posted only after all three saves, so subscribers hear of the response once
                // storage has been updated.
                eventBus.post(new SettingsResponseEvent(settings));

                return settings;
            }
        }

        AppLog.warn(TAG, "executeSettingsBui27xRequest not successful");
        postError(ErrorCode.fromResponse(restResponse.code(), restResponse.errorBody()));

        return null;
    }

    private void postError(ErrorCode errorCode) {
        eventBus.post(new SyncRequestFailedEvent(errorCode));
    }

    /**
     * Compares by serial: if the server returns A and B and the store holds A and C, only C is
     * removed; an empty server list removes every stored bike.
     */
    private void removeStaleDevices(List<BikeSettings> currentSettings) {
        List<String> serialNumbers = new ArrayList<>();

        for (BikeSettings next : currentSettings) {
            serialNumbers.add(next.getBikeSerial());
        }

        List<BikeSettings> bikeSettings = settingsStore.getAllBikeSettings();
        for (BikeSettings next : bikeSettings) {
            String bikeSerial = next.getBikeSerial();
            if (!serialNumbers.contains(bikeSerial)) {
                settingsStore.removeBikeSettings(bikeSerial);
            }
        }
    }

    /**
     * Same serial-based pruning as removeStaleDevices, applied to stored BUI entries.
     */
    private void removeStaleSubscriptions(List<BuiSettings> currentSettings) {
        List<String> serialNumbers = new ArrayList<>();

        for (BuiSettings next : currentSettings) {
            serialNumbers.add(next.getBuiSerial());
        }

        List<BuiSettings> buiSettings = settingsStore.getAllBuiSettings();
        for (BuiSettings next : buiSettings) {
            String buiSerial = next.getBuiSerial();
            if (!serialNumbers.contains(buiSerial)) {
                settingsStore.removeBuiSettings(buiSerial);
            }
        }
    }
}
