/*
 * Ties one proxied connection to a TCP socket and drives it through a swappable ProxyState. The
 * state's read, process and write calls run through readFromBluetooth, writeProcessRequest and
 * writeToBluetooth, which log and swallow any exception. A session starts in the read state;
 * closeWithNotify switches to the close state, writes once, then closes. Closing is synchronized
 * and guarded by the open flag, so it runs once: it closes the TCP socket, removes the connection
 * from its channel and, through close(), tells the close listener.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy;

import android.bluetooth.BluetoothSocket;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.AbstractReadState;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.AbstractWriteState;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.ProxyState;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.ReadState;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.RelayThread;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.WriteState;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.net.Socket;

public class ProxySession implements ProxyCloseable {

    private static final String TAG = "d";
    private Connection connection;
    private ProxyState handler;
    private Socket proxySocket;
    private boolean open;
    /**
     * Static, so all sessions share it and each constructor overwrites it; getBluetoothSocket
     * returns the socket of the most recently built session.
     */
    private static BluetoothSocket bluetoothSocket;
    private AbstractReadState readHandler;
    private AbstractWriteState closeHandler;
    private RelayThread listener;
    private ProxyCloseable closeListener;

    public ProxySession(Connection connection, BluetoothSocket bluetoothSocket, ProxyCloseable closeListener) {
        this.connection = connection;
        ProxySession.bluetoothSocket = bluetoothSocket;
        // Both states are built once here and reused; ProxyThread puts the read state back before
        // each frame.
        readHandler = new ReadState(this, bluetoothSocket);
        closeHandler = new WriteState(this);
        this.handler = readHandler;
        this.closeListener = closeListener;
        this.open = true;
    }

    public static BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    public Socket getProxySocket() {
        return proxySocket;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isOpen() {
        return open;
    }

    public void readFromBluetooth() {
        try {
            this.handler.read();
        } catch (Exception e) {
            // Continue execution
            AppLog.warn(TAG, "Failed to read from BT stream, ignoring", e);
        }
    }

    public void writeProcessRequest() {
        try {
            this.handler.process();
        } catch (Exception e) {
            // Continue execution
            AppLog.warn(TAG, "Failed to write process request, ignoring", e);
        }
    }

    public void writeToBluetooth() {
        try {
            this.handler.write();
        } catch (Exception e) {
            // Continue execution
            AppLog.warn(TAG, "Failed to write to BT stream, ignoring", e);
        }
    }

    @Override
    public void close() {
        // When ProxyThread is the close listener, its close() runs channel.closeAll(), which
        // reaches this session again, but open is already false so closeSocket returns at once.
        closeSocket();

        if (closeListener != null) {
            closeListener.close();
        }
    }

    public synchronized void closeSocket() {
        if (!open) return;
        // Cleared before any closing work, so a second caller or a re-entry through the channel
        // stops at the guard.
        open = false;

        // Close the socket
        AppLog.debug(TAG, "Closing proxy socket...");
        if (proxySocket != null) {
            try {
                proxySocket.close();
                proxySocket = null;
            } catch (IOException e) {
                AppLog.warn(TAG, "Failed to close proxy socket, ignoring", e);
            }
        }

        // Removes the connection from the channel even when closing the TCP socket failed.
        connection.close();
        AppLog.debug(TAG, "Proxy socket closed!");
    }

    public synchronized void closeWithNotify() {
        if (!open) return;

        AppLog.debug(TAG, "Notify remote device that socket is closing...");
        // Swaps in a copy with status and data length from intToBytes(0) and no accumulated
        // payload, keeping the same ID, channel, host and port. The later closeSocket therefore
        // removes that same ID from the channel.
        connection = createConnection();
        // The close state must be set before writeToBluetooth, and closeSocket comes last so the
        // notification goes out before the TCP socket closes and the connection leaves the
        // channel.
        setHandler(getCloseHandler());
        writeToBluetooth();

        closeSocket();
    }

    public boolean ensureSocket(byte[] host, byte[] port) {

        // Any existing socket is returned as it is; a new one is created only while the field is
        // null, which closeSocket restores after a successful close.
        if (proxySocket != null) {

            return true;
        }

        return createProxySocket(host, port);
    }

    public boolean createProxySocket(byte[] host, byte[] port) {

        try {
            // The Socket(String, int) constructor resolves the host and connects at once, blocking
            // the calling thread; resolution and connect failures are IOExceptions and give false.
            proxySocket = new Socket(ByteUtils.bytesToString(host), ByteUtils.bytesToInt(port));

            AppLog.debug(TAG, "Proxy socket created: " + ByteUtils.bytesToString(host));
        } catch (IOException e) {
            AppLog.warn(TAG, "Failed to create proxy socket", e);
            return false;
        }

        return true;
    }

    public void setHandler(ProxyState handler) {
        this.handler = handler;
    }

    public AbstractReadState getReadHandler() {
        return readHandler;
    }

    public RelayThread getListener() {
        return listener;
    }

    public void setListener(RelayThread listener) {
        this.listener = listener;
    }

    public AbstractWriteState getCloseHandler() {
        return closeHandler;
    }

    private Connection createConnection() {
        Connection con = new Connection(connection.getConnectionId(), connection.getChannel());
        con.setStatusBytes(ByteUtils.intToBytes(0));
        con.setData(ByteUtils.intToBytes(0));
        con.setHostLengthBytes(connection.getHostLengthBytes());
        con.setHostAddressBytes(connection.getHostAddressBytes());
        con.setPortBytes(connection.getPortBytes());
        con.setHandler(this);

        return con;
    }
}
