/*
 * Holds one process-wide set of app services behind an eagerly created singleton. initialize
 * builds them in dependency order: each takes the shared event bus, and most take a shared
 * scheduled executor. It then registers six sync targets with the periodic scheduler and sets the
 * logger delegate. The getters only hand back fields, so every one returns null until initialize
 * has run. Two string-keyed registries map device types to DeviceFeature screens and LabelProvider
 * handlers.
 */
package com.bosch.ebike.app.common;

import android.content.Context;
import android.util.ArrayMap;

import com.bosch.ebike.app.bss.logging.Logger;
import com.bosch.ebike.app.common.base.LabelProvider;
import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.billing.InAppPurchaseManager;
import com.bosch.ebike.app.common.billing.LicenseManager;
import com.bosch.ebike.app.common.ble.scan.BleScanManager;
import com.bosch.ebike.app.common.card.CardCoordinator;
import com.bosch.ebike.app.common.card.CardManager;
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager;
import com.bosch.ebike.app.common.communication.logging.AndroidLogger;
import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.locations.LocationRestrictionMonitor;
import com.bosch.ebike.app.common.model.ActivityUploader;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.persistence.EbikeDatabaseHelper;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.persistence.bui.Bui330DatabaseHelper;
import com.bosch.ebike.app.common.push.PushMessageHandler;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.KeyStoreRsaCipher;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;
import com.bosch.ebike.app.common.util.SafeScheduledExecutorPool2;
import com.bosch.ebike.app.common.version.AppVersionBlockedHandler;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Provides access to common application services.
 */
public final class AppServices {

    /**
     * Created at class load, so getInstance never returns null, but its services stay empty until
     * initialize runs.
     */
    private static final AppServices INSTANCE = new AppServices();
    /**
     * Field names do not follow their types; for example, routeManager holds the LicenseManager
     * and licenseManager holds the OfflinePackageManager. The getters keep the field names.
     */
    private UserManager userManager;
    private CardManager deviceManager;
    private DeviceSyncManager settingsStore;
    private SyncManager activityCache;
    private FirebaseAnalytics analytics;
    private LocationRestrictionMonitor locationManager;
    private Persister databaseHelper;
    private EventBus eventBus;
    private DeviceSelector systemManager;
    private RestClient restClient;
    private PeriodicSyncScheduler syncScheduler;
    private LocationGeocoder locationTracker;
    private BleScanManager bleManager;
    private BoschBleCommunicationManager communicationManager;
    private LicenseManager routeManager;
    private InAppPurchaseManager routeSyncManager;
    private OfflinePackageManager licenseManager;
    private AppVersionBlockedHandler firmwareManager;
    private BikeLicenseChecker systemSync;
    private Bui330DatabaseHelper wearableManager;
    private CardCoordinator dataCoordinator;
    /**
     * Keyed by pairing type; a second registration under the same key replaces the first. ArrayMap
     * has no synchronization of its own.
     */
    private Map<String, DeviceFeature> displayDevices = new ArrayMap<>();
    /**
     * Keyed by device type, with the same replace-on-duplicate rule.
     */
    private Map<String, LabelProvider> deviceHandlers = new ArrayMap<>();

    private AppServices() {
        // private constructor
    }

