/*
 * Base for processing states that relay bytes to Bluetooth through the session's Connection.
 * readChunk pulls up to 8 KiB from a stream and hands it to forward. forward stores a length
 * prefix and the payload on the connection, switches the session to its close handler and triggers
 * the Bluetooth write. End of stream or a read error closes the session instead.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.Connection;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamRelay extends RelayThread {

    private static final String TAG = "k";
    /**
     * Static, so a single value is shared by every instance and subclass in log messages.
     */
    protected static String streamName = "";
    protected ProxySession proxy;
    protected Connection connection;
    protected boolean running;

    public StreamRelay(ProxySession proxy) {
        this.proxy = proxy;
        this.connection = proxy.getConnection();
    }

    @Override
    public void run() {
        running = true;
    }


    protected void readChunk(InputStream inputStream) {
        final int BUFFER_LENGTH = 8 * 1024;
        int bytesRead;
        byte[] buffer = new byte[BUFFER_LENGTH];
        try {
            bytesRead = inputStream.read(buffer);
        } catch (IOException e) {
            AppLog.warn(TAG, "Exception", e);
            AppLog.debug(TAG, "___Error reading from " + streamName + "! _______");
            close();
            return;
        }
        AppLog.verbose(TAG, "___READING FROM " + streamName + ":_________bytesRead__________   " + bytesRead);

        // The lock is held over both forward and close, so neither interleaves with other code
        // holding Connection.LOCK.
        synchronized (Connection.LOCK) {
            if (bytesRead < 0) {
                //end of stream -> end processing
                AppLog.debug(TAG, "___DONE READING FROM " + streamName + " - END OF " + streamName);
                close();
            } else if (bytesRead == BUFFER_LENGTH) {
                forward(buffer);
            } else {
                // A short read, say 3000 bytes, is copied into a 3000-byte array because forward
                // sends data.length as the length prefix. A zero-byte read forwards an empty
                // array.
                byte[] trimmed = new byte[bytesRead];
                System.arraycopy(buffer, 0, trimmed, 0, bytesRead);
                forward(trimmed);
            }
        }
    }

    protected void forward(byte[] data) {
        // If the session is no longer open, the data is discarded.
        if (!proxy.isOpen()) return;
        connection.setData(ByteUtils.intToBytes(data.length));
        connection.setDataBuffer(data);
        AppLog.verbose(TAG, "___DONE READING FROM " + streamName);
        AppLog.verbose(TAG, "______***DATA LENGTH set " + ByteUtils.bytesToInt(connection
                .getData()));
        proxy.setHandler(proxy.getCloseHandler());
        proxy.writeToBluetooth();
    }

    protected void close() {
        running = false;
        proxy.closeWithNotify();
    }
}
