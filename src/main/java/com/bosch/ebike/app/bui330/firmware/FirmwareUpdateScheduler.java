/*
 * Keeps a repeating broadcast alarm running about every twelve hours while the repository holds
 * any device, and calls refresh on the update manager when the alarm fires. Added or updated
 * BUI_3XX devices schedule the alarm, and a removed one cancels it once the repository is empty.
 * The broadcast is caught by a receiver registered at run time, and the refresh runs on the
 * executor. The next fire time is kept in PreferenceStorage, so a later scheduling can resume that
 * time or run an overdue check at once.
 */
package com.bosch.ebike.app.bui330.firmware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bosch.ebike.app.bui330.persistence.SqliteBui330Repository;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmwareUpdateScheduler {

    private static final String TAG = "b";
    private final Context context;
    private final ScheduledExecutorService executor;
    private final SqliteBui330Repository deviceRepository;
    private final FirmwareUpdateManager updateChecker;

    /**
     * Registered only in addUpdateAlarm, for the alarm's action; each broadcast it receives is
     * handed to onAlarmTriggered.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAlarmTriggered();
        }
    };

    public FirmwareUpdateScheduler(Context context, ScheduledExecutorService executor, EventBus eventBus,
                                   SqliteBui330Repository deviceRepository,
                                   FirmwareUpdateManager updateChecker) {
        this.context = context;
        this.executor = executor;
        this.deviceRepository = deviceRepository;
        this.updateChecker = updateChecker;
        eventBus.register(this);
    }

    /**
     * Runs on the executor and calls refresh only while at least one device is stored.
     */
    private void onAlarmTriggered() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (deviceRepository.loadAll().size() > 0) {
                    updateChecker.refresh();
                }
            }
        });
    }

    /**
     * Repository access runs on the executor, and the alarm is added only if some device is
     * stored.
     */
    public void scheduleUpdateAlarm() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (deviceRepository.loadAll().size() > 0) {
                    addUpdateAlarm();
                }
            }
        });
    }

    private void addUpdateAlarm() {
        AppLog.debug(TAG, "addAlarmForFirmwareUpdate");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm is set up
        // only when none is active and repeated calls do not stack alarms.
        boolean isAlarmUp = createAlarmIntent(PendingIntent.FLAG_NO_CREATE) != null;
        if (!isAlarmUp) {
            AppLog.debug(TAG, "No active alarm");

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            context.registerReceiver(updateReceiver, new IntentFilter("com_bosch_ebike_app_bui330_firmware_update_alarm"));

            PendingIntent alarmIntent = createAlarmIntent(0);
            // A value of 0 means no time was stored. A saved time three hours ahead gives a first
            // fire about three hours from now, then one every twelve hours; a saved time already
            // past runs refresh now and sets the next fire twelve hours ahead.
            long syncTime = PreferenceStorage.getSyncTimeForBui(context);
            if (syncTime == 0) {
                AppLog.debug(TAG, "No previous removed alarm");
                syncTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY;
                // This is an inexact RTC alarm: the system may shift its delivery, and it does not
                // wake the device.
                alarmManager.setInexactRepeating(AlarmManager.RTC, syncTime, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
                PreferenceStorage.setSyncTimeForBui(context, syncTime);
            } else if (syncTime < System.currentTimeMillis()) {
                AppLog.debug(TAG, "syncTime is in the past");
                // the saved sync time has passed, so check for firmware updates immediately
                onAlarmTriggered();
                syncTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY;
                alarmManager.setInexactRepeating(AlarmManager.RTC, syncTime, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
                PreferenceStorage.setSyncTimeForBui(context, syncTime);
            } else {
                // the saved sync time is still ahead, so start the alarm with it
                AppLog.debug(TAG, "Start the alarm again with saved time");
                alarmManager.setInexactRepeating(AlarmManager.RTC, syncTime, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
            }
        }
    }

    /**
     * Cancels only if no device is left stored, because removing one of several devices must keep
     * the alarm.
     */
    private void cancelUpdateAlarm() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (deviceRepository.loadAll().size() == 0) {
                    AppLog.debug(TAG, "executeCancelAlarmForFirmwareUpdate");
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent alarmIntent = createAlarmIntent(0);
                    alarmManager.cancel(alarmIntent);
                    // Cancelling the PendingIntent itself lets a later FLAG_NO_CREATE lookup
                    // return null, so addUpdateAlarm can set the alarm up again.
                    alarmIntent.cancel();
                }
            }
        });
    }

    /**
     * The action and request code 0 are the same on every call, so each call refers to the same
     * PendingIntent; flag 0 returns the existing one or creates it.
     */
    private PendingIntent createAlarmIntent(int flag) {
        Intent intent = new Intent("com_bosch_ebike_app_bui330_firmware_update_alarm");
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }

    /**
     * Only BUI_3XX devices affect the schedule; this handler and the update handler both go
     * through scheduleUpdateAlarm, which does nothing when an alarm is already active.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceAddedEvent(DeviceAddedEvent deviceAddedEvent) {
        if ("BUI_3XX".equals(deviceAddedEvent.getDevice().getDeviceName())) {
            scheduleUpdateAlarm();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceUpdatedEvent(DeviceUpdatedEvent deviceUpdatedEvent) {
        if ("BUI_3XX".equals(deviceUpdatedEvent.getCurrent().getDeviceName())) {
            scheduleUpdateAlarm();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceRemovedEvent(DeviceRemovedEvent deviceRemovedEvent) {
        if ("BUI_3XX".equals(deviceRemovedEvent.getDevice().getDeviceName())) {
            cancelUpdateAlarm();
        }
    }

}
