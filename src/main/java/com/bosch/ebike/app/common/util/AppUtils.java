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
        AppLog.error(TAG, "Crashing app", cause);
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
        return !NON_METRIC_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
    }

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

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = context != null
                ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        return bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    private static BluetoothDevice findBondedDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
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
            Object result = device.getClass().getMethod("removeBond").invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            AppLog.error(TAG, "Unpairing " + address + " failed", e);
            return false;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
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
        String[] firstParts = first.trim().split("\\.");
        String[] secondParts = second.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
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

    /**
     * The folder that map packages are downloaded to and unpacked in; it is the map SDK's
     * preinstalled-maps folder.
     */
    public static File getMapPackageDir(Context context) {
        return new File(context.getExternalFilesDir(null), "MapAssets" + File.separator + "PreinstalledMaps");
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if everything was deleted
     */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleted &= deleteRecursively(child);
                }
            }
        }
        return file.delete() && deleted;
    }
}
