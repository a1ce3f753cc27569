/*
 * Periodically reads the device battery percentage and reports it to a TrackingCallback through
 * onLocation. start reads and reports the level at once, then schedules a check every 15 minutes
 * on the shared executor. Each scheduled check reports only a valid level that differs from the
 * last one seen. stop cancels the schedule and tells the listener through onStopped. batteryTask
 * is both the handle used for cancelling and the flag for whether collection is running.
 */
package com.bosch.ebike.app.bui330.tracking;

import android.content.Context;
import android.os.BatteryManager;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BatteryCollector implements TrackingController {
    private static final String TAG = "a";
    private final Context context;
    private final TrackingCallback<Integer> listener;
    private ScheduledFuture batteryTask;
    /**
     * -1 means no level is known yet, or the last reading was unavailable.
     */
    private int lastLevel = -1;

    public BatteryCollector(Context context, final TrackingCallback<Integer> listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public String getTag() {
        return "BatteryCollector";
    }

    @Override
    public void start() {
        // Calling start while a schedule exists does nothing, so repeated enables neither restart
        // the timer nor report twice.
        if (!isScheduled()) {
            int currentLevel = readBatteryLevel();
            AppLog.debug(TAG, "Current battery level " + currentLevel);
            setLastLevel(currentLevel);
            scheduleChecks(getIntervalMinutes());
            // The first report is sent even when the reading is -1. Only scheduled checks filter
            // out unavailable and unchanged values.
            notifyListener(currentLevel);
        }
    }

    @Override
    public void stop() {
        cancelSchedule();
        listener.onStopped(this);
    }

    private void scheduleChecks(int intervalMinutes) {
        cancelSchedule();
        ScheduledExecutorService executor = SafeScheduledExecutor16.getSharedExecutor();
        // Initial delay and period are both the interval. With 15, the first check runs 15 minutes
        // after start and then every 15 minutes.
        batteryTask = executor.scheduleAtFixedRate(() -> checkBattery(), intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }

    private void checkBattery() {
        AppLog.debug(TAG, "Scheduler for checking battery");
        // Skips a run that fires after cancelSchedule has cleared or cancelled the task.
        if (batteryTask != null && !batteryTask.isCancelled()) {
            int currentLevel = readBatteryLevel();
            if (isChanged(currentLevel)) {
                notifyListener(currentLevel);
            }
            // The last level is stored even when the reading is -1. After an unavailable reading,
            // the next valid level always counts as changed and is reported.
            setLastLevel(currentLevel);
        }
    }

    private boolean isChanged(int currentLevel) {
        return currentLevel != -1 && currentLevel != getLastLevel();
    }

    // Returns the battery percentage, or -1 when it is not available
    private int readBatteryLevel() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int currentBatteryPercentage = -1;
        if (bm != null) {
            currentBatteryPercentage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        AppLog.debug(TAG, "Get current battery: " + currentBatteryPercentage);
        // A capacity of zero or below is treated as unavailable and becomes -1.
        if (currentBatteryPercentage <= 0) {
            return -1;
        }
        return currentBatteryPercentage;
    }

    private void setLastLevel(int currentLevel) {
        lastLevel = currentLevel;
    }

    private int getLastLevel() {
        return lastLevel;
    }

    private void cancelSchedule() {
        AppLog.debug(TAG, "Stop battery schedule task:" + (batteryTask != null));
        if (batteryTask != null) {
            // cancel(false) lets a check that is already running finish. The guard in checkBattery
            // stops later runs from doing anything.
            batteryTask.cancel(false);
            batteryTask = null;
        }
    }

    private boolean isScheduled() {
        return batteryTask != null;
    }

    private void notifyListener(int currentLevel) {
        // The callback method named onLocation carries the battery level as its record.
        listener.onLocation(this, currentLevel);
    }

    private int getIntervalMinutes() {
        return 15;
    }
}
