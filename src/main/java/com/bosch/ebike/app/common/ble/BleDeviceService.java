/*
 * Android started service that runs a BoschBleDeviceManager and is driven only by intents, since
 * binding throws. Callers build intents with connectIntent or disconnectIntent and start the
 * service. onStartCommand then routes each intent by its action string to connect or disconnect on
 * the manager. onCreate builds that manager with the default EventBus, and the system calls
 * onCreate before any command arrives. onDestroy disconnects the manager, so an active link ends
 * with the service.
 */
package com.bosch.ebike.app.common.ble;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;

/**
 * A service which connects to an E-Bike BLE device. For this the service needs the permission
 * {@link android.Manifest.permission#ACCESS_COARSE_LOCATION}.
 */
public class BleDeviceService extends Service {

    private static final String TAG = BleDeviceService.class.getSimpleName();

    static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private EventBus eventBus;

    private BoschBleDeviceManager connector;

    /**
     * The action must match the CONNECT case in onStartCommand, and the address is read back under
     * the same "address" key.
     */
    public static Intent connectIntent(String bikeBtAddress, Context context) {
        Intent connectIntent = new Intent("com.bosch.ebike.connect.CONNECT", null, context,
                BleDeviceService.class);
        connectIntent.putExtra("address", bikeBtAddress);
        return connectIntent;
    }

    /**
     * Carries no extras; it only triggers the DISCONNECT case.
     */
    public static Intent disconnectIntent(Context context) {
        return new Intent("com.bosch.ebike.connect.DISCONNECT", null, context, BleDeviceService
                .class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = EventBus.getDefault();
        connector = new BoschBleDeviceManager(getApplicationContext(), eventBus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action is ignored, and an unknown action is only logged; neither
        // touches the connector.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.bosch.ebike.connect.CONNECT":
                    // If the intent has no "address" extra, null is passed to the manager.
                    connect(intent.getStringExtra("address"));
                    break;
                case "com.bosch.ebike.connect.DISCONNECT":
                    disconnect();
                    break;
                default:
                    AppLog.warn(TAG, "Unhandled intent " + intent.getAction());
            }

        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting here keeps a BLE link from surviving after the service is destroyed.
        connector.disconnect();
        eventBus.unregister(this);
    }

    private void connect(String address) {
        AppLog.debug(TAG, "Got request to connect to " + address);
        connector.connect(address);
    }

    private void disconnect() {
        AppLog.debug(TAG, "Got request to disconnect");
        connector.disconnect();
    }

}
