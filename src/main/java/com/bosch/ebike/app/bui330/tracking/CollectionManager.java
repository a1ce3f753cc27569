/*
 * Manages two tracking collectors, one for events and one for battery levels, and the connection
 * state that decides what happens to their data. Each collector reports into its own DataBuffer.
 * The buffer passes records straight to a Consumer while connected, keeps them for one minute
 * after a disconnect, and drops them otherwise. If that grace timer expires without a reconnect,
 * every enabled collector is stopped. Enabling adds a collector to the active map and starts all
 * active collectors.
 */
package com.bosch.ebike.app.bui330.tracking;

import android.content.Context;
import android.os.Handler;

import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public final class CollectionManager {
    private static final String TAG = "d";
    /**
     * Grace period after a disconnect: one minute, or 60000 ms.
     */
    private static final long gracePeriodMillis = TimeUnit.MINUTES.toMillis(1);

    private final TrackingController eventCollector;
    private final TrackingController batteryCollector;
    /**
     * Enabled collectors, keyed by getTag. A tag that is already present is not replaced.
     */
    private final HashMap<String, TrackingController> collectors = new HashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks in cancelGracePeriod can find the posted
     * task.
     */
    private final Runnable graceExpiredTask = () -> onGraceExpired();
    // Read by the battery checks on the shared executor while the main thread changes them.
    private volatile boolean connected = false;
    /**
     * A non-null handler means a grace timer is pending. cancelGracePeriod sets it back to null.
     */
    private volatile Handler handler;

    public CollectionManager(Context context, EventBus eventBus, Consumer consumeEvent, Consumer consumeBattery) {
        eventCollector = new TrackingServiceController(context, eventBus, new DataBuffer<>(consumeEvent));
        batteryCollector = new BatteryCollector(context, new DataBuffer<>(consumeBattery));
    }

    private void onGraceExpired() {
        stopCollectors();
    }

    public void onConnected() {
        AppLog.debug(TAG, "setConnected (previously): " + connected);
        // Any pending grace timer is cancelled before the flag changes, so collectors keep running
        // after a reconnect.
        cancelGracePeriod();

        connected = true;
    }

    public void onDisconnected() {
        AppLog.debug(TAG, "setDisconnected (previously): " + connected);
        // The timer starts only on a connected-to-disconnected change. A repeated disconnect does
        // not restart the minute.
        if (isConnected()) {
            startGracePeriod();
        }
        connected = false;
    }

    public void stop() {
        AppLog.debug(TAG, "Stop");

        // Stop everything immediately
        stopCollectors();
    }

    public void enableBatteryCollector() {
        enableCollector(batteryCollector);
    }

    public void enableEventCollector() {
        enableCollector(eventCollector);
    }

    public void disableEventCollector() {
        disableCollector(eventCollector);
    }

    private void enableCollector(TrackingController collector) {
        AppLog.debug(TAG, "Enabling " + collector.getTag());
        // After adding, every enabled collector is started, not only this one.
        // BatteryCollector.start does nothing while it is already scheduled.
        if (!collectors.containsKey(collector.getTag())) {
            collectors.put(collector.getTag(), collector);
        }
        startCollectors();
    }

    private void disableCollector(TrackingController collector) {
        AppLog.debug(TAG, "Disable " + collector.getTag());
        // stop ends in the collector's onStopped callback, and that callback clears its buffered
        // records.
        collectors.remove(collector.getTag());
        collector.stop();
    }

    private boolean isConnected() {
        return connected;
    }

    private boolean isGracePeriodActive() {
        return handler != null;
    }

    private void cancelGracePeriod() {
        if (handler != null) {
            handler.removeCallbacks(graceExpiredTask);
            handler = null;
        }
    }

    private void startGracePeriod() {
        cancelGracePeriod();
        AppLog.debug(TAG, "Start grace period timer");
        // new Handler() binds to the calling thread's Looper. startGracePeriod must therefore run
        // on a thread that has one, and the expiry task runs on that same thread.
        handler = new Handler();
        handler.postDelayed(graceExpiredTask, gracePeriodMillis);
    }

    private void startCollectors() {
        for (TrackingController collector: collectors.values()) {
            collector.start();
        }
    }

    private void stopCollectors() {
        // Collectors stay in the map after being stopped, so a later enable starts them all again.
        cancelGracePeriod();
        for (TrackingController collector: collectors.values()) {
            collector.stop();
        }
    }

    public interface Consumer<T> {
        void accept(T e);
    }

    /**
     * Callback that sits between one collector and its consumer. Its methods are synchronized on
     * the buffer instance.
     */
    private class DataBuffer<T> implements TrackingCallback<T> {
        private final List<T> buffer = new ArrayList<>();
        private final Consumer consumer;

        public DataBuffer(Consumer consumer) {
            this.consumer = consumer;
        }

        private boolean shouldBuffer() {
            // Equivalent to connected or a pending grace timer. Once disconnected with no timer
            // pending, incoming records are discarded.
            return isConnected() || (!isConnected() && isGracePeriodActive());
        }

        @Override
        public synchronized void onLocation(TrackingController collector, T record) {
            AppLog.debug(TAG, "Data from " + collector.getTag() + " is " + record);

            if (shouldBuffer()) {
                buffer.add(record);
                // Trimming happens after the add, so at most 99 records stay. Adding the 100th
                // record drops the oldest and leaves 99.
                while (buffer.size() >= 100) {
                    // Too much collected, drop oldest event
                    buffer.remove(0);
                }
            }

            // Buffered records are only sent when a new record arrives while connected. Data kept
            // during the grace period goes out, oldest first, with the first record after a
            // reconnect.
            if (isConnected()) {
                AppLog.debug(TAG, "Dispatching data from " + collector.getTag());
                for (T e : buffer) {
                    consumer.accept(e);
                }
                buffer.clear();
            }
        }

        @Override
        public synchronized void onStopped(TrackingController collector) {
            AppLog.debug(TAG, "Drop collected data " + collector.getTag());
            buffer.clear();
        }
    }
}
