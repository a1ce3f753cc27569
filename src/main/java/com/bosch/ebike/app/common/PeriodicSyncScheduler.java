/*
 * Drives sync of registered SyncTarget objects from event bus messages and a repeating task.
 * Foreground events start a 15-minute fixed-rate task when a user is logged in and stop it on
 * leaving. Push, login, device and network events request immediate syncs of single types. Every
 * sync passes through runSync, which needs network and a logged-in user and, unless forced, skips
 * a type whose last sync on that target is under half the interval old. Sync times live in each
 * target, so logout or a database reset clears them.
 */
package com.bosch.ebike.app.common;

import android.content.Context;

import com.bosch.ebike.app.common.location.BluetoothEnabledState;
import com.bosch.ebike.app.common.model.event.Placeholder;
import com.bosch.ebike.app.common.config.EmptyConfig;
import com.bosch.ebike.app.common.push.message.ActivityPushMessage;
import com.bosch.ebike.app.common.push.message.DefaultHolder;
import com.bosch.ebike.app.common.push.message.IotPermissionsPushMessageEvent;
import com.bosch.ebike.app.common.push.message.LocationPushMessage;
import com.bosch.ebike.app.common.push.message.RoutePushMessage;
import com.bosch.ebike.app.common.push.message.SystemPushMessageEvent;
import com.bosch.ebike.app.common.push.message.UserPushMessage;
import com.bosch.ebike.app.common.system.event.DeviceResultEvent;
import com.bosch.ebike.app.common.system.event.SingletonInstance;
import com.bosch.ebike.app.common.receiver.event.ConnectivityChangedEvent;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent;
import com.bosch.ebike.app.common.user.events.UserUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class to orchestrate the scheduling of sync calls to the sync targets. Should ensure that periodic syncs are only performed when the app moves into
 * foreground, and that as long as app remains in foreground, all data is continually kept up to date.
 */
public class PeriodicSyncScheduler {

    private static final String TAG = "g";

    /**
     * 15 minutes is 900000 ms; isSyncDue uses half of it, 450000 ms, as the minimum gap between
     * unforced syncs.
     */
    private static final long SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    /**
     * Copy-on-write, so loops over it on the main thread or the executor thread are not disturbed
     * by targets registered meanwhile.
     */
    private final List<SyncTarget> syncTargets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor;
    private final UserManager userManagerRef;
    private final EventBus eventBusRef;
    private final Context context;
    private final Runnable syncTask;
    /**
     * Starts false, so the first foreground event always counts as a change.
     */
    private boolean inForeground;
    /**
     * Null until first scheduled; after a cancel it still holds the cancelled future.
     */
    private ScheduledFuture<?> scheduledSync;

