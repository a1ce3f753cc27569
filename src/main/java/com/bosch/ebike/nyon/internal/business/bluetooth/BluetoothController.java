/*
 * Holds the shared Bluetooth adapter and the currently connected device. BluetoothConnector calls
 * setDevice once a link is up and getRemoteDevice to resolve an address. disconnectDevice,
 * disconnect and stopBluetoothService clear the device, release the Wi-Fi lock taken in setDevice,
 * report the change through BluetoothNotifier and cancel BluetoothConnector's threads. The
 * background listener runs as a foreground service started and stopped here.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.business.http.WifiLockManager;
import com.bosch.ebike.nyon.internal.registry.BluetoothNotifier;

import java.util.UUID;

/**
 * Provides access to bluetooth via Bluetooth adapter.
 */
public class BluetoothController {
    private static final String logTag = "a";

    private BluetoothDevice device;
    /**
     * Static but assigned in the private constructor, so it is null until getInstance has run
     * once, and also null when the platform has no adapter; getRemoteDevice and isBluetoothEnabled
     * check for that.
     */
    private static BluetoothAdapter adapter;
    /**
     * Used by BluetoothConnector.performHandshake: the request is written after connecting, a
     * one-byte reply equal to accept or reject marks the remote as supporting the handshake, and
     * only accept lets the connection go on.
     */
    public static final byte[] handshakeRequest = {0x2A};
    public static final byte[] handshakeAccept = {0x07};
    public static final byte[] handshakeReject = {0xD};
    private static UUID serviceUuid = UUID.fromString("a0030388-10ca-4184-8c54-d733b4f16f97");
    private static BluetoothController instance = null;

    private BluetoothController() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }

        return instance;
    }

    /**
     * Falls back to an all-zero address string when no device is set.
     */
    public String getDeviceAddress() {
        if (this.device == null) {
            return "00:00:00:00:00:00";
        }
        return this.device.getAddress();
    }

    public String getDeviceName() {
        if (this.device == null) {
            return "Bosch Nyon";
        }
        return this.device.getName();
    }

    /**
     * Called from BluetoothConnector once the handshake has passed; each call acquires the Wi-Fi
     * lock that disconnect and stopBluetoothService release.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
        WifiLockManager.getInstance().acquire();
    }

    /**
     * Does nothing unless a device is set and the given device has the same address, so an event
     * for another device leaves the current link alone.
     */
    public synchronized void disconnectDevice(BluetoothDevice device) {
        if (device == null || this.device == null || !device.getAddress().equals(this.device.getAddress())) {
            return;
        }
        disconnect();
    }

    /**
     * Returns the UUID of the bluetooth service.
     *
     * @return UUID of the service
     */
    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Start the bluetooth service manually.
     *
     * @param identifier the identifier to start the service with
     */
    public void startBluetoothService(final String identifier) {
        if (isBluetoothEnabled() == false) {
            return;
        }
        else {
            AppLog.debug(logTag, "startBluetoothServer(" + identifier + ")");
            AppLog.debug(logTag, "Starting bluetooth service...");
            Intent startIntent = new Intent(getContext(), BluetoothService.class);
            startIntent.putExtra("extraIdentifier", identifier);
            // ContextCompat picks startForegroundService or startService depending on the platform
            // level; the identifier travels as an intent extra.
            ContextCompat.startForegroundService(getContext(), startIntent);
        }
    }

    /**
     * Stop the bluetooth listener service.
     */
    public synchronized void stopBluetoothService() {
        AppLog.debug(logTag, "Stopping bluetooth service...");
        Intent stopServiceIntent = new Intent(getContext(), BluetoothService.class);
        getContext().stopService(stopServiceIntent);
        // With a device set it notifies with true (disconnect passes false), clears the device,
        // releases the lock and closes BluetoothConnector's connection; otherwise the service is
        // only stopped.
        if(device != null) {
            BluetoothNotifier.notifyConnectionChanged(device, true);
            device = null;
            WifiLockManager.getInstance().release();
            BluetoothConnector.getInstance().disconnect();
        }

    }

    /**
     * Disconnects from the current device.
     */
    private void disconnect() {
        // Releases the lock even when no device is set and always ends with
        // BluetoothConnector.disconnect, so its threads are cancelled either way.
        WifiLockManager.getInstance().release();
        if (this.device != null) {
            broadcastConnectionState(BluetoothProfile.STATE_DISCONNECTED);

            BluetoothNotifier.notifyConnectionChanged(device, false);
            AppLog.debug(logTag, "Sending bui disconnect message for " + device.getAddress());
            this.device = null;
        }
        BluetoothConnector.getInstance().disconnect();
    }

    /**
     * Broadcasts an intent with the new connection state.
     */
    private void broadcastConnectionState(int newState) {
        Intent intent = new Intent("remoteDevice.intent.action.connectionChanged");
        intent.putExtra("remoteDevice.intent.extra.connectionChanged.state", newState);
        getContext().sendBroadcast(intent);
    }

    public BluetoothDevice getRemoteDevice(final String address) {
        // Null when no adapter exists; the platform call throws on a malformed address, which
        // BluetoothConnector screens first with checkBluetoothAddress.
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * Checks whether bluetooth is enabled or disabled.
     *
     * @return True if bluetooth is enabled, false otherwise
     */
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Gets the executing context from nyon component
     */
    private Context getContext() {
        return NyonComponent.getInstance().getNyonContext().getAppContext();
    }
}
