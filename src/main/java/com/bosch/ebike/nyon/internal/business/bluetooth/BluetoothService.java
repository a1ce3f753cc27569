/*
 * Runs as a foreground Android service that waits for one specific Nyon, named by the start
 * intent, to connect over an RFCOMM server socket. A BluetoothServerThread accepts sockets, keeps
 * only one whose remote name matches the expected identifier, and runs an optional one-byte
 * handshake. It then hands the socket to a ProxyThread stored in the service's connection field. A
 * NyonConnectionListener updates the foreground notification on connect and disconnect and
 * restarts the server after an unplanned disconnect of the expected Nyon. The notification's stop
 * action broadcasts to StopBluetoothReceiver, which blocks further connects through a preference
 * and posts a location event on the event bus.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.location.LocationEnabledState;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.contracts.NyonIdentity;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.NyonContext;
import com.bosch.ebike.nyon.internal.business.bluetooth.message.Message;
import com.bosch.ebike.nyon.internal.business.bluetooth.message.RequestMessage;
import com.bosch.ebike.nyon.internal.business.bluetooth.message.ResponseMessage;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxyThread;
import com.bosch.ebike.nyon.internal.business.http.StringUtils;
import com.bosch.ebike.nyon.internal.registry.BluetoothNotifier;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class BluetoothService extends Service {
    private static final String TAG = BluetoothService.class.getSimpleName();

    private BroadcastReceiver stopReceiver = new StopBluetoothReceiver();

    private NyonContext appComponent;
    private ProxyThread connection;
    private String nyonIdentifier;
    private BluetoothServerThread serverThread;
    private NyonConnectionListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy; the action matches the broadcast
        // PendingIntent attached to the notification's stop button.
        registerReceiver(stopReceiver, new IntentFilter("nyon.stop.bt"));
        appComponent = NyonComponent.getInstance().getNyonContext();
        final NyonIdentity identity = appComponent.getNyonIdentity();
        // At this point nyonIdentifier is still null, because onStartCommand has not yet set it.
        startForegroundNotification(identity);
        listener = new NyonConnectionListener() {
            @Override
            public void onNyonConnected(String id, String address) {
                // RequestMessage content is resolved through getStringResource in
                // buildNotification, while ResponseMessage content uses getStringValue.
                updateNotification(identity, new RequestMessage(id));
            }

            @Override
            public void onNyonDisconnected(String id, boolean onDemand) {
                // Disconnects requested on demand neither change the notification nor trigger a
                // reconnect.
                if (onDemand) {
                    AppLog.debug(TAG, "Nyon " + id + " disconnected on demand, ignoring");
                    return;
                }
                updateNotification(identity, new ResponseMessage(nyonIdentifier));
                // Only the Nyon this service was started for triggers a restart of the server; the
                // null check covers a disconnect that arrives before any start intent.
                if (nyonIdentifier != null && nyonIdentifier.equals(id)) {
                    AppLog.debug(TAG, "Nyon " + id + " disconnected, starting server thread to reconnect");
                    startServerIfNeeded();
                } else {
                    AppLog.debug(TAG, "Unexpected Nyon " + id + " disconnected, ignoring");
                }
            }
        };
        appComponent.addListener(listener);
        AppLog.debug(TAG, "Bluetooth service has been created");
    }

    private void startForegroundNotification(NyonIdentity identity) {
        // NotificationChannel exists only from API 26, and the channel must exist before a
        // notification on "nyon-channel" can be shown there.
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }
        // The same id, 1994, is used in updateNotification, so later updates replace this
        // foreground notification instead of adding a new one.
        startForeground(1994,
                buildNotification(identity, new ResponseMessage(nyonIdentifier))
        );
    }

    private Notification buildNotification(NyonIdentity identity, Message content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "nyon-channel");
        builder.setContentTitle(identity.getDeviceName());
        builder.setSmallIcon(identity.getVersionCode());
        builder.setContentIntent(identity.getPendingIntent());
        builder.setVibrate(new long[]{0L});
        // The stop action sends the "nyon.stop.bt" broadcast that stopReceiver, registered in
        // onCreate, handles.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent("nyon.stop.bt"), 0);
        builder.addAction(identity.getSdkVersion(), identity.getPackageName(), stopIntent);
        String event = content.getValue();
        builder.setContentText(content instanceof RequestMessage ? identity.getStringResource(event) : identity.getStringValue(event));
        return builder.build();
    }

    private void updateNotification(NyonIdentity identity, Message content) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = buildNotification(identity, content);
        notificationManager.notify(1994, notification);
    }

    private void createNotificationChannel() {
        NotificationChannel chan = new NotificationChannel(
                "nyon-channel", "Nyon", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "Destroying bluetooth service");
        // The receiver goes first so that no stop action is handled while the server thread and
        // proxy are torn down.
        unregisterReceiver(stopReceiver);
        stopServerThread();
        closeConnection();
        appComponent.removeListener(listener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT makes the system redeliver this intent after the service is
        // killed and restarted, so the identifier is restored then.
        nyonIdentifier = intent.getStringExtra("extraIdentifier");
        AppLog.debug(TAG, "Request to (re)start service, connecting to Nyon " + nyonIdentifier);
        startServerIfNeeded();
        startForegroundNotification(appComponent.getNyonIdentity());
        return START_REDELIVER_INTENT;
    }

    /**
     * Starts the bluetooth server thread if:
     * a) the server thread is not currently running
     * b) the current server thread is not waiting for the provided Nyon to connect
     */
    private void startServerIfNeeded() {
        // Any existing proxy connection is closed first, so every path below starts from a state
        // with no active link.
        closeConnection();
        if (BluetoothController.getInstance().isBluetoothEnabled()) {
            // There are three cases: no live server, so start one; a live server waiting for
            // another identifier, so replace it; or a live server already waiting for this
            // identifier, so leave it alone.
            if (serverThread == null || !serverThread.running) {
                startServerThread();
            } else if (!nyonIdentifier.equals(serverThread.nyonIdentifier)) {
                stopServerThread();
                startServerThread();
            } else {
                AppLog.debug(TAG, "Ignoring request to start Bluetooth server thread, server already running waiting for Nyon "
                        + nyonIdentifier + " to connect");
            }
        } else {
            AppLog.debug(TAG, "Bluetooth server thread could not be started! Reason: " +
                    "bluetooth is not enabled!");
        }
    }

    /**
     * Starts the bluetooth server thread
     */
    private void startServerThread() {
        AppLog.debug(TAG, "Starting bluetooth server thread for " + nyonIdentifier);
        // The constructor opens the server socket on the calling thread; run then blocks in accept
        // on the new thread.
        serverThread = new BluetoothServerThread(nyonIdentifier);
        serverThread.start();
    }

    /**
     * Stops the bluetooth server thread
     */
    private void stopServerThread() {
        if (serverThread != null) {
            AppLog.debug(TAG, "Stopping bluetooth server thread for " + serverThread.nyonIdentifier);
            serverThread.stopServer();
            serverThread = null;
        }
    }

    /**
     * Close any open Bluetooth connection, if not null
     */
    private synchronized void closeConnection() {
        if (connection != null) {
            AppLog.debug(TAG, "Closing open Bluetooth connection");
            connection.closeSocket();
            connection = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * A thread which establishes a connection with the Nyon bike computer.
     * The thread blocks until its server socket accept method returns a socket.
     * At this point it performs the handshake and accepts the connection.
     */
    private class BluetoothServerThread extends Thread {
        private final String nyonIdentifier;
        private BluetoothServerSocket serverSocket;
        /**
         * Cleared only by stopServer; run and acceptConnection read it to tell a requested stop
         * from an unexpected failure.
         */
        private boolean running;

        public BluetoothServerThread(String nyonIdentifier) {
            // The identifier is appended to the thread name so that log output shows which Nyon
            // each server thread waits for.
            setName(getName() + "-" + BluetoothServerThread.class.getSimpleName() + "-" + nyonIdentifier);
            this.nyonIdentifier = nyonIdentifier;
            this.running = true;
            this.serverSocket = createServerSocket();
        }

        private BluetoothServerSocket createServerSocket() {
            BluetoothServerSocket socket = null;
            try {
                // Registers an SDP record with the controller's service UUID; on IOException the
                // socket stays null and run returns at once.
                socket = BluetoothAdapter.getDefaultAdapter()
                        .listenUsingRfcommWithServiceRecord("RFCOMMBUI270",
                                BluetoothController.getInstance().getServiceUuid());
            } catch (IOException e) {
                AppLog.debug(TAG, "Bluetooth not available or insufficient permissions");
            }
            return socket;
        }

        @Override
        public void run() {
            if (serverSocket == null) {
                AppLog.debug(TAG, "Bluetooth server cannot start...");
                return;
            }
            AppLog.debug(TAG, "Bluetooth server is now running");
            boolean restart = false;

            // The loop repeats after a wrong device or a failed handshake and ends only once a
            // connection is accepted or accept throws.
            while (true) {
                BluetoothSocketWrapper socketWrapper = null;
                try {
                    AppLog.debug(TAG, "Waiting for connections. Block until a connection is established");
                    // This is a blocking call and will only return on a successful connection or an exception
                    BluetoothSocket connection = serverSocket.accept();
                    AppLog.debug(TAG, "New connection accepted");
                    if (connection != null) {
                        socketWrapper = new BluetoothSocketWrapper(connection);
                    }
                } catch (IOException e) {
                    AppLog.debug(TAG, "The bluetooth server socket could not accept a new connection");
                    // When stopServer closed the socket, running is already false and no restart
                    // follows; any other accept failure restarts the server once the loop has
                    // ended.
                    restart = running;
                    closeServerSocket();
                    break;
                }
                if (socketWrapper != null) {
                    String remoteName = socketWrapper.getRemoteDevice().getName();
                    String connectedNyon = null;
                    if (remoteName != null) {
                        // A null remote name leaves connectedNyon null, which fails the check
                        // below and closes the socket.
                        connectedNyon = StringUtils.substringFrom(remoteName, 4);
                    }
                    if (connectedNyon != null && isExpectedNyon(connectedNyon)) {
                        AppLog.debug(TAG, "Expected Nyon " + connectedNyon + " connected");
                    } else {
                        AppLog.debug(TAG, "Nyon " + connectedNyon + " connected, was waiting for "
                                + nyonIdentifier + ", closing socket");
                        try {
                            socketWrapper.close();
                            AppLog.debug(TAG, "Closed socket with: " + remoteName);
                        } catch (IOException e) {
                            AppLog.debug(TAG, "Could not close socket with: " + remoteName);
                        }
                        continue;
                    }
                    // First establish whether we support handshake or not
                    if (performHandshakeRequest(socketWrapper)) {
                        if (performHandshakeReply(socketWrapper)) {
                            AppLog.debug(TAG, "Mobile-RemoteDevice handshake successfully completed");
                            acceptConnection(socketWrapper);
                            break;
                        } else {
                            AppLog.debug(TAG, "Mobile-RemoteDevice handshake has failed! Closing socket");
                            try {
                                socketWrapper.close();
                            } catch (IOException e) {
                                AppLog.debug(TAG, "Failed to close temporary bluetooth socket!");
                            }
                        }
                    } else {
                        AppLog.debug(TAG, "Mobile-RemoteDevice handshake not supported, accepting connection");
                        acceptConnection(socketWrapper);
                        break;
                    }
                }
            }
            if (restart) {
                AppLog.debug(TAG, "Trying to restart the bluetooth server...");
                // The restart goes through startServerIfNeeded, so it is skipped when Bluetooth
                // has been turned off in the meantime.
                startServerIfNeeded();
            }
        }

        /**
         * Checks if the given Nyon is the same as the Nyon the server is waiting for
         * @param connectedNyon the Nyon we want to validate
         * @return true if the given Nyon identifier is the same as the expected one
         */
        private boolean isExpectedNyon(String connectedNyon) {
            return nyonIdentifier != null && nyonIdentifier.equals(connectedNyon);
        }

        /**
         * Performs the handshake request
         *
         * @param connection the connection to be checked for handshake support
         * @return true if handshake is supported. false otherwise.
         */
        private boolean performHandshakeRequest(BluetoothSocketWrapper connection) {
            try {
                // The cast relies on the wrapper's input stream being a PushbackInputStream, which
                // is what allows the unread below.
                PushbackInputStream inputStream = (PushbackInputStream) connection.getInputStream();
                byte[] handshake = new byte[1];
                inputStream.read(handshake);
                // Check whether the first byte is the handshake request
                if (Arrays.equals(handshake, BluetoothController.handshakeRequest)) {
                    AppLog.verbose(TAG, "HANDSHAKE REQUEST BYTE :    " + ByteUtils.bytesToInt(handshake));
                    AppLog.verbose(TAG, "INPUT_HEX__(handshake byte): " + ByteUtils.bytesToHex(handshake));
                    AppLog.debug(TAG, "Remote device supports handshake.");
                    return true;
                } else {
                    AppLog.verbose(TAG, "INVALID HANDSHAKE BYTE RECEIVED:    "
                            + ByteUtils.bytesToInt(handshake));
                    AppLog.debug(TAG, "Remote device doesn't support handshake.");
                    // The byte that was read is pushed back so that the proxy later reads the
                    // stream from its first byte.
                    inputStream.unread(handshake);
                }
            } catch (IOException e) {
                // An IOException also yields false, which run treats as a peer without handshake
                // support and then accepts.
                AppLog.debug(TAG, "Exception during handshake", e);
            }
            return false;
        }

        /**
         * Accept or reject handshake
         *
         * @param connection the connection for the handshake
         * @return true if handshake accepted
         */
        private boolean performHandshakeReply(BluetoothSocketWrapper connection) {
            BluetoothDevice remoteDevice = connection.getRemoteDevice();
            boolean success = false;
            try {
                OutputStream outputStream = connection.getOutputStream();
                // The accept byte is written only when the remote device reports an address;
                // otherwise the reject byte is written and false is returned.
                String deviceAddress = remoteDevice != null ? remoteDevice.getAddress() : null;
                AppLog.debug(TAG, "Perform handshake with remote device: " + deviceAddress);
                if (deviceAddress != null) {
                    AppLog.verbose(TAG, "WRITE HANDSHAKE ACCEPT BYTE :    "
                            + ByteUtils.bytesToInt(BluetoothController.handshakeAccept));
                    // Tell the remote device that the connection is accepted
                    outputStream.write(BluetoothController.handshakeAccept);
                    success = true;
                } else {
                    AppLog.verbose(TAG, "WRITE HANDSHAKE REJECT BYTE :    "
                            + ByteUtils.bytesToInt(BluetoothController.handshakeReject));
                    // Tell the remote device that the connection is rejected
                    outputStream.write(BluetoothController.handshakeReject);
                }
                outputStream.flush();
            } catch (IOException e) {
                AppLog.debug(TAG, e.toString());
            }
            return success;
        }

        /**
         * Accept connection
         *
         * @param connection the connection to bike
         */
        private void acceptConnection(BluetoothSocketWrapper connection) {
            // running is false when stopServer was called while this connection was being
            // validated, so the socket is closed instead of being proxied.
            if (running) {
                AppLog.debug(TAG, "Accepting connection");
                // Closing the server socket stops further accepts, so at most one proxied
                // connection exists per server thread.
                closeServerSocket();
                closeConnection();
                connectProxy(connection);
            } else {
                try {
                    AppLog.debug(TAG, "Connection with remote device was interrupted! Bluetooth socket will be closed");
                    connection.close();
                    AppLog.debug(TAG, "Bluetooth server socket is now closed");
                } catch (IOException e) {
                    AppLog.warn(TAG, "Exception", e);
                }
            }
        }

        private void connectProxy(BluetoothSocketWrapper connection) {
            final BluetoothDevice remoteDevice = connection.getRemoteDevice();
            // The device is stored in the controller and connected listeners are notified before
            // the proxy thread starts moving data.
            BluetoothController.getInstance().setDevice(remoteDevice);
            AppLog.debug(TAG, "Connected to remote device: " + remoteDevice.getAddress());
            BluetoothNotifier.notifyDeviceConnected(remoteDevice);
            BluetoothService.this.connection = new ProxyThread(connection, nyonIdentifier);
            BluetoothService.this.connection.start();
        }

        /**
         * Stops the server thread
         */
        public synchronized void stopServer() {
            running = false;
            if (serverSocket != null) {
                AppLog.debug(TAG, "Closing bluetooth server socket (will not cause the bluetooth socket to be closed)");
                try {
                    serverSocket.close();
                    AppLog.debug(TAG, "Bluetooth server socket is now closed");
                } catch (IOException e) {
                    AppLog.debug(TAG, "The bluetooth server socket could not be closed");
                }
            }
        }

        private void closeServerSocket() {
            AppLog.debug(TAG, "Closing Bluetooth server");
            stopServer();
            // Clearing the field stops stopServer, called again from stopServerThread, from
            // closing the socket a second time.
            serverSocket = null;
        }
    }

    /**
     * Handles the stop action of the notification.
     */
    private class StopBluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is not stopped here; the handler sets the connect-blocked preference and
            // posts LocationEnabledState(true) on the app event bus.
            PreferenceStorage.setConnectBlocked(context, true);
            AppServices.getInstance().getEventBus().post(new LocationEnabledState(true));
        }
    }
}
