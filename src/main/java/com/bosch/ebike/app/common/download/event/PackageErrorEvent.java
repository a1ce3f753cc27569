/*
 * Reports a failed package download with its package code and numeric error code, such as 1001
 * when downloaded files fail validation.
 */
package com.bosch.ebike.app.common.download.event;

public class PackageErrorEvent {
    private final String packageName;
    private final int errorCode;

    public PackageErrorEvent(String packageName, int errorCode) {
        this.packageName = packageName;
        this.errorCode = errorCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
