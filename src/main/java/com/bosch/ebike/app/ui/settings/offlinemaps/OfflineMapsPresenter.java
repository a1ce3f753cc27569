package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;

import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.download.event.PackageAddedEvent;
import com.bosch.ebike.app.common.download.event.PackageErrorEvent;
import com.bosch.ebike.app.common.download.event.PackageInstalledEvent;
import com.bosch.ebike.app.common.download.event.PackageProgressEvent;
import com.bosch.ebike.app.common.download.event.PackageRemovedEvent;
import com.bosch.ebike.app.common.download.model.ContinentDownload;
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

/**
 * Drives the offline-maps screen for one catalog. attach registers for package events, looks up
 * the catalog by id and gives the view its packages with icon ids, states, progress and errors.
 * detach unregisters and drops the view. Row clicks lead to opening regions, a cancel prompt, a
 * network error, a mobile-data confirmation or a download start. Package events arrive on the main
 * thread and become state or progress updates for one row. Handlers use both view and catalog, so
 * attach must run before any event arrives.
 */
public class OfflineMapsPresenter implements PresenterBase<OfflineMapsView> {

    private static final String TAG = "a";
    private final EventBus eventBus;
    private final Context context;
    private OfflineMapsView view;
    private final OfflinePackageManager mapManager;
    private final String catalogId;
    private ContinentDownload catalog;

    public OfflineMapsPresenter(Context context, OfflinePackageManager mapManager,
                                EventBus eventBus, String catalogId) {
        this.context = context;
        this.mapManager = mapManager;
        this.eventBus = eventBus;
        this.catalogId = catalogId;
    }

    @Override
    public void attach(OfflineMapsView view) {
        this.view = view;
        // greenrobot EventBus throws if a subscriber registers twice. This guard lets attach run
        // again without detach.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // The catalog must be set here, because findMap in every event handler walks its packages.
        catalog = mapManager.getPackageByName(catalogId);

        HashMap<String, Integer> progresses = mapManager.getDownloadProgress();
        HashMap<String, Integer> errors = mapManager.getDownloadErrors();

        view.showMapRemoved(catalog.getNames().getLocalizedName());
        List<PackageDownload> mapList = catalog.getPackages();
        view.showMaps(mapList, getDrawableIds(mapList), buildStatusMap(mapList), progresses, errors);
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        view = null;
    }

    /**
     * Packages with sub-packages always open their regions. A leaf that is pending gets a cancel
     * prompt, and an installed leaf does nothing. Any other leaf downloads at once on Wi-Fi, asks
     * first on other connections, and shows NO_NETWORK when offline.
     */
    public void onMapItemClicked(PackageDownload packageDownload) {
        if (!packageDownload.getSubPackages().isEmpty()) {
            view.openRegions(packageDownload);
        } else {
            if (mapManager.isPending(packageDownload.getCode())) {
                view.showCancelPrompt(packageDownload.getCode());
            } else if (!isBeingDownloaded(packageDownload.getCode())) {
                if (!AppUtils.isNetworkConnected(context)) {
                    view.showError(ErrorCode.NO_NETWORK);
                } else if (!AppUtils.isWifiConnected(context)) {
                    view.confirmMobileDownload(packageDownload);
                } else {
                    downloadMap(packageDownload);
                }
            }
        }
    }

    /**
     * Installed is checked before pending, so a package that is both reports a downloaded state.
     * buildStatusMap applies the same rules to a whole list.
     */
    public DownloadState getMapStatus(PackageDownload packageDownload) {
        if (!packageDownload.getSubPackages().isEmpty()) {
            if (mapManager.isInstalled(packageDownload.getCode())) {
                return DownloadState.DOWNLOADED_HAS_REGIONS;
            } else if (mapManager.isPending(packageDownload.getCode())) {
                return DownloadState.DOWNLOADING_HAS_REGIONS;
            } else {
                return DownloadState.NOT_DOWNLOADED_HAS_REGIONS;
            }

        } else if (mapManager.isInstalled(packageDownload.getCode())) {
            return DownloadState.DOWNLOADED;
        } else if (mapManager.isPending(packageDownload.getCode())) {
            return DownloadState.DOWNLOADING;
        } else {
            return DownloadState.NOT_DOWNLOADED;
        }
    }

