/*
 * Contract for the framework's runtime context: it keeps NyonConnectionListener registrations,
 * exposes the Android application Context, and hands out the four contract implementations.
 * BluetoothNotifier notifies the list from getConnectedNyons, and NetworkMonitor uses
 * getAppContext.
 */
package com.bosch.ebike.nyon.internal;

import android.content.Context;

import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.contracts.NyonIdentity;
import com.bosch.ebike.nyon.api.contracts.ResourceProvider;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;

import java.util.List;

public interface NyonContext {
    void addListener(NyonConnectionListener listener);

    void removeListener(NyonConnectionListener listener);

    List<NyonConnectionListener> getConnectedNyons();

    Context getAppContext();

    UserDataSource getUserDataSource();

    SessionController getSessionController();

    ResourceProvider getResourceProvider();

    NyonIdentity getNyonIdentity();
}
