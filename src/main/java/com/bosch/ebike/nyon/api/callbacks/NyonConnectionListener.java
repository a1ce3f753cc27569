package com.bosch.ebike.nyon.api.callbacks;

/**
 * Receives connect and disconnect notices; BluetoothNotifier passes the last four characters of
 * the device name, or a fixed fallback, as shortAddress.
 */
public interface NyonConnectionListener {
    /**
     * Invoked when the Nyon is connected.
     *
     * @param shortAddress the shortened device name.
     * @param address      the device address.
     */
    void onNyonConnected(String shortAddress, String address);

    /**
     * Invoked when the Nyon is disconnected.
     *
     * @param shortAddress    the shortened device name.
     * @param disconnectedBui flag passed on by the notifier
     */
    void onNyonDisconnected(String shortAddress, boolean disconnectedBui);

}
