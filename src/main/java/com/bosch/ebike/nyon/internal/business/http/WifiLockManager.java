/*
 * Keeps a full-mode Wi-Fi lock as a lazily created singleton while the device is offline. acquire
 * takes the lock only when it is not held and the NetworkMonitor reports offline, registers a
 * handler for network-state messages, and restarts a three-minute auto-release timer. The lock is
 * released by that timer, by an explicit release, or when the handler sees a CONNECTED state with
 * network type 0. Both methods synchronize on the lock object.
 */
package com.bosch.ebike.nyon.internal.business.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.registry.NetworkMonitor;

public class WifiLockManager {
    private static WifiLockManager instance;
    private final WifiManager.WifiLock wifiLock;

    private Handler stateHandler;
    private Handler timeoutHandler;

    private WifiLockManager() {
        stateHandler = new NetworkStateHandler(Looper.getMainLooper());
        wifiLock = ((WifiManager) getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "wlm.wifiLock.tag");
    }

    private Context getAppContext() {
        return NyonComponent.getInstance().getNyonContext().getAppContext();
    }

    public static synchronized WifiLockManager getInstance() {
        if (instance == null) {
            instance = new WifiLockManager();
        }
        return instance;
    }

    public void acquire() {
        synchronized (wifiLock) {
            if (!wifiLock.isHeld() && !NetworkMonitor.getInstance().isOnline()) {
                // The handler is registered under its own hashCode, and release unregisters it
                // again.
                NetworkMonitor.getInstance().registerHandler(stateHandler, stateHandler.hashCode());
                wifiLock.acquire();
            }
            // Each acquire while the lock is held restarts the timer: the earlier task is removed
            // and a new 180000 ms (3 * 60 * 1000) release is posted.
            if (wifiLock.isHeld()) {
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                timeoutHandler = new Handler(Looper.getMainLooper());
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WifiLockManager.this.release();
                    }
                }, 3 * 60 * 1000);
            }
        }
    }

    public void release() {
        synchronized (wifiLock) {
            // Releasing only a held lock, and unregistering the handler only then, keeps repeat
            // calls from the timer or the handler harmless.
            if (wifiLock.isHeld()) {
                wifiLock.release();
                NetworkMonitor.getInstance().unregisterHandler(stateHandler);
            }
        }
    }

    //++++++++++++++++++++++++++++++++++++++++
    //                 Inner classes
    //++++++++++++++++++++++++++++++++++++++++
    private class NetworkStateHandler extends Handler {

        public NetworkStateHandler(Looper main) {
            super(main);
        }

        @Override
        public void handleMessage(Message msg) {
            int extra = msg.getData().getInt("network.stateListener.state.extra");
            // The bundle holds the ordinal of a ConnectionState, which is mapped back to the enum
            // constant through values().
            NetworkMonitor.ConnectionState state = NetworkMonitor.ConnectionState.values()[extra];
            if (NetworkMonitor.ConnectionState.CONNECTED.equals(state) && NetworkMonitor.getInstance().getNetworkType() == 0) {
                release();
            }
        }
    }
}
