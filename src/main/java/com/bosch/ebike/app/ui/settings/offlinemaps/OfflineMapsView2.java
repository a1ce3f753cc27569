/*
 * Callbacks through which OfflineMapsPresenter2 draws the offline maps screen. They cover the
 * nearby list and the all-packages list, each with full redraws and single-row status or progress
 * updates, plus continent regions, navigation and confirmation prompts, and loading, refreshing
 * and empty-state toggles.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import com.bosch.ebike.app.common.download.model.ContinentDownload;
import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.rest.ErrorCode;

import java.util.HashMap;
import java.util.List;

public interface OfflineMapsView2 {

    void showEmptyState();

    /**
     * Maps are keyed by package code; icon ids may be 0 when no drawable matches, and the progress
     * and error maps come straight from the package manager.
     */
    void showPackages(List<PackageDownload> packages, HashMap<String, Integer> iconMap, HashMap<String, DownloadState>
            statusMap, HashMap<String, Integer> downloadProgress, HashMap<String, Integer> downloadErrors);


    void confirmMobileDownload(PackageDownload selectedPackage);


    void navigateToPackage(String packageCode);


    void updatePackageProgress(PackageDownload inPackage, int percent);


    void updatePackageStatus(PackageDownload inPackage, DownloadState status, Integer errorCode);


    void showAllPackages(List<PackageDownload> packages, HashMap<String, Integer> iconMap, HashMap<String,
            DownloadState> statusMap, HashMap<String, Integer> downloadProgress, HashMap<String, Integer>
            downloadErrors);

    void showRegions(List<ContinentDownload> continents);

    void showPackageProgress(PackageDownload inPackage, int percent);

    void showPackageStatus(PackageDownload packageDownload, DownloadState state, Integer error);


    void showPackageDownloaded(PackageDownload selectedPackage);

    void showPackageTitle(String packageName);

    void setRefreshing(boolean value);

    void setEmptyVisible(boolean value);

    void showError(ErrorCode errorCode);

    /**
     * The presenter passes whether any package is installed.
     */
    void setLoading(boolean show);
}
