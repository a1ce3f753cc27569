/*
 * Registers a display on the given executor and reports the outcome through RegisterHandler to the
 * listeners in RegisterCallbacks. A request records its address as pending in the shared
 * RegistrationRepository and starts the Bluetooth service. It then waits for the display's system
 * data through a PendingRegistration, arms a two-minute timeout on the main looper and sends the
 * sync request over the outgoing link. Success and the failure paths check and clear the pending
 * address under the repository's lock before reporting.
 */
package com.bosch.ebike.nyon.internal.business.interactor.register;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.ConnectionListener;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.BluetoothMessageBuilder;
import com.bosch.ebike.nyon.internal.business.http.StringUtils;
import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEvent;
import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEventListener;
import com.bosch.ebike.nyon.internal.business.interactor.events.RegisterHandler;

import java.util.concurrent.ExecutorService;

/**
 * Connects a display: starts the Bluetooth server for the display's identifier, asks the display
 * over an outgoing link to sync, and reports CONNECT_BUI once the display has registered (sent
 * its system data), or a {@link BuiConnectException} when the link fails, is rejected or the
 * registration does not come in time.
 */
public class RegisterInteractor {

    private static final String TAG = "RegisterInteractor";
    /**
     * 2 * 60 * 1000 = 120000 ms, counted from just before the sync request is sent.
     */
    private static final long REGISTRATION_TIMEOUT_MS = 2 * 60 * 1000;

    private final ExecutorService executor;
    private final RegisterHandler handler;
    private final RegisterParams params;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    public RegisterInteractor(ExecutorService executor, RegisterHandler handler, RegisterParams params) {
        this.executor = executor;
        this.handler = handler;
        this.params = params;
    }

    public void addListener(BuiEventListener<BuiConnectException, BuiEvent> listener) {
        params.getCallbacks().add(listener);
    }

    public void connect(final Request request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                register(request.getAddress());
            }
        });
    }

    private void register(final String address) {
        if (!params.getBluetoothController().isBluetoothEnabled()) {
            fail(address, BuiConnectException.TYPE_FAILURE, "Bluetooth is off");
            return;
        }
        BluetoothDevice device = params.getBluetoothController().getRemoteDevice(address);
        // A device without a name fails the request, because the name supplies the service
        // identifier below.
        String name = device == null ? null : device.getName();
        if (name == null) {
            fail(address, BuiConnectException.TYPE_FAILURE, "Unknown device " + address);
            return;
        }

        // Recorded before the listener, the timeout and the connection are set up, so any callback
        // from them finds this address pending.
        params.getRepository().setPendingAddress(address);
        params.getConnectionManager().stop();
        // Passes the last four characters of the device name: "Nyon 1234" gives "1234", and a name
        // of four characters or fewer is used whole.
        params.getBluetoothController().startBluetoothService(StringUtils.lastChars(name, 4));
        params.getRegistrationManager().addListener(new PendingRegistration(address));

        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(address, BuiConnectException.TYPE_TIMEOUT, "Registration timed out");
            }
        }, REGISTRATION_TIMEOUT_MS);

        params.getBluetoothConnector().connectWithListener(address, new BluetoothMessageBuilder().build(),
                new ConnectionListener() {
                    @Override
                    public void onFailure() {
                        // Link failures go through failPending, so they are dropped once the
                        // registration has completed or another address is pending.
                        failPending(address, BuiConnectException.TYPE_FAILURE, "Connection failed");
                    }

                    @Override
                    public void onRejected() {
                        // A rejection calls fail directly and is skipped only when a different
                        // address is pending.
                        fail(address, BuiConnectException.TYPE_REJECTED, "Connection rejected");
                    }

                    @Override
                    public void onCompleted() {
                        // Delivery of the sync request is not success; CONNECT_BUI waits for the
                        // display's system data.
                        AppLog.debug(TAG, "Sync request delivered to " + address + ", waiting for registration");
                    }

                    @Override
                    public void onError() {
                        failPending(address, BuiConnectException.TYPE_TIMEOUT, "Connection aborted");
                    }
                });
    }

    /**
     * The check and the fail share one lock on the repository; fail takes it again, which Java's
     * reentrant monitors allow.
     */
    private void failPending(String address, int type, String message) {
        RegistrationRepository repository = params.getRepository();
        synchronized (repository) {
            if (!repository.isPending(address)) {
                return;
            }
            fail(address, type, message);
        }
    }

    private void fail(String address, int type, String message) {
        RegistrationRepository repository = params.getRepository();
        synchronized (repository) {
            // Stops only when a different address is pending; with no pending address it clears
            // again and reports.
            if (repository.getPendingAddress() != null && !repository.isPending(address)) {
                return;
            }
            repository.clear();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        AppLog.debug(TAG, "Registration of " + address + " failed: " + message);
        // A fresh listener snapshot is taken for each report, so listeners added while the request
        // ran are included.
        handler.postError(params.getCallbacks().getListeners(), new BuiConnectException(type, message));
    }

    /**
     * Waits for the display being registered to send its system data.
     */
    private class PendingRegistration implements RegistrationListener {
        private final String address;
        /**
         * Set on the first notice whichever branch runs, so this listener handles one notice only.
         */
        private boolean finished;

        PendingRegistration(String address) {
            this.address = address;
        }

        @Override
        public void onStateChanged() {
            RegistrationRepository repository = params.getRepository();
            synchronized (repository) {
                // The notice does not say which display sent its data; only a still-pending
                // address for this request counts as its success.
                if (!repository.isPending(address)) {
                    finished = true;
                    return;
                }
                repository.clear();
            }
            finished = true;
            // Needed because the timeout calls fail, which still reports when no address is
            // pending; passing null removes every runnable on this handler, including the timeouts
            // of earlier requests.
            timeoutHandler.removeCallbacksAndMessages(null);
            handler.postEvent(params.getCallbacks().getListeners(), BuiEvent.CONNECT_BUI);
        }

        @Override
        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * A connect request for the display with the given Bluetooth address.
     */
    public static class Request {
        private final String address;

        public Request(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }
}
