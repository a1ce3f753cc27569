/*
 * Runs the Bluetooth side of the proxy on its own thread. readLoop reads each frame's header from
 * the socket wrapper's input stream and hands the frame to the ProxySession of its connection,
 * creating the connection and session the first time an ID appears. All connections live in the
 * one Channel built in the constructor. A bad control byte, an early end of stream or an
 * IOException closes the thread: it closes every session in the channel, closes the Bluetooth
 * socket and asks BluetoothController to disconnect the device. Sessions use this thread as their
 * close listener.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothSocketWrapper;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ProxyThread extends Thread implements ProxyCloseable {

    private static final String TAG = "a";
    private boolean running;
    private Channel channel;
    private BluetoothSocketWrapper socketWrapper = null;

    public ProxyThread(BluetoothSocketWrapper socket, String name) {
        // Default thread name plus the class name and the given name, for example
        // "Thread-3-ProxyThread-" followed by name.
        setName(getName() + "-" + ProxyThread.class.getSimpleName() + "-" + name);
        // The one channel for all connections; the channel ID read from each frame is not used to
        // pick it.
        channel = new Channel(ByteUtils.intToBytes(1));
        this.socketWrapper = socket;
    }

    @Override
    public void run() {
        // Set here rather than in the constructor; closeSocket clears it so the loop stops after
        // the current frame.
        running = true;

        readLoop(socketWrapper);
    }

    @Override
    public synchronized void close() {
        closeSocket();
    }

    public synchronized void closeSocket() {
        running = false;

        // Closes the sessions before the Bluetooth socket; each session's closeSocket also removes
        // its connection from the channel.
        channel.closeAll();

        if (socketWrapper == null) {
            AppLog.debug(TAG, "Closing Bluetooth connection when no socket available, ignoring");
            return;
        }

        BluetoothDevice connectedDevice = socketWrapper.getRemoteDevice();
        AppLog.debug(TAG, "Closing Bluetooth socket with " + connectedDevice);
        try {
            socketWrapper.close();
            // Nulled only after a successful close, so a later call logs and returns at the null
            // check.
            socketWrapper = null;
            AppLog.debug(TAG, "Bluetooth socket is now closed");
        } catch (IOException e) {
            AppLog.debug(TAG, "The bluetooth socket could not be closed, ignoring (" + e.toString() + ")");
        } finally {
            // In finally, so the controller is told to disconnect even when close() throws.
            BluetoothController.getInstance().disconnectDevice(connectedDevice);
        }
    }

    private void readLoop(BluetoothSocketWrapper socketWrapper) {

        while (running) {
            try {

                final InputStream inputStream = socketWrapper.getInputStream();

                // Check control byte
                byte[] controlByte = new byte[1];
                // A plain read: at end of stream it returns -1 and the array keeps its default 0,
                // which fails the check below and closes the thread.
                inputStream.read(controlByte);
                AppLog.verbose(TAG, "CONTROL BYTE :    " + ByteUtils.bytesToInt(controlByte));
                AppLog.verbose(TAG, "INPUT_HEX__(control byte): " + ByteUtils.bytesToHex(controlByte));

                if (!Arrays.equals(
                        controlByte, Connection.getControlByte())) {
                    AppLog.warn(TAG, "INVALID CONTROL BYTE RECEIVED:    " + ByteUtils.bytesToInt(controlByte));
                    close();
                    return;
                }

                // A -1 result, whether from end of stream or decoded from the bytes, closes the
                // thread; any other value is only logged.
                final int channelId = readChannelId(inputStream);
                if (channelId == -1) {
                    AppLog.debug(TAG, "Failed to read channel ID");
                    close();
                    return;
                }

                // Looks up the connection by ID in the shared channel, so frames with the same ID
                // keep adding to one Connection's buffer.
                Connection workingConnection = readConnection(inputStream, channel);
                if (workingConnection == null) {
                    AppLog.debug(TAG, "Failed to create connection");
                    close();
                    return;
                }

                // Runs synchronously on this thread, so the session's read state must consume the
                // rest of the frame before the next control byte is read.
                dispatchToConnection(socketWrapper.getSocket(), workingConnection);

            } catch (IOException e) {
                AppLog.warn(TAG, "Exception during connection initialization", e);
                close();
                break;
            }
        }
    }

    private int readChannelId(InputStream inputStream) throws IOException {
        byte[] channelIdBytes = new byte[4];
        if (!readFully(inputStream, channelIdBytes)) {
            AppLog.warn(TAG, "Failed to read channel ID from stream (EOF)");
            return -1;
        }

        final int channelId = ByteUtils.bytesToInt(channelIdBytes);
        AppLog.verbose(TAG, "INPUT_HEX__(channel id): " + ByteUtils.bytesToHex(channelIdBytes));
        AppLog.verbose(TAG, "Channel ID read from device: " + channelId);

        return channelId;
    }

    private Connection readConnection(InputStream inputStream, Channel usingChannel) throws IOException {
        byte[] connectionIdBytes = new byte[4];
        if (!readFully(inputStream, connectionIdBytes)) {
            AppLog.warn(TAG, "Failed tor read connection ID from stream (EOF)");
            return null;
        }

        final int connectionId = ByteUtils.bytesToInt(connectionIdBytes);
        AppLog.verbose(TAG, "INPUT_HEX__(connection id): " + ByteUtils.bytesToHex(connectionIdBytes));
        AppLog.verbose(TAG, "Connection ID read from device: " + connectionId);

        Connection connection = usingChannel.getConnection(connectionId);
        if (connection == null) {
            // A new connection is keyed by the 4 bytes just read and starts without a session;
            // dispatchToConnection attaches one.
            connection = new Connection(connectionIdBytes, usingChannel);
            usingChannel.addConnection(connection);
        }

        return connection;
    }

    /**
     * Fills the whole buffer or reports end of stream. Each read asks only for the missing tail at
     * the current offset, so 4 bytes arriving as 3 then 1 still complete. Returns false on -1 even
     * if some bytes were already stored, and an empty buffer returns true without reading.
     */
    static boolean readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int count = inputStream.read(buffer, offset, buffer.length - offset);
            if (count == -1) {
                return false;
            }
            offset += count;
        }
        return true;
    }

    private void dispatchToConnection(BluetoothSocket bluetoothSocket, Connection connection) {
        AppLog.verbose(TAG, "Reading from Bluetooth stream...");

        // Dispatch connection to handlers
        ProxySession handler = connection.getHandler();
        if (handler == null) {
            // This thread is the close listener, so closing the session through close() closes the
            // whole Bluetooth link.
            handler = new ProxySession(connection, bluetoothSocket, this);
            connection.setHandler(handler);
        }
        // Resets to the read state on every frame, whatever state the previous frame left the
        // session in.
        handler.setHandler(handler.getReadHandler());
        handler.readFromBluetooth();
    }

}
