/*
 * Lists the seven download states: three plain ones, their _HAS_REGIONS variants, and OUTDATED.
 */
package com.bosch.ebike.app.common.download.model;

public enum DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    NOT_DOWNLOADED_HAS_REGIONS,
    DOWNLOADING_HAS_REGIONS,
    DOWNLOADED_HAS_REGIONS,
    OUTDATED
}
