/*
 * Base thread for processing states. While such a state is active, any attempt to read from or
 * write to Bluetooth through it throws an Exception.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

public abstract class RelayThread extends Thread implements ProxyState {
    private static final String TAG = "l";

    @Override
    public void read() throws Exception {
        throw new Exception("Wrong state exception: Cannot read from bluetooth in process state");
    }

    @Override
    public void write() throws Exception {
        throw new Exception("Wrong state exception: Cannot write to bluetooth in process state");
    }
}
