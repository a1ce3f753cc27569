/*
 * Singleton that answers connectivity questions through Android's ConnectivityManager. The manager
 * comes from the application Context of the NyonContext held by NyonComponent, so that context
 * must exist before isOnline or getNetworkType is called. getNetworkType returns -1 when nothing
 * usable is connected and prefers Wi-Fi over mobile. The class also keeps a
 * Handler-to-message-code map filled by registerHandler and emptied by unregisterHandler, plus a
 * ConnectionState that starts as UNKNOWN.
 */
package com.bosch.ebike.nyon.internal.registry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.NyonContext;

import java.util.HashMap;

public class NetworkMonitor {
    public enum ConnectionState {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    }

    private static final String TAG = "e";

    private static NetworkMonitor instance;

    /**
     * Keyed by handler, so registering the same handler again replaces its message code rather
     * than adding a second entry.
     */
    private HashMap<Handler, Integer> handlers;

    private ConnectionState state;

    private NetworkMonitor() {
        this.handlers = new HashMap<>();
        this.state = ConnectionState.UNKNOWN;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor();
        }
        return NetworkMonitor.instance;
    }

    public void registerHandler(Handler handler, int networkAvailableMsg) {
        this.handlers.put(handler, networkAvailableMsg);
    }

    public void unregisterHandler(Handler handler) {
        this.handlers.remove(handler);
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // With no active network, or one that is not connected, the per-type checks are skipped
        // and -1 is returned.
        if ((ni == null) || !ni.isConnected()) {
            return -1;
        }

        NetworkInfo mobileNetworkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        NetworkInfo wifiNetworkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi is checked first, so when both Wi-Fi and mobile are connected the result is
        // TYPE_WIFI.
        if ((wifiNetworkInfo.isAvailable()) && (wifiNetworkInfo.isConnected())) {
            return ConnectivityManager.TYPE_WIFI;
        }

        if ((mobileNetworkInfo.isAvailable())
                && (mobileNetworkInfo.isConnected())) {
            return ConnectivityManager.TYPE_MOBILE;
        }
        // Also reached when the active network is connected but is neither Wi-Fi nor mobile.
        return -1;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private Context getContext() {
        NyonContext nyon = NyonComponent.getInstance().getNyonContext();
        return nyon.getAppContext();
    }
}
