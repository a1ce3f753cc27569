/*
 * Announces by package code that a package was registered with the map SDK, either directly or
 * after its download.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageInstalledEvent {
    private final String packageName;

    public PackageInstalledEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
