/*
 * Runs a Californium CoAP server inside an Android service, with user, version, timezone,
 * timestamp and location resources as children of one "v1" resource. onCreate builds the resource
 * tree, each start command starts the server, and onDestroy stops it. Binding returns a local
 * binder that declares no methods. START_STICKY asks the system to recreate the service if it is
 * killed.
 */
package com.bosch.ebike.app.bui330.debugmenu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.LocationResource;
import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.TimestampResource;
import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.TimezoneResource;
import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.UserResource;
import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.VersionResource;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;

/**
 * Simple MCSP coap server implementation.
 */
public class CoapServerService extends Service {
    private static final String TAG = "CoapServerService";
    private final IBinder binder = new LocalBinder();
    private CoapServer server;

    class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        server = new CoapServer();
        // Every resource is added under this parent, so each is reached below the "v1" path
        // segment rather than at the server root.
        CoapResource base = new CoapResource("v1");
        base.add(new UserResource());
        base.add(new VersionResource(getApplicationContext()));
        base.add(new TimezoneResource());
        base.add(new TimestampResource());
        base.add(new LocationResource());
        server.add(base);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has already built the server by the time any start command arrives, so it is
        // never null here.
        server.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        server.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