    PeriodicSyncScheduler(Context context, UserManager userManager, ScheduledExecutorService executor, EventBus eventBus) {
        this.executor = executor;
        this.userManagerRef = userManager;
        this.eventBusRef = eventBus;
        this.context = context;

        syncTask = new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "Triggering periodic sync");
                syncAllTypes();
            }
        };

        // Registering in the constructor makes every @Subscribe method here live as soon as the
        // object exists, before any targets are registered.
        eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForegroundStateChangedEvent(BluetoothEnabledState event) {
        // The event's enabled flag is taken as the foreground state; a repeat of the current state
        // is ignored, so the task is not rescheduled.
        boolean enabled = event.getEnabled();
        if (enabled == inForeground) {
            return;
        }

        inForeground = event.getEnabled();

        if (!inForeground) {
            AppLog.debug(TAG, "App left foreground, cancelling periodic sync");
            stopSync();
        } else {
            AppLog.debug(TAG, "App enters foreground, starting periodic sync");
            scheduleSyncIfLoggedIn();
        }
    }

    private void scheduleSyncIfLoggedIn() {
        if (isUserLoggedIn()) {
            schedulePeriodicSync();
        } else {
            AppLog.debug(TAG, "Refraining from scheduling sync - user not logged in");
        }
    }

    private void stopSync() {
        cancelPeriodicSync();
    }

    public void registerSyncTarget(SyncTarget target) {
        syncTargets.add(target);
        if (isUserLoggedIn()) {
            // A new target has no recorded times, so getLastSyncTime gives 0 and every type it
            // supports is due at once, network permitting.
            syncNewTarget(target);
        }
    }

    private boolean isUserLoggedIn() {
        // UserManager.isLoggedIn is static; the field is only checked for null.
        return ((userManagerRef != null) && UserManager.isLoggedIn(context));
    }

    private void syncAllTypes() {
        runSync(syncTargets, false, EnumSet.allOf(SyncType.class));
    }

    private void requestSync(SyncType type) {
        // Forced, so the due-time check is bypassed; the network and login checks still apply.
        runSync(syncTargets, true, EnumSet.of(type));
    }

    private void syncNewTarget(SyncTarget target) {
        runSync(Collections.singletonList(target), false, EnumSet.allOf(SyncType.class));
    }

    private void runSync(Collection<? extends SyncTarget> targets, boolean force, Collection<SyncType> types) {
        if (!AppUtils.isNetworkConnected(context)) {
            AppLog.debug(TAG, "Skipping " + (force ? "forced " : "") + " sync, no network, types: " + types);
        } else if (!isUserLoggedIn()) {
            AppLog.debug(TAG, "Skipping " + (force ? "forced " : "") + " sync, not logged in, types: " + types);
        } else {
            Set<SyncType> skipped = EnumSet.noneOf(SyncType.class);
            for (SyncType type : types) {
                for (SyncTarget target : targets) {
                    if (target.supportsType(type)) {
                        // force short-circuits the due check; the next line then syncs whenever
                        // the type is due or forced.
                        boolean mustSync = isSyncDue(target, type) && !force;
                        if (mustSync || force) {
                            // The time is recorded before performSync, so a sync that fails still
                            // counts and the type is not retried until it is due again.
                            target.recordSyncTime(System.currentTimeMillis(), type);
                            AppLog.debug(TAG, "Syncing " + type);
                            target.performSync(type);
                        } else {
                            // A type is logged as skipped if any one target skipped it, even if
                            // other targets synced it.
                            skipped.add(type);
                        }
                    }
                }
            }
            if (!skipped.isEmpty()) {
                AppLog.debug(TAG, "Skipped sync of " + skipped + ", not enough time passed since last sync");
            }
        }
    }

    private void syncWithDetail(SyncType type, String detail) {
        // Only the first target that supports the type gets the detail. There is no network, login
        // or due-time check, and no time is recorded.
        for (SyncTarget target : syncTargets) {
            if (target.supportsType(type)) {
                target.performSyncWith(type, detail);
                break;
            }
        }
    }

    private boolean isSyncDue(SyncTarget target, SyncType type) {
        // Example: a last sync at 1,000,000 ms is due only once the clock passes 1,450,000 ms; a
        // never-synced target (0) is due at once.
        return System.currentTimeMillis() > target.getLastSyncTime(type) + SYNC_INTERVAL / 2;
    }

    /**
     * Not a subscriber, so it runs only when called directly. It clears each target's in-memory
     * times but not those in PreferenceStorage.
     */
    public void onLoggedOut() {
        AppLog.debug(TAG, "User logged out, stopping periodic sync");
        cancelPeriodicSync();
        for (SyncTarget target : syncTargets) {
            target.clearSyncTimes();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(UserSignedUpEvent event) {
        AppLog.debug(TAG, "User logged in, starting periodic sync");
        scheduleSyncIfLoggedIn();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onCommonDatabaseRecreatedEvent(EmptyConfig event) {
        AppLog.debug(TAG, "Database cleared (upgrade or downgrade), restarting periodic sync");

        // Clears the stored times as well as each target's own, then restarts the schedule if a
        // user is logged in.
        PreferenceStorage.clearSyncTimes(context);
        cancelPeriodicSync();
        for (SyncTarget target : syncTargets) {
            target.clearSyncTimes();
        }

        scheduleSyncIfLoggedIn();
        eventBusRef.removeStickyEvent(EmptyConfig.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserPushMessage(UserPushMessage message) {
        if ("USER_PROFILE_CHANGED".equals(message.getType())) {
            AppLog.debug(TAG, "Push message, syncing user profile");
            requestSync(SyncType.USER_PROFILE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIotPermissionsPushMessageEvent(IotPermissionsPushMessageEvent event) {
        AppLog.debug(TAG, "IoT permissions changed, syncing user profile");
        requestSync(SyncType.USER_PROFILE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdatedEvent(UserUpdatedEvent event) {
        AppLog.debug(TAG, "User updated, syncing settings");
        requestSync(SyncType.SETTINGS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityPushMessage(ActivityPushMessage message) {
        AppLog.debug(TAG, "Push message, syncing activities");
        requestSync(SyncType.ACTIVITIES);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationPushMessage(LocationPushMessage event) {
        String type = event.getType();
        if ("LOCATION_DELETED".equals(type)) {
            // Deletions go by id to one target via syncWithDetail; unknown message types are
            // ignored.
            syncWithDetail(SyncType.LOCATIONS, event.getLocationId());
        } else if ("LOCATION_CREATED".equals(type) || "LOCATION_UPDATED".equals(type)) {
            AppLog.debug(TAG, "Push message, syncing locations");
            requestSync(SyncType.LOCATIONS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSystemPushMessageEvent(SystemPushMessageEvent event) {
        // Re-posts as SingletonInstance so a system push and a backend-change event share the
        // SYSTEM sync handler below.
        eventBusRef.post(SingletonInstance.INSTANCE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSystemsChangedOnBackendEvent(SingletonInstance singletonInstance) {
        AppLog.debug(TAG, "System(s) changed on backend, syncing system");
        requestSync(SyncType.SYSTEM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoutePushMessage(RoutePushMessage event) {
        String type = event.getType();
        if ("ROUTE_DELETED".equals(type)) {
            // Same split as locations: deletes carry the route id, and creates and updates force a
            // ROUTES sync.
            syncWithDetail(SyncType.ROUTES, event.getRouteId());
        } else if ("ROUTE_CREATED".equals(type) || "ROUTE_UPDATED".equals(type)) {
            AppLog.debug(TAG, "Push message, syncing routes");
            requestSync(SyncType.ROUTES);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceRegistered(DeviceResultEvent registered) {
        AppLog.debug(TAG, "Device registered, syncing system");
        requestSync(SyncType.SYSTEM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRolloutSecurityTokenPopulatedPushMessageEvent(DefaultHolder defaultHolder) {
        AppLog.debug(TAG, "Rollout server security token added to a device, syncing system");
        requestSync(SyncType.SYSTEM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDataCachedForUploadEvent(Placeholder placeholder) {
        AppLog.debug(TAG, "Activity data cached for upload, syncing activity upload");
        requestSync(SyncType.ACTIVITY_DATA_UPLOAD);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStateChangedEvent(ConnectivityChangedEvent event) {
        if (event.isConnected()) {
            AppLog.debug(TAG, "Network state changed, doing full sync");
            Set<SyncType> syncTypes = EnumSet.allOf(SyncType.class);
            // Upload is forced separately, bypassing the due time, while every other type syncs
            // only if due.
            syncTypes.remove(SyncType.ACTIVITY_DATA_UPLOAD);
            requestSync(SyncType.ACTIVITY_DATA_UPLOAD);

            runSync(syncTargets, false, syncTypes);
        }
    }

    /**
     * The first run is immediate (delay 0). Any previous future is cancelled here first, so a
     * second call does not leave two tasks running; a sync it is running is not interrupted.
     */
    private void schedulePeriodicSync() {
        if (scheduledSync != null) {
            scheduledSync.cancel(false);
        }
        scheduledSync = executor.scheduleAtFixedRate(syncTask, 0, SYNC_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void cancelPeriodicSync() {
        if (scheduledSync != null) {
            // Interrupts a run in progress, unlike the cancel in schedulePeriodicSync.
            scheduledSync.cancel(true);
        }
    }
}
