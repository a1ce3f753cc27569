package com.bosch.ebike.nyon.internal.business.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.StateListener;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.HttpRequest;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.RequestSerializer;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing bluetooth
 * connections. It has a thread for connecting with a device, and a thread
 * for bluetooth communications with a device.
 */
public class BluetoothConnector {
    /**
     * Logging tag for every message from this class; the short value is used as it stands.
     */
    private static final String logTag = "b";
    /**
     * Service UUID for the RFCOMM socket made in ConnectThread; the remote side must offer the
     * same record.
     */
    private static UUID rfcommUuid = UUID.fromString("e8e10f95-1a70-4b27-9ccf-02010264e9c8");
    private static BluetoothConnector instance = null;

    /**
     * State codes used throughout: 0 no connection, 1 connecting, 2 connected.
     */
    private BluetoothConnector() {
        // 0: no connection
        setState(0);
    }

    /**
     * Gets the instance of the BluetoothConnector.
     */
    public synchronized static BluetoothConnector getInstance() {
        if (instance == null) {
            instance = new BluetoothConnector();
        }
        return instance;
    }

    /**
     * Connects the device with the address.
     *
     * @param address  address of client
     * @param listener {@link com.bosch.ebike.nyon.internal.business.StateListener} callback
     */
    public void connect(final String address, final StateListener listener) {
        // force is true, so an existing connection to the same address is always torn down and
        // rebuilt.
        connectDevice(address, listener, true);
    }

    /**
     * Cancels any thread currently running a connection and resets the state.
     */
    public synchronized void disconnect() {
        AppLog.debug(logTag, "Disconnecting...");
        // The connected thread is cancelled first so reads stop before the connect thread resets
        // the state.
        cancelConnectedThread();
        cancelConnectThread();

        // Set again even though ConnectThread.cancel already sets 0, because with no connect
        // thread nothing else resets a state of 2.
        setState(0);
        AppLog.debug(logTag, "SUCCESSFULLY DISCONNECTED OR ALREADY DISCONNECTED");
    }

    /**
     * Writes data to socket, then calls back failure or success message according to result via
     * {@link ConnectionListener} param.
     *
     * @param address Address of remote device
     * @param request {@link HttpRequest} to be sent
     * @param listener {@link ConnectionListener} to be informed about result
     */
    public synchronized void connectWithListener(final String address, final HttpRequest request,
            final ConnectionListener listener) {
        // The request is serialized before connecting, so each write later sends the same text.
        String data = new RequestSerializer(request).toString();

        // force is false, so an open connection to the same address is reused and the data is
        // written right away.
        connectDevice(address, new ConnectionCallback(data, listener), false);
    }

    /**
     * Connects the device with the address.
     *
     * @param address  address of client
     * @param listener {@link com.bosch.ebike.nyon.internal.business.StateListener} callback
     * @param force    force the connection
     */
    private synchronized void connectDevice(final String address, final StateListener listener, boolean force) {
        AppLog.debug(logTag, "Connecting to " + address + ", force: " + force);

        // Check if already connecting
        if (getState() == 1) {
            AppLog.debug(logTag, "Already connecting, failing connection");
            listener.onError();
            return;
        }

        // Check if we are already connected and the new address equals the old one
        if (isConnectedTo(address) && !force) {
            AppLog.debug(logTag, "Already connected to " + address + ", connection successful");
            // false means the data is sent once, since the handshake already ran on this
            // connection.
            listener.writeData(false);
            return;
        }

        // Disconnect any currently connected sessions
        disconnect();

        AppLog.debug(logTag, "ATTEMPT TO CONNECT TO REMOTE DEVICE: " + address);

        // Checked after disconnect(), so an invalid address still ends any current connection.
        if (BluetoothAdapter.checkBluetoothAddress(address) == false) {
            AppLog.debug(logTag, "NO CONNECTED REMOTE DEVICE WITH ADDRESS: " + address + " WAS FOUND");
            listener.onError();
            return;
        }

        // Saved before connecting so isConnectedTo compares against the address being connected.
        this.address = address;
        BluetoothDevice device = BluetoothController.getInstance().getRemoteDevice(address);
        startConnectThread(device, listener);
    }

    // The current address
    private String address;

