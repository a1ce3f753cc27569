/*
 * Reports download progress for one package: bytes so far, total bytes and the percentage, which
 * the poster computes as progress times 100 divided by total so subscribers need not recompute it.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageProgressEvent {
    private final String packageName;
    private final long progressBytes;
    private final long totalBytes;
    private final int percent;

    public PackageProgressEvent(String packageName, long progressBytes, long totalBytes, int percent) {
        this.packageName = packageName;
        this.progressBytes = progressBytes;
        this.totalBytes = totalBytes;
        this.percent = percent;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPercent() {
        return percent;
    }
}
