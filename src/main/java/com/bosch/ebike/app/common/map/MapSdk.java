/*
 * Sets up and uses the SKMaps map library through static, process-wide state. initialize
 * configures resource paths and a day style under the app's external files directory and starts
 * library setup with a callback. That callback records the outcome in static flags and then tells
 * every registered InitListener. After a successful start it installs a map version listener that
 * can move an older local map version to a fixed one. Separate helpers run offline reverse
 * geocoding on a coordinate and offline one-line search, and turn the results into DeviceInfo and
 * UserPlace objects.
 */
package com.bosch.ebike.app.common.map;

import android.app.Application;

import com.bosch.ebike.app.common.locations.UserPlace;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.common.base.Joiner;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKDeveloperKeyException;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.reversegeocode.SKReverseGeocoderManager;
import com.skobbler.ngx.search.SKOnelineSearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchResultParent;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapSdk {
    private static final String tag = "b";

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isSuccessful() {
        return successful;
    }

    /**
     * Set to true when the library's init callback runs, whether setup succeeded or not.
     */
    private static boolean initialized;

    /**
     * True only after a callback that reports success, so initialized can be true while this is
     * false and callers check both.
     */
    private static boolean successful;

    /**
     * Captured at the start of initialize and read in the callback to log how many milliseconds
     * setup took.
     */
    private static long startTime;

    public interface InitListener {
        void onInitialized(boolean successful);
    }

    /**
     * A copy-on-write list, so listeners can be added or removed, even from inside onInitialized,
     * while the callback iterates, without a ConcurrentModificationException.
     */
    private static List<InitListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Builds MapAssets/ under the external files directory, with daystyle/ and PreinstalledMaps/
     * beneath it, and passes these paths and the style to initializeSKMaps. Calling it again
     * resets startTime and starts another setup, but nothing here sets the flags back to false.
     */
    public static void initialize(Application application) {
        AppLog.verbose(tag, "Skobbler.initializeSkobbler()");

        SKMapSurfaceView.preserveGLContext = false;

        startTime = System.currentTimeMillis();

        try {
            String mapResourcesPath =
                    application.getApplicationContext().getExternalFilesDir(null) + File.separator + "MapAssets" + File.separator;
            String newMapStylePath     = mapResourcesPath + "daystyle" + File.separator;
            String preinstalledMapPath = mapResourcesPath + "PreinstalledMaps" + File.separator;

            SKMapViewStyle style = new SKMapViewStyle(newMapStylePath, "daystyle.json");
            style.setStyleDetail(SKMapViewStyle.SKMapStyleDetail.HIGH);

            final SKMapsInitSettings settings = new SKMapsInitSettings();
            settings.setConnectivityMode(1);
            settings.setCurrentMapViewStyle(style);
            settings.setMapResourcesPath(mapResourcesPath);
            settings.setPreinstalledMapsPath(preinstalledMapPath);


            SKMaps.getInstance().initializeSKMaps(application, new SKMapsInitializationListener() {
                @Override
                public void onLibraryInitialized(boolean isSuccessful) {
                    AppLog.verbose(tag, "Skobbler.initializeSkobbler()..onLibraryInitialized(isSuccessful:" + isSuccessful);

                    // Both flags are set before any listener is notified, so a listener calling
                    // isInitialized or isSuccessful sees the final state.
                    initialized = true;
                    if (!isSuccessful) {
                        AppLog.error(tag, "ERROR! Skobbler Library wasn't successfully initialized.");
                    } else {
                        successful = true;
                        long endTime = System.currentTimeMillis();
                        long duration = endTime - startTime;

                        AppLog.debug(tag, "Skobbler initialized in " + duration + " millis");

                        AppLog.info(tag, "SKMaps..getSDKVersion() '" + SKMaps.getInstance().getSDKVersion() + "'");
                        AppLog.info(tag, "SKMaps..getLatestNGXRevisionNumer() '" + SKMaps.getInstance().getLatestNGXRevisionNumer() + "'");

                        AppLog.info(tag, "SKMaps..getMapInitSettings().getAppName() '" + SKMaps.getInstance().getMapInitSettings().getAppName() + "'");
                        AppLog.info(tag, "SKMaps..getMapInitSettings().getAppVersion() '" + SKMaps.getInstance().getMapInitSettings().getAppVersion() + "'");
                        AppLog.info(tag, "SKMaps..getMapInitSettings().getMapsPath() '" + SKMaps.getInstance().getMapInitSettings().getMapsPath() + "'");
                        AppLog.info(tag, "SKMaps..getMapInitSettings().getMapResourcesPath() '" + SKMaps.getInstance().getMapInitSettings().getMapResourcesPath() + "'");
                        AppLog.info(tag, "SKMaps..getMapInitSettings().getConnectivityMode() '" + SKMaps.getInstance().getMapInitSettings().getConnectivityMode() + "'");
                        AppLog.info(tag, "SKMaps..getMapInitSettings().getMapDetailLevel() '" + SKMaps.getInstance().getMapInitSettings().getMapDetailLevel() + "'");

                        // The map version check runs only after a successful start.
                        checkMapVersion();
                    }

                    // Each listener present at this moment gets the same isSuccessful value; a
                    // listener added later is not called for this setup.
                    if (listeners.size() > 0) {
                        for (InitListener listener : listeners) {
                            listener.onInitialized(isSuccessful);
                        }
                    }
                }
            }, settings);

        } catch (SKDeveloperKeyException e) {
            // The key exception is only logged; neither flag is changed here.
            AppLog.error(tag, "ERROR! Problem with Skobbler API key.");
        }
    }

    /**
     * Register before calling initialize, or check isInitialized afterwards, since each setup
     * reports its outcome once to the listeners present at that moment.
     */
    public static void addListener(MapSdk.InitListener initListener) {
        listeners.add(initListener);
    }

    public static void removeListener(MapSdk.InitListener initListener) {
        listeners.remove(initListener);
    }

    /**
     * Installs the versioning listener first and only then calls checkNewVersion, which triggers
     * onNewVersionDetected or onNoNewVersionDetected. Reversing the order would leave that result
     * with no receiver.
     */
    public static void checkMapVersion() {
        SKVersioningManager.getInstance().setMapUpdateListener(new SKMapVersioningListener() {
            @Override
            public void onNewVersionDetected(int newVersion) {
                AppLog.debug(tag, "onNewVersionDetected, currentVersion = " + SKVersioningManager.getInstance().getLocalMapVersion());
                // Switch to map version 20180605 if the local version is older
                if (20180605 > SKVersioningManager.getInstance().getLocalMapVersion()) {
                    SKVersioningManager.getInstance().updateMapsVersion(20180605);
                }
            }

            @Override
            public void onNoNewVersionDetected() {
                AppLog.debug(tag, "onNoNewVersionDetected, currentVersion = " + SKVersioningManager.getInstance().getLocalMapVersion());
            }

            @Override
            public void onMapVersionSet(int version) {

            }

            @Override
            public void onVersionFileDownloadTimeout() {

            }
        });
        // Call checkNewVersion in order to trigger the onNewVersionDetected or
        // onNoNewVersionDetected callback
        SKVersioningManager.getInstance().checkNewVersion(10);
    }

    /**
     * Reverse geocodes the coordinate through the library singleton and reads the result directly
     * as the return value, then copies its name and, when present, its address fields into a
     * DeviceInfo builder.
     */
    public static DeviceInfo reverseGeocode(Location2 location) {
        SKCoordinate coordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());
        SKSearchResult result   = SKReverseGeocoderManager.getInstance().reverseGeocodePosition(coordinate);

        if (result != null) {
            DeviceInfo.DeviceInfoBuilder deviceInfoBuilder = new DeviceInfo.DeviceInfoBuilder()
                    .serialNumber(result.getName());
            if (result.getAddress() != null) {
                deviceInfoBuilder
                        .partNumber(result.getAddress().getCity())
                        .softwareVersion(result.getAddress().getHouseNumber())
                        .hardwareVersion(result.getAddress().getCountryCode());
            }

            DeviceInfo deviceInfo = deviceInfoBuilder.build();
            return deviceInfo;
        }
        // With no result it builds a DeviceInfo from an empty builder instead of returning null,
        // so callers always get an object.
        return new DeviceInfo.DeviceInfoBuilder()
                .build();
    }

    public interface SearchCallback {
        void onSearchDone(List<UserPlace> results);
    }

    /**
     * Runs an offline one-line search for query; results come back through the listener, not as a
     * return value. The callback gets one UserPlace per result, built from the result id as a
     * string, the formatted address and the result's coordinates.
     */
    public static void search(String query, SearchCallback callback) {
        SKOnelineSearchSettings settings = new SKOnelineSearchSettings();
        settings.setSearchMode(SKSearchManager.SKSearchMode.OFFLINE);
        settings.setSearchTerm(query);

        // Created anew for each call and filled inside the listener, so separate searches never
        // share a list.
        final List<UserPlace> places = new ArrayList<>();

        SKSearchManager searchManager = new SKSearchManager(new SKSearchListener() {
            @Override
            public void onReceivedSearchResults(List<SKSearchResult> searchResults, boolean success) {
                AppLog.debug(tag, "onSkobbler searchResult = " + searchResults);

                // When the search is not successful the callback is never invoked, so a caller
                // waiting on it gets nothing.
                if (success) {
                    for (SKSearchResult result : searchResults) {
                        Location2 location = new Location2.LocationBuilder()
                                .setLatitude(result.getLocation().getLatitude())
                                .setLongitude(result.getLocation().getLongitude())
                                .build();
                        places.add(new UserPlace(String.valueOf(result.getId()), formatAddress(result), location));
                    }

                    // A null callback is allowed; the search still runs and the results are only
                    // logged.
                    if (callback != null) {
                        callback.onSearchDone(places);
                    }
                }


                // in this callback method you get the results for the search, based on the settings you used
            }
        });
        searchManager.onelineSearch(settings);
    }

    /**
     * Starts with the result's own name as the street, then overrides each part from the parent
     * list; if several parents share a type, the last one wins. Example: name "Elm Rd" with
     * parents CITY "Springfield" and COUNTRY "Utopia" gives "Elm Rd, Springfield, Utopia", because
     * skipNulls drops the missing house number.
     */
    private static String formatAddress(SKSearchResult result) {
        String street = result.getName();
        String houseNo = null;
        String city = null;
        String country = null;

        List<SKSearchResultParent> parents = result.getParentsList();
        for (SKSearchResultParent parent : parents) {
            switch (parent.getParentType()) {
                case CITY:
                    city = parent.getParentName();
                    break;
                case STREET:
                    street = parent.getParentName();
                    break;
                case HOUSE_NUMBER:
                    houseNo = parent.getParentName();
                    break;
                case COUNTRY:
                    country = parent.getParentName();
                    break;
                // Parent types other than these four are ignored.
                default:
                    break;
            }
        }
        String formatted = Joiner.on(", ").skipNulls().join(street, houseNo, city, country);
        return formatted;
    }
}
