/*
 * Announces by package code that a download was cancelled or removed before it was installed.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageRemovedEvent {
    private final String packageName;

    public PackageRemovedEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
