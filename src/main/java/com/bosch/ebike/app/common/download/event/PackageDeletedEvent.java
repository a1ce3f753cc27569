/*
 * Announces by package code that an installed offline package was deleted through the SDK.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageDeletedEvent {
    private final String packageName;

    public PackageDeletedEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
