/*
 * Drives the offline maps list screen, which shows a nearby list from the package manager, an
 * all-packages list that leaves out nearby codes, and the continent regions. attachView registers
 * with the EventBus and sets loading from whether anything is installed. It then either shows the
 * empty state for an unresolved location restriction or starts a location check, and draws the
 * lists from the manager's progress and error maps. Events, handled on the main thread, replace
 * the nearby list, update one row's state or progress, or redraw after deletions; nearbyPackages
 * and allPackages are the shared state they search. detachView clears errors and unregisters.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;

import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.download.event.AllPackagesDeletedEvent;
import com.bosch.ebike.app.common.download.event.LocationUnavailableEvent;
import com.bosch.ebike.app.common.download.event.PackageAddedEvent;
import com.bosch.ebike.app.common.download.event.PackageDeletedEvent;
import com.bosch.ebike.app.common.download.event.PackageErrorEvent;
import com.bosch.ebike.app.common.download.event.PackageInstalledEvent;
import com.bosch.ebike.app.common.download.event.PackageListEvent;
import com.bosch.ebike.app.common.download.event.PackageProgressEvent;
import com.bosch.ebike.app.common.download.event.PackageRemovedEvent;
import com.bosch.ebike.app.common.download.model.ContinentDownload;
import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.location.LocationPermissionRequest;
import com.bosch.ebike.app.common.locations.LocationRestrictionMonitor;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.LocationApprovalHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OfflineMapsPresenter2 implements PresenterBase<OfflineMapsView2> {

    private static final String LOG_TAG = "h";

    private final EventBus eventBus;
    private final OfflinePackageManager mapManager;
    private final Context context;
    private final LocationApprovalHelper locationServicesResolver;
    private final LocationRestrictionMonitor locationStateProvider;

    private OfflineMapsView2 view;

    /**
     * Null until the first PackageListEvent; every reader that can run before it checks for null.
     */
    List<PackageDownload> nearbyPackages;
    /**
     * The catalogue minus the nearby codes, computed in attachView; later nearby updates do not
     * recompute it.
     */
    List<PackageDownload> allPackages = new ArrayList<>();

    public OfflineMapsPresenter2(Context context, OfflinePackageManager mapManager, LocationRestrictionMonitor
            locationStateProvider, LocationApprovalHelper locationServicesResolver, EventBus
            eventBus) {
        this.context = context;
        this.mapManager = mapManager;
        this.locationStateProvider = locationStateProvider;
        this.locationServicesResolver = locationServicesResolver;
        this.eventBus = eventBus;

    }

    @Override
    public void attachView(OfflineMapsView2 view) {
        this.view = view;
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Passes whether any package is installed; the same call follows installs and deletions.
        view.setLoading(mapManager.hasInstalledPackages());

        final HashMap<String, Integer> downloadProgress = mapManager.getDownloadProgress();
        final HashMap<String, Integer> downloadErrors = mapManager.getDownloadErrors();

        // display location error
        if(findPendingLocationRequirement() != null)
            view.setEmptyVisible(true);
        // get nearby packages
        else
            checkLocationRequirements();

        // When no nearby list has arrived yet, nearbyPackages is null and allPackages becomes a
        // copy of getPackages().
        allPackages = excludePackages(nearbyPackages, mapManager.getPackages());
        final HashMap<String, DownloadState> statusMap = buildStatusMap(allPackages);
        view.showAllPackages(allPackages, buildIconMap(allPackages), statusMap, downloadProgress, downloadErrors);

        view.showRegions(mapManager.getAllPackages());
    }

    @Override
    public void detachView() {
        // Clears the manager's stored errors when leaving the screen, before unregistering and
        // dropping the view.
        mapManager.clearErrors();
        eventBus.unregister(this);
        this.view = null;
    }

    public void onRetry() {
        view.showEmptyState();
    }

    public void onRegionSelected(ContinentDownload continentDownload) {
        view.showPackageTitle(continentDownload.getCode());
    }

    /**
     * A package with subpackages always goes to showPackageDownloaded, whatever its state. A leaf
     * that is neither pending nor installed is downloaded on Wi‑Fi, confirmed first on mobile
     * data, or refused with NO_NETWORK when offline. A pending leaf navigates to its page, and an
     * installed leaf does nothing.
     */
    public void onPackageClicked(PackageDownload downloadPackage) {

        final String packageCode = downloadPackage.getCode();

        if (!downloadPackage.getSubPackages().isEmpty()) {
            view.showPackageDownloaded(downloadPackage);
        } else if(!mapManager.isPending(packageCode) && !mapManager.isInstalled(packageCode)) {

            if(!AppUtils.isNetworkConnected(context)) {
                // no internet
                view.showError(ErrorCode.NO_NETWORK);
            } else {

                if(!AppUtils.isWifiConnected(context)) {
                    // mobile internet
                    view.confirmMobileDownload(downloadPackage);
                } else {
                    // wifi
                    startDownload(downloadPackage);
                }

            }
        } else if (mapManager.isPending(packageCode)) {
            // package is pending
            view.navigateToPackage(packageCode);
        }
    }

    public void onResume() {
        checkLocationRequirements();
    }

    /**
     * Check if restrictions are still unsolved.
     */
    private void checkLocationRequirements() {

        // Only the highest-priority restriction is acted on per call, and refreshing is stopped;
        // the next restriction waits for a later call such as onResume or a
        // LocationPermissionRequest event. With none left, the empty state is hidden, refreshing
        // shown and the manager asked to update the location route.
        final LocationRestrictionMonitor.Restriction restriction = findPendingLocationRequirement();

        if (restriction != null) {
            if (restriction == LocationRestrictionMonitor.Restriction.GOOGLE_SERVICES) {
                locationServicesResolver.promptGoogleServicesUpdate();
            } else if (restriction == LocationRestrictionMonitor.Restriction.ACCESS_TO_FINE_LOCATIONS) {
                locationServicesResolver.requestLocationPermission();
            } else if (restriction == LocationRestrictionMonitor.Restriction.GPS_AND_NETWORK_ENABLED) {
                locationServicesResolver.requestLocationSettings();
            }
            view.setRefreshing(false);
            return;
        }

        view.setEmptyVisible(false);
        view.setRefreshing(true);
        mapManager.updateLocationRoute();
    }

    /**
     * Return first restriction which is not fixed.
     *
     * @return next location restriction issue, null if there's no problem with location service
     */
    private LocationRestrictionMonitor.Restriction findPendingLocationRequirement() {
        // request google play services upgrade if needed
        final Set<LocationRestrictionMonitor.Restriction> restrictions = locationStateProvider.getRestrictions();

        // Example: restrictions {ACCESS_TO_FINE_LOCATIONS, GPS_AND_NETWORK_ENABLED} yield
        // ACCESS_TO_FINE_LOCATIONS, because the checks run in this fixed order whatever the set's
        // order.
        if (restrictions.contains(LocationRestrictionMonitor.Restriction.GOOGLE_SERVICES)) {
            return LocationRestrictionMonitor.Restriction.GOOGLE_SERVICES;
        }

        // then permission
        if (restrictions.contains(LocationRestrictionMonitor.Restriction.ACCESS_TO_FINE_LOCATIONS)) {
            return LocationRestrictionMonitor.Restriction.ACCESS_TO_FINE_LOCATIONS;
        }

        // and gps, etc
        if (restrictions.contains(LocationRestrictionMonitor.Restriction.GPS_AND_NETWORK_ENABLED)) {
            return LocationRestrictionMonitor.Restriction.GPS_AND_NETWORK_ENABLED;
        }

        return null;
    }

    public void retryDownload(PackageDownload packageDownload) {
        startDownload(packageDownload);
    }

    public void removePackage(String packageCode) {
        mapManager.removePackage(packageCode);
    }

    private void startDownload(PackageDownload downloadPackage) {
        mapManager.addPackage(downloadPackage);
    }

    /**
     * Packages with subpackages get the *_HAS_REGIONS states, and in both groups installed beats
     * pending. Example: a leaf that is pending and not installed gives DOWNLOADING.
     */
    public DownloadState getPackageStatus(PackageDownload downloadPackage) {
        if (!downloadPackage.getSubPackages().isEmpty()) {
            return mapManager.isInstalled(downloadPackage.getCode()) ? DownloadState.DOWNLOADED_HAS_REGIONS : mapManager
                    .isPending(downloadPackage.getCode()) ? DownloadState.DOWNLOADING_HAS_REGIONS : DownloadState
                    .NOT_DOWNLOADED_HAS_REGIONS;
        } else {
            return mapManager.isInstalled(downloadPackage.getCode()) ? DownloadState.DOWNLOADED : mapManager
                    .isPending(downloadPackage.getCode()) ? DownloadState.DOWNLOADING : DownloadState.NOT_DOWNLOADED;
        }
    }

    /**
     * Resources.getIdentifier returns 0 when no drawable carries the lowercased code.
     */
    private Integer getPackageIconId(final String packageCode) {
        return context.getResources().getIdentifier(packageCode.toLowerCase(), "drawable", context.getPackageName());
    }

    private HashMap<String, Integer> buildIconMap(List<PackageDownload> packages) {

        final HashMap<String, Integer> iconMap = new HashMap<>();

        for (PackageDownload subPackage : packages) {
            iconMap.put(subPackage.getCode(), getPackageIconId(subPackage.getCode()));
        }
        return iconMap;
    }


    /**
     * Applies getPackageStatus's rules to each package, keyed by code; package-private, unlike the
     * other helpers.
     */
    HashMap<String, DownloadState> buildStatusMap(List<PackageDownload> packages) {

        final HashMap<String, DownloadState> packageStatsMap = new HashMap<>();

        for (PackageDownload subPackage : packages) {

            if(!subPackage.getSubPackages().isEmpty()) {
                if (mapManager.isInstalled(subPackage.getCode())) {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.DOWNLOADED_HAS_REGIONS);
                    // package is pending
                } else if (mapManager.isPending(subPackage.getCode())) {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.DOWNLOADING_HAS_REGIONS);
                } else {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.NOT_DOWNLOADED_HAS_REGIONS);
                }
            } else {
                if (mapManager.isInstalled(subPackage.getCode())) {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.DOWNLOADED);
                    // package is pending
                } else if (mapManager.isPending(subPackage.getCode())) {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.DOWNLOADING);
                } else {
                    packageStatsMap.put(subPackage.getCode(), DownloadState.NOT_DOWNLOADED);
                }
            }
        }

        return packageStatsMap;
    }

    /**
     * Returns a new list of notPackages without the entries whose code appears in inPackages;
     * neither input is changed. Each inPackage removes only the first match, so notPackages codes
     * [A, B, A] with inPackages [A] give [B, A]. A null or empty inPackages gives a plain copy.
     */
    private List<PackageDownload> excludePackages(List<PackageDownload> inPackages, List<PackageDownload>
            notPackages) {
        List<PackageDownload> outPackages = new ArrayList<>();
        outPackages.addAll(notPackages);

        if(inPackages != null) {
            if (inPackages.size() > 0) {
                for(PackageDownload inPackage : inPackages) {

                    for (int x=0; x<outPackages.size(); x++) {

                        if (outPackages.get(x).getCode().equals(inPackage.getCode())) {
                            outPackages.remove(x);
                            break;
                        }
                    }
                }

            }
        }

        return outPackages;
    }

    /**
     * Nearby rows come first: a code found there updates only that row via showPackageStatus, even
     * if allPackages also holds it. Otherwise the all-packages row is updated via
     * updatePackageStatus, and codes in neither list are ignored.
     */
    private void updatePackageState(String packageCode, Integer errorCode) {

        // Update view
        if (nearbyPackages != null) {
            for (PackageDownload pckg : nearbyPackages) {
                if (packageCode.equals(pckg.getCode())) {
                    view.showPackageStatus(pckg, getPackageStatus(pckg), errorCode);
                    return;
                }
            }
        }

        for (PackageDownload subPckg : allPackages) {
            if (packageCode.equals(subPckg.getCode())) {
                view.updatePackageStatus(subPckg, getPackageStatus(subPckg), errorCode);
                return;
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadStartedEvent(PackageAddedEvent event) {
        AppLog.debug(LOG_TAG, "onMapDownloadStartedEvent for packageCode = " + event.getPackageName());
        updatePackageState(event.getPackageName(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadedEvent(PackageInstalledEvent event) {
        AppLog.debug(LOG_TAG, "onMapDownloadedEvent for packageCode = " + event.getPackageName());
        updatePackageState(event.getPackageName(), null);

        // finally show the package list if there's at least one package installed
        view.setLoading(mapManager.hasInstalledPackages());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadFailedEvent(PackageErrorEvent event) {
        AppLog.debug(LOG_TAG, "onMapDownloadFailedEvent for packageCode = " + event.getPackageName());
        updatePackageState(event.getPackageName(), event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadCanceledEvent(PackageRemovedEvent event) {
        AppLog.debug(LOG_TAG, "MapDownloadCanceledEvent for packageCode = " + event.getPackageName());
        updatePackageState(event.getPackageName(), null);
    }

    /**
     * Same lookup order as updatePackageState, with showPackageProgress for nearby rows and
     * updatePackageProgress for the rest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadProgressEvent(PackageProgressEvent event) {

        // Update View
        if (nearbyPackages != null) {
            for (PackageDownload pckg : nearbyPackages) {
                if (event.getPackageName().equals(pckg.getCode())) {
                    view.showPackageProgress(pckg, event.getPercent());
                    return;
                }
            }
        }

        for (PackageDownload subPckg : allPackages) {
            if (event.getPackageName().equals(subPckg.getCode())) {
                view.updatePackageProgress(subPckg, event.getPercent());
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapPackageRemovedEvent(PackageDeletedEvent event) {

        updatePackageState(event.getPackageName(), null);

        // show empty state if needed
        view.setLoading(mapManager.hasInstalledPackages());
    }

    /**
     * Redraws both lists from the manager's current state; with a null or empty nearby list the
     * empty state is shown instead. allPackages is redrawn as computed at attach, not recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapPackageRemovedAllEvent(AllPackagesDeletedEvent event) {

        final HashMap<String, Integer> downloadProgress = mapManager.getDownloadProgress();
        final HashMap<String, Integer> downloadErrors = mapManager.getDownloadErrors();

        if (nearbyPackages != null && nearbyPackages.size() > 0) {
            view.showPackages(nearbyPackages, buildIconMap(nearbyPackages), buildStatusMap(nearbyPackages),
                    downloadProgress, downloadErrors);
        } else {
            view.setEmptyVisible(true);
        }

        final HashMap<String, DownloadState> statusMap = buildStatusMap(allPackages);
        view.showAllPackages(allPackages, buildIconMap(allPackages), statusMap, downloadProgress, downloadErrors);

        // show empty state if needed
        view.setLoading(mapManager.hasInstalledPackages());
    }

    /**
     * Replaces nearbyPackages with the event's list and redraws it; allPackages keeps its earlier
     * exclusions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNearbyListUpdatedEvent(PackageListEvent event) {
        nearbyPackages = event.getPackages();

        final HashMap<String, Integer> downloadProgress = mapManager.getDownloadProgress();
        final HashMap<String, Integer> downloadErrors = mapManager.getDownloadErrors();

        view.showPackages(nearbyPackages, buildIconMap(nearbyPackages), buildStatusMap(nearbyPackages),
                downloadProgress, downloadErrors);

        // allow refreshing again
        view.setRefreshing(false);
    }

    /**
     * A location failure ends refreshing and shows the empty state; nearbyPackages is left as it
     * was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNearbyListFailedEvent(LocationUnavailableEvent event) {
        // allow refreshing again
        view.setRefreshing(false);

        // show empty state
        view.setEmptyVisible(true);
    }

    /**
     * Any approval event rechecks restrictions, which either prompts for the next one or starts a
     * route update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApprovalEvent(LocationPermissionRequest event) {
        checkLocationRequirements();
    }

}
