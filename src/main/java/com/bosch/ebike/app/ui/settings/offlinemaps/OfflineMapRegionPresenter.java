/*
 * Drives the screen for one region package and its subpackages, drawing through an
 * OfflineMapRegionView and reacting to package events from an EventBus. attachView registers for
 * events and shows the title. It then shows the region header and the subpackage list, built from
 * the package manager's current state, progress and error maps; detachView unregisters and drops
 * the view. A click opens a pending package, reports a missing network, asks the view to show the
 * package on mobile data, or starts a download on Wi‑Fi. Later added, installed, failed, removed
 * and progress events update only the row or header whose code matches.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;

import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.download.event.PackageAddedEvent;
import com.bosch.ebike.app.common.download.event.PackageErrorEvent;
import com.bosch.ebike.app.common.download.event.PackageInstalledEvent;
import com.bosch.ebike.app.common.download.event.PackageProgressEvent;
import com.bosch.ebike.app.common.download.event.PackageRemovedEvent;
import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OfflineMapRegionPresenter implements PresenterBase<OfflineMapRegionView> {

    private static final String LOG_TAG = OfflineMapsPresenter2.class.getSimpleName();

    private final Context context;
    private final EventBus eventBus;
    private final OfflinePackageManager mapManager;

    /**
     * Set by attachView and cleared by detachView, which unregisters from the bus first, so no
     * handler runs against a null view.
     */
    private OfflineMapRegionView view;

    /**
     * Fixed for this presenter's life: its own code selects the header, and its subpackages are
     * the rows that are listed.
     */
    private final PackageDownload packageInRegion;

    public OfflineMapRegionPresenter(Context context, OfflinePackageManager mapManager, EventBus eventBus,
                                     PackageDownload region) {
        this.context = context;
        this.mapManager = mapManager;
        this.eventBus = eventBus;
        this.packageInRegion = region;
    }

    @Override
    public void attachView(OfflineMapRegionView view) {
        this.view = view;

        // The isRegistered check stops a second attachView without a detachView from registering
        // twice, which EventBus rejects with an exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // set region
        view.showTitle(packageInRegion.getNames().getLocalizedName());

        final HashMap<String, Integer> downloadProgress = mapManager.getDownloadProgress();
        final HashMap<String, Integer> downloadErrors = mapManager.getDownloadErrors();

        // show the region header
        if(!packageInRegion.getCode().equals("US")) {
            // A region coded "US" gets no header. For any other code, progress and error are
            // looked up by the region's code and are null when the manager has no entry.
            view.showRegionDetails(packageInRegion, getPackageIconId(packageInRegion.getCode()),
                    getPackageStatus(packageInRegion.getCode()), downloadProgress.get(packageInRegion.getCode()),
                    downloadErrors.get(packageInRegion.getCode()));
        }

        // show the subpackages list
        view.showPackages(packageInRegion.getSubPackages(), buildIconMap(packageInRegion.getSubPackages()), buildStatusMap(packageInRegion.getSubPackages()), downloadProgress, downloadErrors);
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        this.view = null;
    }



    /**
     * A package that is installed and not pending is ignored, and a pending one is opened.
     * Otherwise connectivity is checked first, so a download only starts directly on Wi‑Fi; on
     * mobile data the view is asked to show the package instead.
     */
    public void onPackageClicked(PackageDownload pkg) {

        final String packageCode = pkg.getCode();

        if (mapManager.isPending(packageCode) || mapManager.isInstalled(packageCode)) {

            // package is pending
            if (mapManager.isPending(packageCode)) {
                view.showRegion(packageCode);
            }

        } else {

            if(!AppUtils.isNetworkConnected(context)) {
                // no internet
                view.showError(ErrorCode.NO_NETWORK);
            } else {

                if(!AppUtils.isWifiConnected(context)) {
                    // mobile internet
                    view.showPackage(pkg);
                } else {
                    // wifi
                    startDownload(pkg);
                }

            }
        }
    }

    public void retryDownload(PackageDownload downloadPackage) {
        startDownload(downloadPackage);
    }

    public void removePackage(String packageCode) {
        mapManager.removePackage(packageCode);
    }

    /**
     * A null package is skipped, so retryDownload(null) does nothing.
     */
    private void startDownload(PackageDownload downloadPackage) {
        if (downloadPackage != null) {
            mapManager.addPackage(downloadPackage);
        }
    }

    private HashMap<String, Integer> buildIconMap(List<PackageDownload> packages) {

        final HashMap<String, Integer> iconMap = new HashMap<>();

        for (PackageDownload subPackage : packages) {
            iconMap.put(subPackage.getCode(), getPackageIconId(subPackage.getCode()));
        }
        return iconMap;
    }

    /**
     * Looks up a drawable named after the lowercased code, so code "XY" resolves drawable "xy".
     * Resources.getIdentifier returns 0 when no such drawable exists.
     */
    private Integer getPackageIconId(final String packageCode) {
        return context.getResources().getIdentifier(packageCode.toLowerCase(), "drawable", context.getPackageName());
    }

    /**
     * Installed is checked before pending, so a code the manager reports as both is mapped to
     * DOWNLOADED.
     */
    private HashMap<String, DownloadState> buildStatusMap(List<PackageDownload> packages) {

        final HashMap<String, DownloadState> iconMap = new HashMap<>();

        for (PackageDownload subPackage : packages) {

            if (mapManager.isInstalled(subPackage.getCode())) {
                iconMap.put(subPackage.getCode(), DownloadState.DOWNLOADED);
                // package is pending
            } else if (mapManager.isPending(subPackage.getCode())) {
                iconMap.put(subPackage.getCode(), DownloadState.DOWNLOADING);
            } else {
                iconMap.put(subPackage.getCode(), DownloadState.NOT_DOWNLOADED);
            }
        }

        return iconMap;
    }

    /**
     * Same precedence as buildStatusMap, for a single code.
     */
    private DownloadState getPackageStatus(String packageCode) {
        if (mapManager.isInstalled(packageCode)) {
            return DownloadState.DOWNLOADED;
        } else if (mapManager.isPending(packageCode)) {
            return DownloadState.DOWNLOADING;
        } else {
            return DownloadState.NOT_DOWNLOADED;
        }
    }

    /**
     * Sends an event either to the subpackage row with that code or to the region header; a code
     * that matches neither is ignored. The header is passed null progress, together with the given
     * error code.
     */
    private void updateRegionState(String packageCode, Integer errorCode) {
        if(!packageInRegion.getCode().equals(packageCode)) {
            // Update view
            for(PackageDownload subPackage : packageInRegion.getSubPackages()) {
                if (subPackage.getCode().equals(packageCode)) {
                    view.showPackageStatus(subPackage, getPackageStatus(subPackage.getCode()), errorCode);
                    return;
                }
            }
        } else {
            if(!packageInRegion.getCode().equals("US")) {
                view.showRegionDetails(packageInRegion, getPackageIconId(packageInRegion.getCode()),getPackageStatus(packageInRegion.getCode()), null, errorCode);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadStartedEvent(PackageAddedEvent event) {
        updateRegionState(event.getPackageName(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadedEvent(PackageInstalledEvent event) {
        updateRegionState(event.getPackageName(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadFailedEvent(PackageErrorEvent event) {
        updateRegionState(event.getPackageName(), event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadCanceledEvent(PackageRemovedEvent event) {
        updateRegionState(event.getPackageName(), null);
    }

    /**
     * Unlike updateRegionState, a header update here re-reads the manager's error map, so a stored
     * error is shown with the new percent. Unknown codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadProgressEvent(PackageProgressEvent event) {
        // Update View
        if(!packageInRegion.getCode().equals(event.getPackageName())) {
            for (PackageDownload subPckg : packageInRegion.getSubPackages()) {
                if (event.getPackageName().equals(subPckg.getCode())) {
                    view.showProgress(subPckg, event.getPercent());
                    return;
                }
            }
        } else {
            // Update View
            if(!packageInRegion.getCode().equals("US")) {
                final HashMap<String, Integer> downloadErrors = mapManager.getDownloadErrors();
                view.showRegionDetails(packageInRegion, getPackageIconId(packageInRegion.getCode()), getPackageStatus(packageInRegion.getCode()), event.getPercent(), downloadErrors.get(packageInRegion.getCode()));
            }
        }
    }

}
