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

import org.a.a.a.a_2;
import org.a.a.a.b_2;

/**
 * Simple MCSP coap server implementation.
 */
public class CoapServerService extends Service {
    private static final String TAG = "CoapServerService";
    private final IBinder binder = new LocalBinder();
    private b_2 server;

    class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        // The server and its "v1" resource tree are built once per service instance; starting it
        // waits for onStartCommand.
        server = new b_2();
        a_2 base = new a_2("v1");
        base.a(new UserResource());
        base.a(new VersionResource(getApplicationContext()));
        base.a(new TimezoneResource());
        base.a(new TimestampResource());
        base.a(new LocationResource());
        server.a(base);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        server.a();
        // START_STICKY asks the system to recreate the service after it is killed, which builds
        // and starts the server again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the server built in onCreate when the service is destroyed.
        server.b();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