    public void onDownloadClicked(PackageDownload packageDownload) {
        downloadMap(packageDownload);
    }

    public void cancelDownload(String mapCode) {
        mapManager.removePackage(mapCode);
    }

    private boolean isBeingDownloaded(String mapCode) {
        return mapManager.isPending(mapCode) || mapManager.isInstalled(mapCode);
    }

    private void downloadMap(PackageDownload packageDownload) {
        if (packageDownload != null) {
            mapManager.addPackage(packageDownload);
        }
    }

    /**
     * Searches only the catalog's top-level packages. A code found nowhere there returns null, and
     * the event for it is dropped.
     */
    private PackageDownload findMap(String code) {
        for (PackageDownload packageDownload : catalog.getPackages()) {
            if (packageDownload.getCode().equals(code)) {
                return packageDownload;
            }
        }

        return null;
    }

    /**
     * Builds the iconIds map the adapter unboxes in bind, with one entry per package code.
     */
    private HashMap<String, Integer> getDrawableIds(List<PackageDownload> mapList) {
        HashMap<String, Integer> iconIds = new HashMap<>();
        for (PackageDownload packageDownload : mapList) {
            int iconId = getIconResId(packageDownload.getCode());
            iconIds.put(packageDownload.getCode(), iconId);
        }
        return iconIds;
    }

    HashMap<String, DownloadState> buildStatusMap(List<PackageDownload> mapList) {
        HashMap<String, DownloadState> statusMap = new HashMap<>();
        for (PackageDownload packageDownload : mapList) {
            if (!packageDownload.getSubPackages().isEmpty()) {
                if (mapManager.isInstalled(packageDownload.getCode())) {
                    statusMap.put(packageDownload.getCode(), DownloadState.DOWNLOADED_HAS_REGIONS);
                } else if (mapManager.isPending(packageDownload.getCode())) {
                    statusMap.put(packageDownload.getCode(), DownloadState.DOWNLOADING_HAS_REGIONS);
                } else {
                    statusMap.put(packageDownload.getCode(), DownloadState.NOT_DOWNLOADED_HAS_REGIONS);
                }
            } else {
                if (mapManager.isInstalled(packageDownload.getCode())) {
                    statusMap.put(packageDownload.getCode(), DownloadState.DOWNLOADED);
                } else if (mapManager.isPending(packageDownload.getCode())) {
                    statusMap.put(packageDownload.getCode(), DownloadState.DOWNLOADING);
                } else {
                    statusMap.put(packageDownload.getCode(), DownloadState.NOT_DOWNLOADED);
                }
            }
        }

        return statusMap;
    }

    /**
     * Looks up a drawable named after the lower-cased code, so a code "FR" maps to a drawable
     * "fr". Resources.getIdentifier returns 0 when no such drawable exists.
     */
    private Integer getIconResId(String code) {
        return context.getResources().getIdentifier(code.toLowerCase(), "drawable", context.getPackageName());
    }

    private void updateMapState(String packageName, Integer errorCode) {
        PackageDownload packageDownload = findMap(packageName);
        if (packageDownload != null) {
            view.setMapState(packageDownload, getMapStatus(packageDownload), errorCode);
        }
    }

    /**
     * Added, installed and removed events pass a null error code, so any code the adapter stored
     * earlier is kept. Only the failure handler supplies one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadStartedEvent(PackageAddedEvent event) {
        updateMapState(event.getPackageName(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadedEvent(PackageInstalledEvent event) {
        updateMapState(event.getPackageName(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadFailedEvent(PackageErrorEvent event) {
        updateMapState(event.getPackageName(), event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadCanceledEvent(PackageRemovedEvent event) {
        updateMapState(event.getPackageName(), null);
    }

    /**
     * Progress events skip the state lookup and send only the percentage, which the adapter draws
     * against a max of 100.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapDownloadProgressEvent(PackageProgressEvent event) {
        PackageDownload packageDownload = findMap(event.getPackageName());
        if (packageDownload != null) {
            view.updateProgress(packageDownload, event.getPercent());
        }
    }
}
