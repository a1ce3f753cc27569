/*
 * Static accessors that read and write app settings in SharedPreferences, each call looking up its
 * file through the given Context. Most values live in the "bsa_preferences" file. The REST URLs
 * use a separate "api_preferences" file and the app language a "language_preferences" file, so
 * clearAll leaves them untouched. Setters use apply, which updates memory at once and writes to
 * disk in the background, while the clear methods use commit, which writes synchronously. Getters
 * return a fixed default for keys never stored, most often null for strings.
 */
package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceStorage {

    /**
     * Log tag for the verbose calls below; AppLog discards verbose entries while its threshold
     * stays at INFO.
     */
    private static final String TAG = "s";

    /**
     * These literals are the stored key names; renaming a literal leaves any value saved under the
     * old name unreachable.
     */
    private static final String KEY_CRASH_REPORT_ALLOWED = "crash_report_allowed";
    private static final String KEY_CONNECT_BLOCKED = "connect_is_blocked";
    private static final String KEY_LOGIN_LEGACY_APP_MOBILE_ID = "legacy_app_mobile_id";
    /**
     * The constant carries a _2 suffix, but the stored key is "trip_last_sync_time", which the
     * ...2 methods read and write.
     */
    private static final String KEY_TRIP_LAST_SYNC_TIME_2 = "trip_last_sync_time";
    private static final String KEY_TRIP_MAX_LAST_MODIFIED = "trip_max_last_modified";
    private static final String KEY_NEW_RIDES_FETCHED = "new_rides_fetch";
    private static final String KEY_RIDE_MAX_LAST_MODIFIED = "ride_max_last_modified";

    private static final String KEY_DESTINATIONS_LAST_SYNC_TIME = "destination_items_last_sync_time";
    private static final String KEY_ROUTES_LAST_SYNC_TIME = "route_items_last_sync_time";

    private static final String KEY_LANGUAGE = "current_app_language";

    private static final String KEY_API_REST_URL = "rest_url";
    private static final String KEY_API_DEFAULT_REST_URL = "default_rest_url";
    private static final String KEY_API_CURRENTLY_SELECTED_DEVICE_ID = "currently_selected_device_id";
    private static final String KEY_API_SYNC_TIME_FOR_BUI = "sync_time_for_bui";
    /**
     * Used as a file name passed to getSharedPreferences, not as a key inside bsa_preferences.
     */
    private static final String KEY_API_PREFERENCES = "api_preferences";
    /**
     * The literal mixes a hyphen with underscores and must stay exactly as stored.
     */
    private static final String KEY_API_ALLOWED_TO_USE_MOBILE_DATA = "allowed_to_use-mobile_data";
    private static final String KEY_API_AUTHORIZED_ENTRY = "authorized_entry";
    private static final String KEY_API_DEFAULT_AUTHORIZED_ENTRY = "default_authorized_entry";
    private static final String KEY_API_PUSH_REGISTRATION = "push_registration_successful";
    private static final String KEY_API_ENCRYPTED_ACCESS_TOKEN = "encrypted_access_token";
    private static final String KEY_API_ACCESS_TOKEN = "access_token";
    private static final String KEY_NAVIGATION_UNSUPPORTED_NOT_SHOW_AGAIN = "navigation_unsupported_not_show_again";
    /**
     * Also a file name, used only by the language methods.
     */
    private static final String KEY_LANGUAGE_PREFERENCES = "language_preferences";
    private static final String KEY_LOCK_SERVICE_ABOUT_SHOWN = "is_lock_service_about_instructions_shown";
    private static final String KEY_DOWNLOADING_PACKAGES = "downloadingPackages";
    private static final String KEY_OUTDATED_VERSION = "outdated_version";

    /**
     * Android caches the SharedPreferences object per file name within a process, so calling this
     * on every access returns the same instance.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("bsa_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Deletes all values of the app preferences!!!
     *
     * @param context The {@link Context} to be used
     */
    public static void clearAll(Context context) {
        // Empties only bsa_preferences and blocks until the write finishes; values in
        // api_preferences and language_preferences survive.
        getPrefs(context).edit().clear().commit();
    }

    /**
     * Deletes all preference values storing local sync times
     *
     * @param context The {@link Context} to be used
     */
    public static void clearSyncTimes(Context context) {
        // Each removal is a separate synchronous commit, so this makes eight disk writes, and an
        // interruption partway leaves only some keys removed.
        getPrefs(context).edit().remove(KEY_DESTINATIONS_LAST_SYNC_TIME).commit();
        getPrefs(context).edit().remove(KEY_ROUTES_LAST_SYNC_TIME).commit();
        getPrefs(context).edit().remove(KEY_TRIP_LAST_SYNC_TIME_2).commit();
        getPrefs(context).edit().remove(KEY_RIDE_MAX_LAST_MODIFIED).commit();
        getPrefs(context).edit().remove(KEY_TRIP_MAX_LAST_MODIFIED).commit();
        getPrefs(context).edit().remove(KEY_NEW_RIDES_FETCHED).commit();

        // The connect-blocked flag and the legacy mobile id are reset together with the sync keys,
        // so they read back as false and null.
        getPrefs(context).edit().remove(KEY_CONNECT_BLOCKED).commit();
        getPrefs(context).edit().remove(KEY_LOGIN_LEGACY_APP_MOBILE_ID).commit();
    }

    /**
     * @param context The context to be used for the {@link android.content.SharedPreferences}.
     */
    static void clearAccessTokens(Context context) {

        // Both tokens are removed in one edit and one commit, so they are cleared together.
        getPrefs(context).edit().remove(KEY_API_ACCESS_TOKEN).remove(KEY_API_ENCRYPTED_ACCESS_TOKEN).commit();
    }

    public static boolean isPushRegistered(Context context) {
        return getPrefs(context).getBoolean(KEY_API_PUSH_REGISTRATION, false);
    }

    public static void setPushRegistered(Context context, boolean isRegistered) {
        getPrefs(context).edit().putBoolean(KEY_API_PUSH_REGISTRATION, isRegistered).apply();
    }

    public static void setRideMaxLastModified(Context context, long maxLastModified) {
        getPrefs(context).edit().putLong(KEY_RIDE_MAX_LAST_MODIFIED, maxLastModified).apply();
    }

    public static long getRideMaxLastModified(Context context) {
        // Returns 0 when nothing was stored, as after clearSyncTimes or clearAll.
        return getPrefs(context).getLong(KEY_RIDE_MAX_LAST_MODIFIED, 0);
    }

    public static void setNewRidesFetch(Context context, boolean newRidesFetchedProperty) {
        getPrefs(context).edit().putBoolean(KEY_NEW_RIDES_FETCHED, newRidesFetchedProperty).apply();
    }

    public static boolean isNewRidesFetch(Context context) {
        // Defaults to true when absent, including right after clearSyncTimes removes it.
        return getPrefs(context).getBoolean(KEY_NEW_RIDES_FETCHED, true);
    }

    public static void setTripMaxLastModified(Context context, long maxLastModified) {
        getPrefs(context).edit().putLong(KEY_TRIP_MAX_LAST_MODIFIED, maxLastModified).apply();
    }

    public static long getTripMaxLastModified(Context context) {
        return getPrefs(context).getLong(KEY_TRIP_MAX_LAST_MODIFIED, 0);
    }

    public static void setTripLastSyncTime2(Context context, long timeInMillis) {
        AppLog.verbose(TAG, "setTripLastSyncTime()");
        getPrefs(context).edit().putLong(KEY_TRIP_LAST_SYNC_TIME_2, timeInMillis).apply();
    }

    public static long getTripLastSyncTime2(Context context) {
        AppLog.verbose(TAG, "getTripLastSyncTime()");
        // Returns 0 when no trip sync time was stored.
        return getPrefs(context).getLong(KEY_TRIP_LAST_SYNC_TIME_2, 0);
    }

    public static void setDestinationItemsLastSyncTime(Context context, long timeInMillis) {
        getPrefs(context).edit().putLong(KEY_DESTINATIONS_LAST_SYNC_TIME, timeInMillis).apply();
    }

    public static long getDestinationItemsLastSyncTime(Context context) {
        return getPrefs(context).getLong(KEY_DESTINATIONS_LAST_SYNC_TIME, 0);
    }

    public static void setRouteItemsLastSyncTime(Context context, long timeInMillis) {
        getPrefs(context).edit().putLong(KEY_ROUTES_LAST_SYNC_TIME, timeInMillis).apply();
    }

    public static long getRouteItemsLastSyncTime(Context context) {
        return getPrefs(context).getLong(KEY_ROUTES_LAST_SYNC_TIME, 0);
    }

    public static void setLegacyAppMobileId(Context context, String mobileId) {
        getPrefs(context).edit().putString(KEY_LOGIN_LEGACY_APP_MOBILE_ID, mobileId).apply();
    }

    public static String getLegacyAppMobileId(Context context) {
        // Returns null until setLegacyAppMobileId stores a value, and again after clearSyncTimes.
        return getPrefs(context).getString(KEY_LOGIN_LEGACY_APP_MOBILE_ID, null);
    }

    public static String getRestUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_API_PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to the stored default URL, and to null when neither key exists; the default
        // is looked up on every call, even when rest_url is present.
        return sharedPreferences.getString(KEY_API_REST_URL, getDefaultRestUrl(context));
    }

    static String getDefaultRestUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_API_PREFERENCES, Context.MODE_PRIVATE);
        // Reads the same api_preferences file as getRestUrl, not bsa_preferences.
        return sharedPreferences.getString(KEY_API_DEFAULT_REST_URL, null);
    }

    public static void setDefaultRestUrl(Context context, String restUrl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_API_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KEY_API_DEFAULT_REST_URL, restUrl).apply();
    }

    public static String getAuthorizedEntry(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        // Same two-step fallback as getRestUrl but within bsa_preferences: authorized_entry, then
        // default_authorized_entry, then null.
        return sharedPreferences.getString(KEY_API_AUTHORIZED_ENTRY, getDefaultAuthorizedEntry(context));
    }

    static String getDefaultAuthorizedEntry(Context context) {
        return getPrefs(context).getString(KEY_API_DEFAULT_AUTHORIZED_ENTRY, null);
    }

    public static void setDefaultAuthorizedEntry(Context context, String value) {
        getPrefs(context).edit().putString(KEY_API_DEFAULT_AUTHORIZED_ENTRY, value).apply();
    }

    static String getAccessToken(Context context) {
        // Both token getters return null when nothing is stored, including after
        // clearAccessTokens.
        return getPrefs(context).getString(KEY_API_ACCESS_TOKEN, null);
    }

    static String getEncryptedAccessToken(Context context) {
        return getPrefs(context).getString(KEY_API_ENCRYPTED_ACCESS_TOKEN, null);
    }

    static void setEncryptedAccessToken(Context context, String accessToken) {
        // Written with apply, so a getEncryptedAccessToken call in the same process sees the new
        // value at once.
        getPrefs(context).edit().putString(KEY_API_ENCRYPTED_ACCESS_TOKEN, accessToken).apply();
    }

    public static String getSelectedDeviceId(Context context) {
        // Returns null until a device id has been stored.
        return getPrefs(context).getString(KEY_API_CURRENTLY_SELECTED_DEVICE_ID, null);
    }

    public static void setSelectedDeviceId(Context context, String deviceId) {
        getPrefs(context).edit().putString(KEY_API_CURRENTLY_SELECTED_DEVICE_ID, deviceId).apply();
    }

    public static long getSyncTimeForBui(Context context) {
        // Returns 0 when no value is stored.
        return getPrefs(context).getLong(KEY_API_SYNC_TIME_FOR_BUI, 0);
    }

    public static void setSyncTimeForBui(Context context, long syncTime) {
        getPrefs(context).edit().putLong(KEY_API_SYNC_TIME_FOR_BUI, syncTime).apply();
    }

    public static boolean isMobileDataAllowed(Context context) {
        // Defaults to true when the key is absent.
        return getPrefs(context).getBoolean(KEY_API_ALLOWED_TO_USE_MOBILE_DATA, true);
    }

    public static void setMobileDataAllowed(Context context, boolean isAllowed) {
        getPrefs(context).edit().putBoolean(KEY_API_ALLOWED_TO_USE_MOBILE_DATA, isAllowed).apply();
    }

    public static void setConnectBlocked(Context context, boolean connectBlocked) {
        getPrefs(context).edit().putBoolean(KEY_CONNECT_BLOCKED, connectBlocked).apply();
    }

    public static boolean isConnectBlocked(Context context) {
        // Returns false when absent, including after clearSyncTimes.
        return getPrefs(context).getBoolean(KEY_CONNECT_BLOCKED, false);
    }

    public static void setCrashReportAllowed(Context context, boolean isCrashReportAllowed) {
        getPrefs(context).edit().putBoolean(KEY_CRASH_REPORT_ALLOWED, isCrashReportAllowed).apply();
    }

    public static boolean isCrashReportAllowed(Context context) {
        // Defaults to true when the key is absent.
        return getPrefs(context).getBoolean(KEY_CRASH_REPORT_ALLOWED, true);
    }

    /**
     * Caller-chosen keys share the bsa_preferences namespace with the constants above, so a key
     * equal to one of those literals overwrites that setting.
     */
    public static void putStringSet(Context context, String key, Set<String> data) {
        getPrefs(context).edit().putStringSet(key, data).apply();
    }

    public static Set<String> getStringSet(Context context, String key) {
        // Returns null when the key is absent; the returned set must not be modified, so copy it
        // before changing it and store the copy with putStringSet.
        return getPrefs(context).getStringSet(key, null);
    }

    public static void removeKey(Context context, String key) {
        // Removes asynchronously via apply; removing an absent key has no effect.
        getPrefs(context).edit().remove(key).apply();
    }

    public static void setDownloadingPackages(Context context, Set<String> downloadingPackages) {
        getPrefs(context).edit().putStringSet(KEY_DOWNLOADING_PACKAGES, downloadingPackages).apply();
    }

    public static Set<String> getDownloadingPackages(Context context) {
        // Returns null when nothing was recorded, or after clearDownloadingPackages.
        return getPrefs(context).getStringSet(KEY_DOWNLOADING_PACKAGES, null);
    }

    public static void clearDownloadingPackages(Context context) {
        getPrefs(context).edit().remove(KEY_DOWNLOADING_PACKAGES).apply();
    }

    public static void setCurrentAppLanguage(Context context, String language) {
        // Kept in its own file, so clearAll does not reset the language.
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_LANGUAGE_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static String getCurrentAppLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_LANGUAGE_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no language was stored.
        return sharedPreferences.getString(KEY_LANGUAGE, "");
    }

    public static void setNavigationUnsupportedNotShowAgain(Context context,
                                                            boolean notShowAgain) {
        getPrefs(context).edit().putBoolean(KEY_NAVIGATION_UNSUPPORTED_NOT_SHOW_AGAIN, notShowAgain).apply();
    }

    public static boolean isNavigationUnsupportedNotShowAgain(Context context) {
        // Returns false when the key is absent.
        return getPrefs(context).getBoolean(KEY_NAVIGATION_UNSUPPORTED_NOT_SHOW_AGAIN, false);
    }


    /**
     * @param context The context to be used for the {@link android.content.SharedPreferences}.
     */
    public static boolean isLockServiceInstructionsShown(Context context) {
        // A null context yields false instead of a NullPointerException from getPrefs.
        if (context != null) {
            return getPrefs(context).getBoolean(KEY_LOCK_SERVICE_ABOUT_SHOWN, false);
        }
        return false;
    }

    /**
     * @param context The context to be used for the {@link android.content.SharedPreferences}.
     */
    public static void setLockServiceInstructionsShown(Context context, boolean isShown) {
        // With a null context the flag is silently not stored.
        if (context != null) {
            getPrefs(context).edit().putBoolean(KEY_LOCK_SERVICE_ABOUT_SHOWN, isShown).apply();
        }
    }


    public static void setOutdatedVersion(Context context, String value) {
        getPrefs(context).edit().putString(KEY_OUTDATED_VERSION, value).apply();
    }

    public static String getOutdatedVersion(Context context) {
        // Returns an empty string, not null, when absent.
        return getPrefs(context).getString(KEY_OUTDATED_VERSION, "");
    }


}
