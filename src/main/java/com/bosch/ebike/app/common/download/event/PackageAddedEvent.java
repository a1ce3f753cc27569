/*
 * Announces by package code that a download was started or resumed.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageAddedEvent {
    private final String packageName;

    public PackageAddedEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
