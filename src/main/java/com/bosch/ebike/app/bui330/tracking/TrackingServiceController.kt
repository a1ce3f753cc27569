/*
 * Bridges the TrackingService to a TrackingCallback. start registers on the EventBus and binds the
 * service; location events posted on the bus are turned into TrackingData and passed on; stop
 * unbinds, unregisters and reports the stop. EventBus registration doubles as the running flag, so
 * repeated start or stop calls do nothing beyond the first, except that stop calls onStopped every
 * time. The service connection only logs, and data reaches the controller through the bus, not the
 * binder.
 */
package com.bosch.ebike.app.bui330.tracking

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.bosch.ebike.app.common.locations.TrackingService
import com.bosch.ebike.app.common.locations.geocoding.LocationData
import com.bosch.ebike.app.common.util.AppLog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrackingServiceController(private val context: Context, private val eventBus: EventBus,
                                private val collectorCallback: TrackingCallback<TrackingData>) : TrackingController {

    override val tag: String
        get() = TAG

    /**
     * A single connection instance is kept so that unbindService receives the same object that
     * bindService was given.
     */
    private val connection = TrackingServiceController.TrackingServiceConnection()

    override fun start() {
        // The registration check keeps a second start from registering twice, which EventBus
        // rejects with an exception, and from binding again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
            val intent = Intent(context, TrackingService::class.java)
            // When bindService returns false, the caller of start receives an
            // IllegalStateException.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw IllegalStateException("Cannot bind to TrackingService")
            }
        }
    }

    override fun stop() {
        // Unbinding runs only when start did register; unbinding a connection that was never bound
        // throws IllegalArgumentException on Android.
        if (eventBus.isRegistered(this)) {
            context.unbindService(connection)
            eventBus.unregister(this)
        }
        // Runs on every stop, even when the controller was not running, so the callback can see
        // onStopped without an earlier start.
        collectorCallback.onStopped(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewLocationEvent(event: LocationData) {
        AppLog.debug(tag, " -> onNewLocationEvent()")
        // The timestamp is the time the event is handled on the main thread, not a time carried by
        // the location event.
        val timestamp = System.currentTimeMillis()
        val trackingData = TrackingData(timestamp, event.latitude, event.longitude, event.accuracy, event.altitude,
                                        event.verticalAccuracy, event.speed, event.bearing)
        collectorCallback.onLocation(this, trackingData)
    }

    /**
     * A nested, non-inner class, so it holds no reference to the controller.
     */
    private class TrackingServiceConnection : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            AppLog.debug(TAG, "Connected to service: ${className.shortClassName}")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            AppLog.debug(TAG, "Disconnected from service: ${className.shortClassName}")
        }
    }

    companion object {

        private val TAG = TrackingServiceController::class.java.simpleName
    }
}