    public static AppServices getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String config, boolean forceOffline) {
        // Most services get the application context so they do not hold an activity; a few below
        // are given the context exactly as passed.
        Context appContext = context.getApplicationContext();
        // Set before any service is built, so any constructor that reads the flag sees the
        // requested mode.
        ServiceFlags.forceOffline = forceOffline;
        eventBus = EventBus.getDefault();
        analytics = FirebaseAnalytics.getInstance(appContext);
        // The persister and REST client come first because nearly every later service takes one or
        // both.
        databaseHelper = new Persister(new EbikeDatabaseHelper(appContext), eventBus);
        // Most services below take the executor from SafeScheduledExecutor16.getSharedExecutor().
        // locationTracker takes SafeScheduledExecutorPool2's instead, and the activity uploader
        // gets a new single-thread executor.
        restClient = new RestClient(appContext, eventBus, SafeScheduledExecutor16.getSharedExecutor());
        settingsStore = new DeviceSyncManager(appContext, databaseHelper, restClient, eventBus, SafeScheduledExecutor16.getSharedExecutor());
        userManager = new UserManager(appContext, databaseHelper, restClient, settingsStore, eventBus, config,
                SafeScheduledExecutor16.getSharedExecutor());
        activityCache = new SyncManager(appContext, eventBus, SafeScheduledExecutor16.getSharedExecutor(), databaseHelper,
                restClient);
        deviceManager = new CardManager(appContext, databaseHelper, restClient, eventBus, SafeScheduledExecutor16.getSharedExecutor());
        // Needs the card, settings and sync managers, so it must follow them.
        dataCoordinator = new CardCoordinator(deviceManager,
                settingsStore,
                activityCache,
                eventBus,
                SafeScheduledExecutor16.getSharedExecutor());
        locationManager = new LocationRestrictionMonitor(context, eventBus);
        // The push handler lives only as an event bus subscriber; no field keeps it.
        eventBus.register(new PushMessageHandler(eventBus));
        locationTracker = new LocationGeocoder(appContext, eventBus, SafeScheduledExecutorPool2.getSharedExecutor());
        systemManager = new DeviceSelector(appContext, SafeScheduledExecutor16.getSharedExecutor(), eventBus, settingsStore);
        // The scheduler registers itself on the event bus in its constructor, so it reacts to
        // events from here on.
        syncScheduler = new PeriodicSyncScheduler(appContext, userManager, SafeScheduledExecutor16.getSharedExecutor(), eventBus);

        bleManager = new BleScanManager(context, eventBus);

        KeyStoreRsaCipher rsaCipher = new KeyStoreRsaCipher(context);
        // The RSA cipher is created here and handed only to the communication manager.
        communicationManager = new BoschBleCommunicationManager(context, restClient, userManager, rsaCipher, eventBus);
        // Takes systemManager and the persister, so it must follow both.
        systemSync = new BikeLicenseChecker(systemManager, databaseHelper, eventBus);

        // LicenseManager is built before InAppPurchaseManager, which takes it, and locationTracker
        // is built before OfflinePackageManager.
        routeManager = new LicenseManager(databaseHelper, restClient, settingsStore, eventBus, SafeScheduledExecutor16.getSharedExecutor());
        routeSyncManager = new InAppPurchaseManager(eventBus, SafeScheduledExecutor16.getSharedExecutor(), appContext, routeManager);
        firmwareManager = new AppVersionBlockedHandler(appContext, restClient, eventBus, SafeScheduledExecutor16.getSharedExecutor());
        licenseManager = new OfflinePackageManager(appContext, eventBus, locationTracker);

        // Runs on its own single-thread executor rather than the shared one, and is reachable only
        // through the sync scheduler.
        ActivityUploader activityUploader = new ActivityUploader(context, databaseHelper, userManager, restClient, eventBus,
                Executors.newSingleThreadExecutor(), analytics);

        // If a user is already logged in and the network is up, each registration triggers an
        // immediate sync of that target, in this order.
        syncScheduler.registerSyncTarget(userManager);
        syncScheduler.registerSyncTarget(activityCache);
        syncScheduler.registerSyncTarget(settingsStore);
        syncScheduler.registerSyncTarget(deviceManager);
        syncScheduler.registerSyncTarget(routeManager);
        syncScheduler.registerSyncTarget(activityUploader);

        // Built after the sync setup and needs nothing but the application context.
        wearableManager = new Bui330DatabaseHelper(appContext);
        Logger.setDelegate(AndroidLogger.INSTANCE);
    }

    public Bui330DatabaseHelper getWearableManager() {
        return wearableManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public CardManager getDeviceManager() {
        return deviceManager;
    }

    public DeviceSyncManager getSettingsStore() {
        return settingsStore;
    }

    public SyncManager getActivityCache() {
        return activityCache;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public LocationRestrictionMonitor getLocationManager() {
        return locationManager;
    }

    public DeviceSelector getSystemManager() {
        return systemManager;
    }

    public Persister getDatabaseHelper() {
        return databaseHelper;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public PeriodicSyncScheduler getSyncScheduler() {
        return syncScheduler;
    }

    public LocationGeocoder getLocationTracker() {
        return locationTracker;
    }

    public BleScanManager getBleManager() {
        return bleManager;
    }

    public BoschBleCommunicationManager getCommunicationManager() {
        return communicationManager;
    }

    public LicenseManager getRouteManager() {
        return routeManager;
    }

    public InAppPurchaseManager getRouteSyncManager() {
        return routeSyncManager;
    }

    public AppVersionBlockedHandler getFirmwareManager() {
        return firmwareManager;
    }

    public OfflinePackageManager getLicenseManager() {
        return licenseManager;
    }

    public BikeLicenseChecker getSystemSync() {
        return systemSync;
    }

    public void registerDeviceScreen(String pairingType, DeviceFeature deviceScreen) {
        this.displayDevices.put(pairingType, deviceScreen);
    }

    /**
     * Returns null for a type never registered.
     */
    public DeviceFeature getDeviceScreen(String type) {
        return this.displayDevices.get(type);
    }

    public void registerDeviceHandler(String deviceType, LabelProvider labelProvider) {
        deviceHandlers.put(deviceType, labelProvider);
    }

    public LabelProvider getDeviceHandler(String deviceType) {
        return deviceHandlers.get(deviceType);
    }

    /**
     * Returns a new list, so callers may modify it without touching the registry.
     */
    public List<DeviceFeature> getAllDeviceScreens() {
        return new ArrayList<>(displayDevices.values());
    }
}
