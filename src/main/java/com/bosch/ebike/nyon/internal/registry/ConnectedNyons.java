/*
 * Tracks the short addresses of connected Nyons in a list and logs each change. Connecting appends
 * the address even when it is already present, and logs at debug level whenever more than one
 * entry is held. Disconnecting removes one matching entry, and isConnected is a plain membership
 * test on that list.
 */
package com.bosch.ebike.nyon.internal.registry;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class ConnectedNyons implements NyonConnectionListener {
    private static final String LOG_TAG = "d";

    private List<String> addresses;

    public ConnectedNyons() {
        addresses = new ArrayList<>();
    }

    @Override
    public void onNyonConnected(String shortAddress, String address) {
        // The list is captured before the change so the log shows the before and after states.
        String previous = addresses.toString();
        addresses.add(shortAddress);
        AppLog.verbose(LOG_TAG, "Nyon " + shortAddress + " connected, connected Nyons: " + previous + " -> " + addresses);
        int connectedCount = addresses.size();
        if (connectedCount > 1) {
            AppLog.debug(LOG_TAG, "Overlap in the connection states! Connected devices: " + connectedCount);
        }
    }

    @Override
    public void onNyonDisconnected(String shortAddress, boolean disconnectedBui) {
        String previous = addresses.toString();
        // List.remove(Object) removes only the first match: an address added twice still counts as
        // connected after one disconnect, and an unknown address changes nothing.
        addresses.remove(shortAddress);
        AppLog.verbose(LOG_TAG, "Nyon " + shortAddress + " disconnected, connected Nyons: " + previous + " -> " + addresses);
    }

    public boolean isConnected(String shortAddress) {
        return addresses.contains(shortAddress);
    }
}
