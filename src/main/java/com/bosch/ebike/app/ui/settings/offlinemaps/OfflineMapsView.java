/*
 * Lists what the offline-maps presenter needs from its screen: navigation to regions, prompts and
 * errors, the first list with its lookup maps keyed by package code, and single-package state and
 * progress updates.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.rest.ErrorCode;

import java.util.HashMap;
import java.util.List;

public interface OfflineMapsView {
    void openRegions(PackageDownload packageDownload);

    void showMapRemoved(String mapName);

    void showMaps(List<PackageDownload> mapList, HashMap<String, Integer> iconIds, HashMap<String, DownloadState> statuses, HashMap<String, Integer> progresses, HashMap<String, Integer> errorCodes);

    void showCancelPrompt(String mapCode);

    void showError(ErrorCode errorCode);

    void confirmMobileDownload(PackageDownload packageDownload);

    /**
     * The presenter passes the progress event's percentage as needle.
     */
    void updateProgress(PackageDownload packageDownload, int needle);

    void setMapState(PackageDownload packageDownload, DownloadState status, Integer errorCode);
}
