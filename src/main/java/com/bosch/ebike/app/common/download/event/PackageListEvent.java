/*
 * Delivers the nearby packages found for the current position as one list, so subscribers receive
 * the whole result at once.
 */
package com.bosch.ebike.app.common.download.event;

import com.bosch.ebike.app.common.download.model.PackageDownload;

import java.util.List;

public class PackageListEvent {
    private final List<PackageDownload> packages;

    public PackageListEvent(List<PackageDownload> packages) {
        this.packages = packages;
    }

    public List<PackageDownload> getPackages() {
        return packages;
    }
}
