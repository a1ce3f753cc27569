/*
 * Contract giving name, package, version, SDK level, named string lookups and a PendingIntent;
 * supplied through FrameworkContracts.
 */
package com.bosch.ebike.nyon.api.contracts;

import android.app.PendingIntent;

public interface NyonIdentity {

    String getDeviceName();

    String getPackageName();

    int getVersionCode();

    String getStringValue(String name);

    int getSdkVersion();

    String getStringResource(String name);

    PendingIntent getPendingIntent();
}
