/*
 * Callbacks through which OfflineMapRegionPresenter draws one region: title, region header,
 * subpackage rows from maps keyed by package code, and single-row status or progress changes.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.rest.ErrorCode;

import java.util.HashMap;
import java.util.List;

public interface OfflineMapRegionView {

    /**
     * The presenter passes a drawable id (0 if none), a state, then a progress percent and an
     * error code; either of the last two may be null.
     */
    void showRegionDetails(PackageDownload regionPackage, Integer validIconId, DownloadState pendingState, Integer orDefault, Integer orDefault1);

    void showPackages(List<PackageDownload> packages, HashMap<String, Integer> iconMap, HashMap<String, DownloadState>
            statusMap, HashMap<String, Integer> downloadProgress, HashMap<String, Integer> downloadErrors);

    void showError(ErrorCode errorCode);

    void showPackage(PackageDownload selectedPackage);

    void showPackageStatus(PackageDownload subPackage, DownloadState packageStatus, Integer orDefault);

    void showProgress(PackageDownload subPackage, int percent);

    void showRegion(String packageCode);

    void showTitle(String title);
}
