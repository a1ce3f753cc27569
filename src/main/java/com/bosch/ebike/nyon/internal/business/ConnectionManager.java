/*
 * Runs one Bluetooth connection attempt as a singleton, bounded by a two-minute timeout and a
 * connection-state broadcast receiver. start lazily creates a TimeoutConnectionListener, which
 * posts the timeout on the main looper and registers the receiver; the connect request from
 * BluetoothMessageBuilder is then sent to the controller's device address through
 * BluetoothConnector. The connected flag is shared state: start sets it, and stop or the
 * listener's unregister clears it. A state-0 broadcast during an attempt, or a call to stop,
 * cancels the timeout and unregisters the receiver; only stop also notifies the callback.
 */
package com.bosch.ebike.nyon.internal.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothConnector;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;
import com.bosch.ebike.nyon.internal.business.bluetooth.ConnectionListener;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.BluetoothMessageBuilder;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.HttpRequest;

public class ConnectionManager {
    private static final String TAG = "a";
    private static ConnectionManager instance;
    /**
     * One receiver instance serves the whole manager, so the same object can be unregistered after
     * being registered in TimeoutConnectionListener.start.
     */
    private BroadcastReceiver receiver = new ConnectionStateReceiver();
    private TimeoutConnectionListener timeoutListener;
    /**
     * Becomes true as soon as start runs, before the connect request has any outcome, so it marks
     * an attempt in progress rather than a confirmed link.
     */
    private boolean connected = false;
    private ConnectionCallback callback;

    private ConnectionManager() {
    }

    /**
     * Returns the singleton instance for this manager
     *
     * @return the manager instance
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void release() {
    }

    /**
     * Stops ongoing connection operations
     * If callback was set, it will be notified after connection stopped.
     */
    public void stop() {
        // Unregistering first cancels the timeout and the receiver, so neither can act after the
        // callback has been told the attempt stopped.
        if (timeoutListener != null) {
            timeoutListener.onStopRequested();
        }
        if (callback != null) {
            callback.onConnectionEvent();
        }
        connected = false;
    }

    /**
     * Starts the connection operation
     */
    public void start() {
        // The listener is kept across starts so that later stops and broadcasts cancel the same
        // handler and timeout task.
        if (timeoutListener == null) {
            timeoutListener = new TimeoutConnectionListener();
        }
        // The timeout and receiver are armed before the request is sent, so an immediate state
        // change or a stalled connect is still caught.
        timeoutListener.start();
        connected = true;
        connect(timeoutListener);
    }

    /**
     * Sets the callback that will be notified when the connection operation is stopped
     *
     * @param callback the callback
     */
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks if connection was established
     *
     * @return true if connected
     */
    public boolean isConnected() {
        return connected;
    }

    private void connect(ConnectionListener listener) {
        String deviceAddress = BluetoothController.getInstance().getDeviceAddress();
        HttpRequest connectRequest = new BluetoothMessageBuilder().build();
        BluetoothConnector.getInstance().connectWithListener(deviceAddress, connectRequest, listener);
    }

    private void registerStateReceiver() {
        // This action string must match the one broadcast for remote-device connection changes, or
        // the receiver never fires.
        IntentFilter stateFilter = new IntentFilter("remoteDevice.intent.action.connectionChanged");
        getContext().registerReceiver(receiver, stateFilter);
    }

    private Context getContext() {
        return NyonComponent.getInstance().getNyonContext().getAppContext();
    }

    private class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // A missing extra also reads as 0, so it takes the same branch as an explicit state 0.
            int extra = i.getIntExtra("remoteDevice.intent.extra.connectionChanged.state", 0);
            if (extra == 0) {
                // The isConnected check skips unregistering when no attempt is active, for example
                // when stop or an earlier broadcast has already cleared the flag.
                if (isConnected() && timeoutListener != null) {
                    timeoutListener.unregister();
                }
            }
        }
    }

    /**
     * Connection listener that sets a timeout for the bluetooth connection.
     * Timeout is done using postDelayed timeoutTask.
     * Timeout is canceled when the listener is unregistered.
     */
    private class TimeoutConnectionListener implements ConnectionListener {
        /**
         * Bound to the main looper, so the timeout task runs on the UI thread whatever thread
         * calls start.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "CONNECTION TIMEOUT");
                fail(-11010);
            }
        };

        public void start() {
            // 2 * 60 * 1000 = 120000 ms; if unregister does not remove the task before then, it
            // calls fail.
            handler.postDelayed(timeoutTask, 2 * 60 * 1000);
            registerStateReceiver();
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onFailure() {
            // Each failure path passes its own code to fail, while the timeout and onError share
            // the same code.
            fail(-11003);
        }

        @Override
        public void onRejected() {
            fail(-11004);
        }

        @Override
        public void onError() {
            fail(-11010);
        }

        private void onStopRequested() {
            unregister();
        }

        /**
         * Clears the flag, cancels the pending timeout, then drops the receiver, undoing
         * everything start set up.
         */
        private void unregister() {
            connected = false;
            handler.removeCallbacks(timeoutTask);
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppLog.debug(TAG, "Error unregistering receiver: " + e.getMessage());
            }
        }

        private void fail(int errorCode) {
        }
    }

    /**
     * Callback interface - notified when the connection operation is stopped
     */
    public interface ConnectionCallback {
        void onConnectionEvent();
    }
}