    /**
     * Checks if the current connection with the smartphone is active and the new target address equals the old one.
     *
     * @param address The new target address
     * @return True if a connection is active and the addresses are equal, otherwise false
     */
    private boolean isConnectedTo(final String address) {
        // An address equal to the old one does not count while the state is 0 or 1.
        return getState() == 2 && address.equals(this.address);
    }

    private void abortConnection(ConnectionListener listener) {
        if (listener != null) {
            listener.onError();
        }
        disconnect();
    }

    private void notifyDisconnected(ConnectionListener listener) {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    // Member fields
    private int state;

    // Thread-threads
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * Returns the current state of bluetooth connection.
     *
     * @return Current state: 0 (none), 1 (connecting) or 2 (connected).
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Sets the state of bluetooth connection.
     *
     * @param newState New state to set
     */
    private synchronized void setState(int newState) {
        AppLog.debug(logTag, "Connection state changed from " + state + " to " + newState);
        state = newState;
    }

    /**
     * Guards writeAllowed so only one request is outstanding; a write waits until the reply
     * arrives, a read fails, or the timeout fires.
     */
    private final Object writeLock = new Object();
    private boolean writeAllowed = true;

    /**
     * Writes bytes to the socket.
     *
     * @param buffer   the bytes to write
     */
    private void writeBytes(final byte[] buffer, final ConnectionListener listener) {
        // Synchronize a copy of the ConnectedThread
        ConnectedThread r;
        // The state and thread are read under the connector lock, but the write runs outside it,
        // because it can block waiting on writeLock.
        synchronized (this) {
            if (state != 2 || connectedThread == null) {
                AppLog.debug(logTag, "Can't write bytes to remove device in state " + state);

                return;
            }
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(buffer, listener);
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    private void startConnectThread(final BluetoothDevice device, final StateListener listener) {
        setState(1);

        connectThread = new ConnectThread(device, listener);

        // the constructor resets the state to 0 when no socket could be created
        if (getState() == 0) {
            connectThread = null;
        } else {
            connectThread.start();
        }
    }

    /**
     * Cancels the current connect thread.
     */
    private void cancelConnectThread() {
        if (connectThread != null) {
            AppLog.debug(logTag, "Cancelling connect thread...");
            connectThread.cancel();
            connectThread = null;
        }
    }

    /**
     * Cancels the current connected thread.
     */
    private void cancelConnectedThread() {
        if (connectedThread != null) {
            AppLog.debug(logTag, "Cancelling connected thread...");
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Runs the handshake with the remote device
     *
     * @param socket the already connected socket
     * @return The status of the handshake in a boolean array (pos0 whether the remote supports the handshake,
     * pos1 whether the remote accepted the connection)
     */
    private boolean[] performHandshake(BluetoothSocket socket) throws IOException {
        boolean result = false;
        boolean notSupportedElseOrder = false;

        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();

        byte[] buffer = new byte[1];

        BluetoothDevice device = socket.getRemoteDevice();
        String address = device != null ? device.getAddress() : null;

        AppLog.debug(logTag, "SEND HANDSHAKE BYTE: " + ByteUtils.bytesToInt(BluetoothController.handshakeRequest)
                + " TO REMOTE DEVICE: " + address);
        outputStream.write(BluetoothController.handshakeRequest);
        outputStream.flush();

        try {
            long timeOutProtection = System.currentTimeMillis();
            long timeOut = 3000;
            // Busy-waits on available() with no sleep, using up to 3000 ms of CPU before giving up
            // with a timeout.
            while (inputStream.available() < 1) {
                if (System.currentTimeMillis() - timeOutProtection > timeOut) {
                    throw new IOException("Timeout");
                }
            }

            inputStream.read(buffer);
            AppLog.debug(logTag, "READ HANDSHAKE BYTE: " + ByteUtils.bytesToInt(buffer));

            boolean handshakeSupported =
                    Arrays.equals(buffer, BluetoothController.handshakeAccept) || Arrays.equals(buffer,
                            BluetoothController.handshakeReject);
            AppLog.debug(logTag, "Remote device supports handshake: " + handshakeSupported);

            if (handshakeSupported == false) {
                notSupportedElseOrder = false;
                // An unknown first byte means the remote sent other data; one read of up to 8192
                // bytes drops it from the stream.
                inputStream.read(new byte[8192]);
                result = false;
            } else {
                notSupportedElseOrder = true;
                result = Arrays.equals(buffer, BluetoothController.handshakeAccept);
                AppLog.debug(logTag, "Remote device did accept connection: " + result);
            }
        } catch (IOException timeoutException) {
            AppLog.debug(logTag, "TIMEOUT READ HANDSHAKE BYTE");
            notSupportedElseOrder = false;
        }

        return new boolean[]{notSupportedElseOrder, result};
    }

    /**
     * This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private boolean running = true;

        // Callback after writing the data to output stream
        private ConnectionListener writeListener;
        private Handler handler;

        /**
         * Constructor of connectedThread. Creates objects for input and output streams.
         *
         * @param socket The BluetoothSocket on which the connection was made
         */
        public ConnectedThread(BluetoothSocket socket) {
            // Thread name ends with the remote address so log lines can be matched to a device.
            setName(getName() + "-" + ConnectedThread.class.getSimpleName() + "-" + socket.getRemoteDevice().getAddress());
            this.socket = socket;

            this.handler = new Handler(Looper.getMainLooper());
            // Create the in- and output streams
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                // On failure, the streams stay null; run() then fails on its first read.
                abortConnection();
            }

            // Assign the streams to the global variables
            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[8192];

            while (running) {
                try {
                    // Blocks until data arrives; any reply, whatever its length, is taken as the
                    // end of the current request.
                    int bytes = inputStream.read(buffer);
                    AppLog.debug(logTag, "DID READ FROM REMOTE DEVICE " + bytes + " BYTES");
                    // A reply is passed to the listener as onCompleted: the request finished.
                    notifyDisconnected(writeListener);
                    AppLog.debug(logTag, "DID END READING FROM REMOTE DEVICE WITH SUCCESS");
                    finishWrite();
                } catch (IOException ex) {
                    // When running is false, cancel() closed the socket on purpose, so the read
                    // error is not reported as an abort.
                    if (running) {
                        abortConnection();
                        AppLog.debug(logTag, "READING FROM REMOTE DEVICE DID FAIL");
                        finishWrite();
                    }
                }
            }
        }

        public void write(byte[] buffer, ConnectionListener listener) {
            synchronized (writeLock) {
                while (writeAllowed == false) {
                    try {
                        AppLog.debug(logTag, "WAITING TO WRITE...");
                        // The interrupt is swallowed and the loop waits again, so a writer only
                        // leaves once writeAllowed is true.
                        writeLock.wait();
                    } catch (InterruptedException ex) {
                        // swallow
                    }
                }

                writeAllowed = false;
                writeListener = listener;
                // After 20000 ms without a reply, the request is aborted and the connection
                // closed, so a late reply cannot be taken for the next request's.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        abortConnection();
                    }
                }, 20000L);
                AppLog.debug(logTag, "DATA SENT TO REMOTE DEVICE: " + ByteUtils.bytesToString(buffer));

                try {
                    outputStream.write(buffer);
                    outputStream.flush();
                } catch (IOException e) {
                    abortConnection();
                    AppLog.debug(logTag, "WRITING TO REMOTE DEVICE DID FAIL");
                }
            }
        }

        private void abortConnection() {
            ConnectionListener listener = writeListener;
            writeListener = null;
            BluetoothConnector.this.abortConnection(listener);
        }

        private void finishWrite() {
            synchronized (writeLock) {
                // Removes every pending callback on this handler, which clears the timeout of the
                // request that just ended.
                handler.removeCallbacksAndMessages(null);
                writeListener = null;
                AppLog.debug(logTag, "NOTIFY WRITING THREAD...");
                writeAllowed = true;
                writeLock.notify();
            }
        }

        /**
         * Stops the connected thread and closes the socket.
         */
        public void cancel() {
            running = false;
            // Drops a pending timeout and runs it at once, so the pending listener is told and
            // the write slot is freed.
            handler.removeCallbacksAndMessages(null);
            handler.post(new ConnectionTimeoutTask(writeListener));
            try {
                socket.close();
            } catch (IOException e) {
                // Swallow
            }
            // Clears the shared field under the connector lock so writeBytes never reads a thread
            // that was half torn down.
            synchronized (BluetoothConnector.this) {
                connectedThread = null;
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the
     * connection either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final StateListener listener;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device, StateListener listener) {
            setName(getName() + "-" + ConnectThread.class.getSimpleName() + "-" + device.getAddress());
            this.listener = listener;
            this.device = device;

            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(rfcommUuid);
            } catch (IOException e) {
                AppLog.debug(logTag, "Bluetooth not available, or insufficient permissions");
            }

            socket = tmp;

            // Calls fail() here so startConnectThread sees state 0 and does not start the thread.
            if (socket == null) {
                fail();
            }
        }

        public void run() {
            try {
                // Skips connect when the socket is already connected.
                if (socket.isConnected() == false) {
                    socket.connect();
                }
            } catch (IOException e) {
                AppLog.debug(logTag, "COULD NOT CONNECT TO: " + device.getAddress() + ", REASON: " + e.getMessage());
                fail();
                return;
            }

            // wait a little bit before the handshake
            try {
                // A pause of 1000 ms before sending the handshake byte; an interrupt only shortens
                // it.
                sleep(1000);
            } catch (InterruptedException e1) {
                //swallow
            }

            try {
                boolean[] handshake = performHandshake(socket);
                boolean supported = handshake[0];
                boolean success = handshake[1];

                if (supported && !success) {
                    AppLog.debug(logTag, "CONNECTION TO " + socket.getRemoteDevice().getAddress() + " WAS REJECTED BY REMOTE! - " +
                            "HANDSHAKE FAILED");
                    cancel();
                    listener.onRejected();
                } else {
                    // A remote without handshake support gets the data sent twice.
                    onConnected(!supported);
                }
            } catch (IOException e) {
                fail();
                AppLog.debug(logTag, e.toString());
            }
        }

        private void fail() {
            cancel();
            listener.onError();
        }

        public void cancel() {
            // Resets the state to 0 on every cancel, including a rejected handshake and
            // disconnect().
            setState(0);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Swallow
                }
            }
            synchronized (BluetoothConnector.this) {
                connectThread = null;
            }
        }

        /**
         * Start the ConnectedThread to begin managing a bluetooth connection.
         *
         * @param sendTwice whether to send the data twice
         */
        private void onConnected(boolean sendTwice) {
            // State, device and thread change together under the connector lock so writeBytes sees
            // either the whole connection or none of it.
            synchronized (BluetoothConnector.this) {
                setState(2);

                BluetoothController.getInstance().setDevice(socket.getRemoteDevice());

                connectedThread = new ConnectedThread(socket);
            }

            AppLog.debug(logTag, "CONNECTED");
            // Started before writeData so the reply reader is running before the first request is
            // written.
            connectedThread.start();
            listener.writeData(sendTwice);

            synchronized (BluetoothConnector.this) {
                connectThread = null;
            }
        }
    }

    private class ConnectionCallback implements StateListener {
        private String data;
        private ConnectionListener listener;

        public ConnectionCallback(String data, ConnectionListener listener) {
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void writeData(final boolean sendTwice) {
            // write on a separate thread
            Thread writeThread = new Thread(new Runnable() {
                public void run() {
                    writeBytes(data.getBytes(), listener);
                    if (sendTwice) {
                        writeBytes(data.getBytes(), listener);
                    }
                }
            });

            writeThread.start();
        }

        @Override
        public void onError() {
            if (listener != null) {
                listener.onFailure();
            }
        }

        @Override
        public void onRejected() {
            if (listener != null) {
                listener.onRejected();
            }
        }
    }

    /**
     * Posted to the main looper when the connection is cancelled; it aborts the pending request
     * and lets the next writer continue.
     */
    private class ConnectionTimeoutTask implements Runnable {
        private ConnectionListener listener;

        private ConnectionTimeoutTask(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            AppLog.debug(logTag, "CONNECTION TIMEOUT");
            if (listener != null) {
                listener.onError();
            }

            // Frees the write slot for a writer waiting on this connection.
            synchronized (writeLock) {
                AppLog.debug(logTag, "NOTIFY WRITING THREAD...");
                writeAllowed = true;
                writeLock.notify();
            }
        }
    }
}
