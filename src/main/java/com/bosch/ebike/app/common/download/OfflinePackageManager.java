/*
 * Tracks offline map packages from download to installation and reports state changes on an
 * EventBus. A bundled JSON index is parsed once at construction into MapIndex, which feeds the
 * continent and country catalogs used for browsing and lookup. addPackage either installs a
 * package already present in the storage directory or starts a MapDownloader, whose callbacks
 * (onProgress, onComplete, onFailed, onCancelled) update the shared pending, progress and error
 * state. Codes being downloaded are also persisted in preferences so restorePackages can resume
 * them later, while the SDK's SKPackageManager answers what is actually installed.
 */
package com.bosch.ebike.app.common.download;

import android.content.Context;

import com.bosch.ebike.app.common.download.event.AllPackagesDeletedEvent;
import com.bosch.ebike.app.common.download.event.LocationUnavailableEvent;
import com.bosch.ebike.app.common.download.event.PackageAddedEvent;
import com.bosch.ebike.app.common.download.event.PackageDeletedEvent;
import com.bosch.ebike.app.common.download.event.PackageErrorEvent;
import com.bosch.ebike.app.common.download.event.PackageInstalledEvent;
import com.bosch.ebike.app.common.download.event.PackageListEvent;
import com.bosch.ebike.app.common.download.event.PackageProgressEvent;
import com.bosch.ebike.app.common.download.event.PackageRemovedEvent;
import com.bosch.ebike.app.common.download.model.ContinentCatalog;
import com.bosch.ebike.app.common.download.model.ContinentDownload;
import com.bosch.ebike.app.common.download.model.CountryPackages;
import com.bosch.ebike.app.common.download.model.LocationPackages;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.download.store.MapIndex;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.system.GpsPosition;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class OfflinePackageManager implements MapDownloader.MapDownloadListener {
    private static final String TAG = "e";
    private final Context context;
    private final EventBus eventBus;
    private final LocationGeocoder locationProvider;
    private final MapIndex mapData;
    private final ContinentCatalog packageRepository;
    private final CountryPackages packageCatalog;
    private LocationPackages currentRoute;
    /**
     * One active downloader per package code; an entry exists only while a download is running or
     * resumed, and every callback except onProgress removes it.
     */
    private Map<String, MapDownloader> downloaders = new HashMap<>();
    /**
     * Codes still downloading, in the order they were started; isPending and removePending scan it
     * linearly.
     */
    private List<String> pendingPackages = new ArrayList<>();
    /**
     * Last reported percentage per code; cleared on install, failure, cancel or removal.
     */
    private HashMap<String, Integer> downloadProgress = new HashMap<>();
    /**
     * Last error code per failed package, kept until clearErrors or a later successful install of
     * the same code.
     */
    private HashMap<String, Integer> downloadErrors = new HashMap<>();


    public OfflinePackageManager(Context context, EventBus eventBus, LocationGeocoder locationProvider) {
        this.context = context;
        this.eventBus = eventBus;
        this.locationProvider = locationProvider;
        // Must run before the two factories below, which both read mapData.
        this.mapData = loadMapData();
        this.packageRepository = createRepository();
        this.packageCatalog = createCatalog();
    }

    private MapIndex loadMapData() {
        MapIndex m = null;
        try {
            String json = readMapJson();
            // A null string from readMapJson makes Gson return null, so an unreadable asset and
            // malformed JSON both end in the crash below.
            m = new Gson().fromJson(json, MapIndex.class);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "loadMapData" + e);
        }

        if (m == null) {
            AppLog.error(TAG, "Failed to loadMapData");
            // The manager cannot work without the index, so a missing one terminates the app
            // instead of continuing with null.
            AppUtils.crashApp(new Throwable());
        }
        return m;
    }

    private String readMapJson() {
        String json = null;
        try {
            InputStream is = context.getAssets().open("20180605.json");
            // Reads the whole asset in one go, sizing the buffer from available(); on IOException
            // the method returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            AppLog.error(TAG, "handleJsonData " + ex);
        }

        return json;
    }

    private ContinentCatalog createRepository() {
        return new ContinentCatalog(mapData);
    }

    private CountryPackages createCatalog() {
        return new CountryPackages(mapData.mapPackages);
    }

    public List<ContinentDownload> getAllPackages() {
        return packageRepository.getContinents();
    }

    public void addPackage(PackageDownload p) {
        // A package whose files are already complete in the storage directory is registered with
        // the SDK directly, skipping the download.
        if(isValidPackage(p.getCode())) {
            installPackage(p.getCode());
        } else {
            MapDownloader downloader = new MapDownloader(context, SafeScheduledExecutor16.getSharedExecutor());
            downloaders.put(p.getCode(), downloader);
            pendingPackages.add(p.getCode());
            // Persisting the code lets restorePackages resume this download after the manager is
            // recreated.
            savePackage(context, p.getCode());
            // Passing this makes the manager receive the downloader's callbacks below.
            downloader.startDownloads(p, mapData.baseUrl, this);
            eventBus.post(new PackageAddedEvent(p.getCode()));
        }
    }

    private void removePending(String packageCode) {
        // Removes only the first matching entry; breaking right after the removal keeps the
        // for-each from continuing over the modified list.
        for (String pendingCode : pendingPackages) {
            if (pendingCode.equals(packageCode)) {
                pendingPackages.remove(pendingCode);
                break;
            }
        }
    }

    public HashMap<String, Integer> getDownloadProgress() {
        return downloadProgress;
    }

    public HashMap<String, Integer>getDownloadErrors() {
        return downloadErrors;
    }

    public void clearErrors() {
        downloadErrors.clear();
    }

    public String getStorageDirectory() {
        return AppUtils.getMapPackageDir(context).getAbsolutePath();
    }

    public void removePackage(String code) {
        MapDownloader downloader = downloaders.get(code);
        // Only acts on a running download; for an unknown or finished code nothing happens and no
        // event is posted.
        if (downloader != null) {
            downloader.cancelDownloads();
            downloaders.remove(code);
            removePending(code);
            forgetPackage(context, code);
            downloadProgress.remove(code);
            eventBus.post(new PackageRemovedEvent(code));
        }
    }

    public void deletePackage(String packageCode) {
        // Works on installed packages through the SDK and leaves the download maps untouched.
        SKPackageManager.getInstance().deleteOfflinePackage(packageCode);
        eventBus.post(new PackageDeletedEvent(packageCode));
    }

    public void deleteAllPackages() {
        // Deletion is scoped to the map version named in the bundled index.
        SKPackageManager.getInstance().deleteAllOfflinePackages(mapData.mapVersion);
        eventBus.post(new AllPackagesDeletedEvent());
    }

    public long getRemainingBytes() {
        // Sums unzipped sizes minus elevation data over the packages the SDK reports installed.
        return sumRemainingBytes(getInstalledPackages());
    }

    private boolean isValidPackage(String packageCode) {
        String packageDirectory = getStorageDirectory();
        boolean valid = SKPackageManager.getInstance().isValidMapPackage(packageDirectory, packageCode);
        return valid;
    }

    private void installPackage(String packageCode) {
        String packageDirectory = getStorageDirectory();
        // The SDK result code is only logged; the installed event is posted whatever it is.
        int resultCode = SKPackageManager.getInstance().addOfflinePackage(packageDirectory, packageCode);
        AppLog.verbose(TAG, "installMapPackage for package = " + packageCode + ", resultCode = " + resultCode);
        // Clearing both maps keeps an installed package from showing stale progress or an old
        // error.
        downloadProgress.remove(packageCode);
        downloadErrors.remove(packageCode);
        eventBus.post(new PackageInstalledEvent(packageCode));
    }

    public boolean isInstalled(String packageCode) {
        // Matches by exact package name against the SDK's installed list, fetched anew on each
        // call.
        for(SKPackage skpackage: SKPackageManager.getInstance().getInstalledPackages()) {
            if(skpackage.getName().equals(packageCode)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInstalledPackages() {
        return SKPackageManager.getInstance().getInstalledPackages().length > 0;
    }

    public boolean isPending(String packageCode) {
        for (String pendingCode : pendingPackages) {
            if (pendingCode.equals(packageCode)) {
                return true;
            }
        }
        return false;
    }

    public List<PackageDownload> getInstalledPackages() {
        List<PackageDownload> result = new ArrayList<>();
        // Maps each SDK package back to its catalog entry, checking top-level packages and then
        // their sub-packages; installed names absent from the catalog are skipped.
        for(SKPackage skpackage: SKPackageManager.getInstance().getInstalledPackages()) {
            // Searching stops at the first package or sub-package that matches the installed one.
            continents:
            for (ContinentDownload c : getAllPackages()) {
                for (PackageDownload p : c.getPackages()) {
                    if (p.getCode().equals(skpackage.getName())) {
                        // Inserting at index 0 makes the result list run in reverse of the SDK
                        // order.
                        result.add(0, p);
                        break continents;
                    } else if (!p.getSubPackages().isEmpty()) {
                        for (PackageDownload p2 : p.getSubPackages()) {
                            if (p2.getCode().equals(skpackage.getName())) {
                                result.add(0, p2);
                                break continents;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public void updateLocationRoute() {
        // Uses the last known fix when there is one; otherwise asks for a fresh position, and
        // requestRoute handles the result.
        GpsPosition loc = locationProvider.getLastLocation();
        if(loc != null) {
            locationProvider.fetchCountryCode(loc.getLatitude(), loc.getLongitude(), (countryCode, latitude, longitude) -> routeFromLocation(countryCode,latitude,longitude));
        } else {
            locationProvider.resolveCurrentLocation(gps -> requestRoute(gps));
        }
    }

    private void routeFromLocation(String countryCode, double latitude, double longitude) {
        // Stores the nearby packages for this position and country and publishes them as a
        // PackageListEvent.
        currentRoute = NearbyLocator.findNearby(mapData, new Location2.LocationBuilder().setLatitude(latitude)
                .setLongitude(longitude).build(), countryCode);
        eventBus.post(new PackageListEvent(currentRoute.getPackages()));
    }

    private void requestRoute(GpsPosition loc) {
        if(loc != null) {
            locationProvider.fetchCountryCode(loc.getLatitude(), loc.getLongitude(), (countryCode, latitude, longitude) -> routeAt(countryCode,latitude,longitude));
        }
        else {
            // With no position at all, subscribers get LocationUnavailableEvent instead of a
            // package list.
            eventBus.post(new LocationUnavailableEvent());
        }
    }

    private void routeAt(String countryCode, double latitude, double longitude) {
        // Same lookup and event as routeFromLocation, reached through the fresh-position path.
        currentRoute = NearbyLocator.findNearby(mapData, new Location2.LocationBuilder().setLatitude(latitude)
                .setLongitude(longitude).build(), countryCode);
        eventBus.post(new PackageListEvent(currentRoute.getPackages()));
    }

    public ContinentDownload getPackageByName(String continentCode) {
        // Returns the first continent whose code equals the argument, or null when none does.
        for(ContinentDownload c : packageRepository.getContinents()) {
            if(c.getCode().equals(continentCode)) {
                return c;
            }
        }
        return null;
    }

    public List<PackageDownload> getPackages() {
        return packageCatalog.getPackages();
    }

    public static long sumPendingBytes(List<PackageDownload> packages) {
        long total = 0;
        for (PackageDownload p : packages) {
            // Download size excludes elevation data: a package zipped at 300 bytes with 50 of
            // elevation adds 250.
            total += (p.getZippedSize() - p.getElevationZippedSize());
        }
        return total;
    }

    public static long sumRemainingBytes(List<PackageDownload> packages) {
        long total = 0;
        for (PackageDownload p : packages) {
            // Same subtraction on unzipped sizes, for example 900 minus 150 adds 750 to the total.
            total += (p.getSize() - p.getElevationUnzippedSize());
        }
        return total;
    }

    public void restorePackages(Context context) {
        // A null set means nothing was persisted, so nothing resumes.
        Set<String> downloading = PreferenceStorage.getDownloadingPackages(context);
        if (downloading != null) {
            for(String code: downloading) {
                MapDownloader mapDownloader = new MapDownloader(context, SafeScheduledExecutor16.getSharedExecutor());
                downloaders.put(code, mapDownloader);
                pendingPackages.add(code);
                // Resumes by code only; the code is already in preferences, so savePackage is not
                // called here.
                mapDownloader.resumeDownloads(code, this);
                eventBus.post(new PackageAddedEvent(code));
            }
        }
    }

    private void savePackage(Context context, String code) {
        Set<String> downloading = PreferenceStorage.getDownloadingPackages(context);
        // A missing set is treated as empty before the code is added.
        if (downloading == null) {
            downloading = new HashSet<>();
        }
        // Writes back only when the code is new, so storage holds each code once.
        if(!downloading.contains(code)){
            downloading.add(code);
            PreferenceStorage.setDownloadingPackages(context, downloading);
        }
    }

    private void forgetPackage(Context context, String code) {
        Set<String> downloading = PreferenceStorage.getDownloadingPackages(context);
        if (downloading != null && downloading.contains(code)) {
            downloading.remove(code);
            // An emptied set clears the preference rather than storing an empty one.
            if(downloading.isEmpty()) {
                PreferenceStorage.clearDownloadingPackages(context);
            } else {
                PreferenceStorage.setDownloadingPackages(context, downloading);
            }
        }
    }

    @Override
    public void onComplete(String packageCode) {
        // Download bookkeeping is dropped first, so a failed validation below goes through
        // onFailed with nothing left pending.
        downloaders.remove(packageCode);
        removePending(packageCode);
        forgetPackage(context, packageCode);
        // Files are checked before installing; an invalid result is reported as error code 1001.
        if(isValidPackage(packageCode)) {
            installPackage(packageCode);
        } else {
            onFailed(packageCode, 1001);
        }
    }

    @Override
    public void onFailed(String packageCode, int errorCode) {
        downloaders.remove(packageCode);
        removePending(packageCode);
        forgetPackage(context, packageCode);
        downloadProgress.remove(packageCode);
        // The error code stays recorded for getDownloadErrors until clearErrors or a later install
        // of this code.
        downloadErrors.put(packageCode, errorCode);
        eventBus.post(new PackageErrorEvent(packageCode, errorCode));
    }

    @Override
    public void onProgress(String packageCode, long progressBytes, long totalBytes) {
        // Scaling by 100 before dividing keeps precision: 512 of 2048 bytes gives 51200 / 2048 =
        // 25. totalBytes must not be zero, since long division by zero throws ArithmeticException.
        int progressPercent = (int)((progressBytes * 100L) / totalBytes);
        downloadProgress.put(packageCode, progressPercent);
        eventBus.post(new PackageProgressEvent(packageCode, progressBytes, totalBytes, progressPercent));
    }

    @Override
    public void onCancelled(String packageCode) {
        // Same cleanup as removePackage except that no cancel is issued; subscribers see a
        // PackageRemovedEvent in both cases.
        downloaders.remove(packageCode);
        removePending(packageCode);
        forgetPackage(context, packageCode);
        downloadProgress.remove(packageCode);
        eventBus.post(new PackageRemovedEvent(packageCode));
    }
}
