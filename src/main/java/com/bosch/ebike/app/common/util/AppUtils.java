package com.bosch.ebike.app.common.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ServiceFlags;
import com.bosch.ebike.app.common.persistence.Persister;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared across the app: connectivity, Bluetooth, permissions, app and OS
 * versions, the unit system and the map package folder.
 */
public final class AppUtils {

    /**
     * Log tag for errors reported by these helpers.
     */
    private static final String TAG = "AppUtils";

    /**
     * Countries whose default unit system is not metric.
     */
    private static final List<String> NON_METRIC_COUNTRIES = Arrays.asList("US", "LR", "MM");

    private AppUtils() {
    }

    /**
     * Crashes the app with the given cause. The exception is thrown on the main thread, so it is
     * not swallowed by an executor's future.
     */
    public static void crashApp(final Throwable cause) {
        // The cause is logged first, so it is recorded before the process dies.
        AppLog.error(TAG, "Crashing app", cause);
        // Returns at once; the crash happens later, when the main loop runs the posted task.
        // Wrapping in RuntimeException lets a checked Throwable be thrown from run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException(cause);
            }
        });
    }

    /**
     * Throws when not called on the main thread.
     */
    public static void assertMainThread() {
        // A thread without a looper has a null myLooper and also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    /**
     * The user's unit system; metric unless the stored user profile says "imperial" (also metric
     * while no user is stored or the services are not initialized yet).
     */
    public static boolean isMetricUnits() {
        Persister persister = AppServices.getInstance().getDatabaseHelper();
        return persister == null || !"imperial".equalsIgnoreCase(persister.getUnitSystem());
    }

    /**
     * Whether the region of the default locale uses the metric system; used as the default unit
     * system of a new user.
     */
    public static boolean isRegionSupported() {
        // Locale.US keeps case mapping independent of the user's language; an empty country is not
        // in the list, so it counts as metric.
        return !NON_METRIC_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
    }

    /**
     * False when there is no connectivity service or no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Offline when the app is forced offline or there is no network connection.
     */
    public static boolean isOffline(Context context) {
        return ServiceFlags.forceOffline || !isNetworkConnected(context);
    }

    /**
     * Whether the active network is a Wi-Fi network (false when there is none).
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Formats a byte count with one decimal in the largest fitting unit; units holds the unit
     * labels from bytes upwards, each 1024 times the one before.
     */
    public static String formatFileSize(long bytes, String[] units) {
        // Example: 1536 with {"B", "KB", "MB"} gives "1.5 KB", and 500 gives "500 B". Bytes are
        // shown without decimals. The decimal separator follows the default locale.
        double size = bytes;
        int unit = 0;
        // The last unit caps the loop, so units must hold at least one label, and larger sizes
        // stay in the last unit.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
    }

    /** Minimum length of a password. */
    private static final int PASSWORD_MIN_LENGTH = 8;

    /** Whether the text holds at least two characters that are not white space. */
    public static boolean hasAtLeastTwoChars(String text) {
        // trim removes only leading and trailing white space; inner spaces still count toward the
        // length.
        return text != null && text.trim().length() >= 2;
    }

    /** Whether the password is at least {@link #PASSWORD_MIN_LENGTH} characters long. */
    public static boolean hasMinLengthMatching(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    /** Whether a new password follows the password rule ({@link #isValidPassword}). */
    public static boolean isMatchingPattern(SecureString password) {
        return isValidPassword(password);
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = context != null
                ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        // Falls back to the default adapter when there is no context or no Bluetooth service.
        return bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The time since a sync as relative text, e.g. "5 minutes ago".
     */
    public static String getRelativeSyncTime(Context context, long timestamp) {
        // Minute resolution; a timestamp in the future reads as "in ..." rather than "... ago".
        return android.text.format.DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The time since a sync as relative text followed by the clock time, e.g. "5 minutes ago, 14:32".
     */
    public static String getSyncTimeAgoWithClock(Context context, long timestamp) {
        return getRelativeSyncTime(context, timestamp) + ", "
                + android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date(timestamp));
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Uses the default adapter; a null address or a phone without Bluetooth gives null.
     */
    private static BluetoothDevice findBondedDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                // MAC addresses are compared ignoring case.
                if (address.equalsIgnoreCase(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Whether the device with the given MAC address is bonded to this phone.
     */
    public static boolean isDeviceBonded(String address) {
        return findBondedDevice(address) != null;
    }

    /**
     * Removes the bond to the device with the given MAC address (BluetoothDevice.removeBond is
     * hidden API, so it is called by reflection).
     *
     * @return true when the bond removal was started
     */
    public static boolean unpairDevice(String address) {
        BluetoothDevice device = findBondedDevice(address);
        if (device == null) {
            return false;
        }
        try {
            // Any reflection failure, or a result that is not Boolean.TRUE (including null), gives
            // false.
            Object result = device.getClass().getMethod("removeBond").invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            AppLog.error(TAG, "Unpairing " + address + " failed", e);
            return false;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // With no permissions passed, the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The id this phone is known by at the server: the mobile id taken over from the legacy app
     * (its session was bound to it), else the Android device id.
     */
    public static String getDeviceId(Context context) {
        // The legacy id takes precedence over the Android id whenever it is stored and not empty.
        String legacyMobileId = PreferenceStorage.getLegacyAppMobileId(context);
        if (!TextUtils.isEmpty(legacyMobileId)) {
            return legacyMobileId;
        }
        return Util.getAndroidDeviceId(context);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, "Package info not found", e);
            return null;
        }
    }

    /**
     * @return the app's version name, or null if unknown
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * @return the app's version code and version name (0 and null if unknown)
     */
    @SuppressWarnings("deprecation")
    public static Pair<Integer, String> getAppVersionInfo(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return new Pair<>(0, null);
        }
        return new Pair<>(packageInfo.versionCode, packageInfo.versionName);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Compares two dotted version strings part by part as numbers ("1.10" is above "1.9"); missing
     * parts count as 0.
     *
     * @return -1, 0 or 1 as first is below, equal to or above second; 2 when either is empty or
     * has a part that is not a number
     */
    public static int compareVersions(String first, String second) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
            return 2;
        }
        // Trailing empty parts are dropped by split, so "1.2." equals "1.2"; an empty part in the
        // middle or at the start fails parsing and gives 2.
        String[] firstParts = first.trim().split("\\.");
        String[] secondParts = second.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
                // Parts are parsed only until the first difference, so "2.x" against "1.0" gives 1
                // without noticing the bad part. "2" against "2.0.0" gives 0. A part too large for
                // a long gives 2.
                long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i].trim()) : 0;
                long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i].trim()) : 0;
                if (firstPart != secondPart) {
                    return firstPart < secondPart ? -1 : 1;
                }
            }
        } catch (NumberFormatException e) {
            return 2;
        }
        return 0;
    }

    /** Straight-line (WGS84 ellipsoid) distance in metres between two coordinates. */
    public static float getDistanceMeters(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]; an array of length 1 is enough when
        // no bearings are needed.
        android.location.Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    public static float getDistanceMetersBetweenModels(com.bosch.ebike.app.common.user.model.Location2 start,
                                                       com.bosch.ebike.app.common.user.model.Location2 end) {
        // Both locations must be non-null.
        return getDistanceMeters(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
    }

    /**
     * @return true when the text holds something other than white space
     */
    public static boolean hasContent(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * A name is made of letters, spaces, dots, apostrophes and hyphens.
     */
    public static boolean isValidName(String name) {
        // The name is trimmed first and needs at least one character; digits and other symbols
        // fail. \p{L} accepts letters of any script.
        return name != null && name.trim().matches("[\\p{L} .'-]+");
    }

    public static boolean isValidEmail(String email) {
        // Leading and trailing spaces are ignored before matching.
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * A password has at least {@link #PASSWORD_MIN_LENGTH} characters, with at least one letter
     * and one digit.
     */
    public static boolean isValidPassword(SecureString password) {
        // The length is checked on the SecureString before any text is taken from it.
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            return false;
        }
        String text = password.asString();
        // \p{L} accepts letters of any script; \d accepts only ASCII digits.
        return text.matches(".*\\p{L}.*") && text.matches(".*\\d.*");
    }

    /**
     * @return true when the installed app version is below the given version; false when either
     * version is unknown
     */
    public static boolean isAppVersionBelow(Context context, String version) {
        // Only -1 means below; an unknown or unparseable version gives 2 and so false.
        return compareVersions(getAppVersionName(context), version) == -1;
    }

    /**
     * @return true when the user has acknowledged the IoT privacy settings (any version)
     */
    public static boolean hasUserFlag(com.bosch.ebike.app.common.user.User user) {
        // user must be non-null; a null or 0 version counts as not acknowledged.
        Integer acknowledged = user.getAcknowledgedIotpVersion();
        return acknowledged != null && acknowledged > 0;
    }

    /**
     * The folder that map packages are downloaded to and unpacked in; it is the map SDK's
     * preinstalled-maps folder.
     */
    public static File getMapPackageDir(Context context) {
        // The path lies under the app's external files folder, so it is removed with the app.
        return new File(context.getExternalFilesDir(null), "MapAssets" + File.separator + "PreinstalledMaps");
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if everything was deleted
     */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        // Children are deleted first because File.delete fails on a folder that is not empty. A
        // failing child does not stop the rest.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleted &= deleteRecursively(child);
                }
            }
        }
        // file.delete() comes first in the condition, so the file or folder is tried even after a
        // child failed.
        return file.delete() && deleted;
    }

    /**
     * The title of a ride or trip; an empty title or the stored placeholder
     * "default_activity_title" gives the localized default title with the start date.
     */
    public static String getTitleOrDefault(Context context, long startTime, String title) {
        if (!TextUtils.isEmpty(title) && !"default_activity_title".equals(title)) {
            return title;
        }
        return context.getString(com.bosch.ebike.app.common.AppResources.StringIds.activities_default_title) + " "
                + android.text.format.DateUtils.formatDateTime(context, startTime, android.text.format.DateUtils.FORMAT_SHOW_DATE);
    }

    /** A duration in seconds as hours and minutes, e.g. 5400 gives "1:30". */
    public static String formatHoursMinutes(long seconds) {
        // Seconds below a full minute are dropped; hours are not capped, e.g. 90000 gives "25:00".
        long minutes = seconds / 60;
        return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }

    /** Hides the soft keyboard shown for the window the token belongs to. */
    public static void hideKeyboard(Context context, android.os.IBinder windowToken) {
        android.view.inputmethod.InputMethodManager inputManager = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when there is no input method service.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** Whether a segment/point/[lat, lng] track holds at least one point with both coordinates. */
    public static boolean hasValidCoordinates(Double[][][] coordinates) {
        if (coordinates == null) {
            return false;
        }
        for (Double[][] segment : coordinates) {
            if (segment == null) {
                continue;
            }
            for (Double[] point : segment) {
                // Null segments and points, and points with fewer than two values or a null
                // coordinate, are skipped; one usable point is enough.
                if (point != null && point.length >= 2 && point[0] != null && point[1] != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
