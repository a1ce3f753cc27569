/*
 * Sends Bluetooth connection changes to the listeners that the current NyonContext returns from
 * getConnectedNyons. Each notify call fetches that list fresh from NyonComponent, so a NyonContext
 * must be set beforehand. When the device reports no name, listeners receive a fixed default
 * label. Otherwise the name comes from BluetoothController rather than from the device argument,
 * shortened with StringUtils.lastChars.
 */
package com.bosch.ebike.nyon.internal.registry;

import android.bluetooth.BluetoothDevice;

import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;
import com.bosch.ebike.nyon.internal.business.http.StringUtils;

import java.util.List;

public class BluetoothNotifier {

    public static void notifyDeviceConnected(BluetoothDevice device) {
        List<NyonConnectionListener> listeners = getListeners();
        String shortDeviceName = getDeviceName(device);
        for (NyonConnectionListener observer : listeners) {
            observer.onNyonConnected(shortDeviceName, device.getAddress());
        }
    }

    /**
     * Despite its name, this always calls onNyonDisconnected, passing isBui through as the
     * disconnectedBui flag.
     */
    public static void notifyConnectionChanged(BluetoothDevice device, boolean isBui) {
        List<NyonConnectionListener> listeners = getListeners();
        String shortDeviceName = getDeviceName(device);
        for (NyonConnectionListener observer : listeners) {
            observer.onNyonDisconnected(shortDeviceName, isBui);
        }
    }

    private static List<NyonConnectionListener> getListeners() {
        return NyonComponent.getInstance().getNyonContext().getConnectedNyons();
    }

    private static String getDeviceName(BluetoothDevice device) {
        String vsn;
        if (device.getName() == null) {
            vsn = "Bosch Nyon";
        } else {
            // The device argument only chooses the branch; the name actually shortened is the one
            // BluetoothController holds.
            vsn = StringUtils.lastChars(BluetoothController.getInstance().getDeviceName(), 4);
        }
        return vsn;
    }
}
