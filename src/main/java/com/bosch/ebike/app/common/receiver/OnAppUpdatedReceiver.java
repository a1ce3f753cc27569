/*
 * On each received broadcast, logs the installed version, then moves a still-usable session out of
 * the legacy app's shared preferences and wipes that app's stored data. Migration has to run
 * first, because the deletion clears the very preferences file the migration reads. Its boolean
 * result also decides whether the deletion is forced.
 */
package com.bosch.ebike.app.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.bosch.ebike.app.common.rest.AccessToken;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives update-related broadcast intents.
 */
public class OnAppUpdatedReceiver extends BroadcastReceiver {
    private static final String logTag = OnAppUpdatedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Pair<Integer, String> appVersionInfo = AppUtils.getAppVersionInfo(context);
        AppLog.info(logTag, "App is updated to version: " + appVersionInfo.first + " ("
                + appVersionInfo.second + ")");

        cleanUpLegacyData(context);
    }

    /**
     * Clean up app data from a possible previous install of the legacy app.
     * Removes all stored data from the legacy app, except that a valid auth-token and mobile-id
     * are migrated.
     */
    private void cleanUpLegacyData(Context context) {
        // Order matters here: a migrated session forces the cleanup, and running the cleanup first
        // would leave nothing to migrate.
        boolean legacySessionMigrated = migrateLegacySession(context);
        deleteLegacyData(context, legacySessionMigrated);
    }

    /**
     * Returns true only after the token and mobile id are stored; every early return leaves the
     * session untouched.
     */
    private boolean migrateLegacySession(Context context) {
        final String MISSING_VALUE = "LEGACY_APP_PREFS_VALUE_MISSING";
        final String ACCESS_TOKEN = "access_token";

        String pref_authProvider = readLegacyPref(context, "auth_provider", MISSING_VALUE);
        String pref_authToken = readLegacyPref(context, "auth_token", MISSING_VALUE);

        // Only the legacy provider value "access_token" carries a token; an absent key yields
        // MISSING_VALUE and fails this check.
        boolean onLegacyTokenSession = pref_authProvider.equals(ACCESS_TOKEN);
        if (!onLegacyTokenSession) {
            AppLog.info(logTag, "No migration of legacy session data; legacy app wasn't using an access-token");
            return false;
        }

        // The legacy value must be exactly "token:mobileId"; for example "abc:m1" gives token
        // "abc" and mobile id "m1", while "abc:m1:x" or a value without a colon is rejected.
        final String[] parts = pref_authToken.split(":");
        if (parts.length != 2) {
            AppLog.warn(logTag, "No migration of legacy session data; faulty access-token and/or mobile-id from legacy app");
            return false;
        }
        String accessToken = parts[0];
        String mobileId = parts[1];

        boolean validSession = !MISSING_VALUE.equals(accessToken);
        if (!validSession) {
            AppLog.info(logTag, "No migration of legacy session data; missing access-token");
            return false;
        }

        // The token is wrapped with state VALIDATED, one of the two states for which
        // HttpClientFactory.getAuthorizationHeader emits a header.
        UserManager.persistAccessToken(context, AccessToken.createValidated(accessToken));
        PreferenceStorage.setLegacyAppMobileId(context, mobileId);

        AppLog.info(logTag, "Session data migrated from legacy app.");
        return true;
    }

    private String readLegacyPref(Context context, String key, String defaultValue) {
        final String LEGACY_APP_PACKAGE_ID = "eBike";
        // Must name the same file that deleteLegacyData clears, or migration and cleanup would act
        // on different preferences.
        final String SHARED_PREFS_FILE = LEGACY_APP_PACKAGE_ID + ".privatePreferences";

        SharedPreferences legacyPrefs = context.getSharedPreferences(
                SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        return legacyPrefs.getString(key, defaultValue);
    }

    private void deleteLegacyData(Context context, boolean forceDelete) {
        final String LEGACY_APP_DB_NAME = "bosch";
        final String SHARED_PREFERENCES_FILE_NAME = "eBike.privatePreferences";

        List<String> dbList = new ArrayList<>(Arrays.asList(context.databaseList()));
        // Cleanup runs when a session was migrated or the legacy database exists; a fresh install
        // of this app has neither and keeps its data.
        boolean isLegacyAppUpgrade = forceDelete || dbList.contains(LEGACY_APP_DB_NAME);
        if (!isLegacyAppUpgrade) {
            AppLog.info(logTag, "Keeping app data; not an upgrade from legacy app.");
            return;
        }

        SharedPreferences legacyPrefs = context.getSharedPreferences(
                SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // apply() writes the cleared preferences asynchronously, while the in-memory copy is empty
        // at once.
        legacyPrefs.edit().clear().apply();
        context.deleteDatabase(LEGACY_APP_DB_NAME);

        // Only "ActivitiesData" is resolved under the internal files directory; the other entries
        // live under the app's external files directory.
        deleteFilesDirEntry(context, "ActivitiesData");
        deleteExternalEntry(context, "MobilityMedia");
        deleteExternalEntry(context, "MapResources");
        deleteExternalEntry(context, "Downloads");
        deleteExternalEntry(context, "GPX");
        deleteExternalEntry(context, "Log");
        deleteExternalEntry(context, "SeedGPS.rxn");

        AppLog.info(logTag, "Stored data from legacy app removed.");
    }

    private void deleteFilesDirEntry(Context context, String filesDirEntryName) {
        File filesDirEntry = new File(context.getFilesDir(), filesDirEntryName);
        deleteRecursively(filesDirEntry);
    }

    private void deleteExternalEntry(Context context, String externalEntryName) {
        File externalEntry = new File(context.getExternalFilesDir(null), externalEntryName);
        deleteRecursively(externalEntry);
    }

    private void deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory; failed or
        // missing deletions are ignored.
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File fileListEntry : fileList) {
                deleteRecursively(fileListEntry);
            }
        }
        file.delete();
    }
}
