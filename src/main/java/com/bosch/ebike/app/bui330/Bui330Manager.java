/*
 * Keeps one process-wide set of BUI 3xx components and wires them together in init. It builds the
 * device store, a BLE connection monitor for the display selected at that moment, the handler, a
 * firmware downloader, a feed event handler, a firmware update manager and a progress tracker,
 * then schedules the update alarm. Shared services come from AppServices, the default EventBus and
 * a shared executor. The getters return null until init has run, and calling init again builds new
 * components and overwrites the fields.
 */
package com.bosch.ebike.app.bui330;

import android.content.Context;

import com.bosch.ebike.app.bui330.feed.FeedEventHandler;
import com.bosch.ebike.app.bui330.persistence.Bui330Repository;
import com.bosch.ebike.app.bui330.persistence.SqliteBui330Repository;
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader;
import com.bosch.ebike.app.bui330.firmware.FirmwareUpdateManager;
import com.bosch.ebike.app.bui330.firmware.FirmwareUpdateScheduler;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ble.BleConnectionStateMonitor;
import com.bosch.ebike.app.common.ble.BleManagerProvider;
import com.bosch.ebike.app.common.ble.scan.BleScanManager;
import com.bosch.ebike.app.common.card.CardManager;
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.persistence.bui.BuiLister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;

import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry point for the public
 * API and initialisation.
 *
 */
public class Bui330Manager {
    /**
     * Created eagerly with every field null; init fills the fields in.
     */
    private static final Bui330Manager INSTANCE = new Bui330Manager();

    private SqliteBui330Repository deviceStore;
    private Bui330Handler handler;
    private FirmwareDownloader notifier;
    private FirmwareUpdateManager syncReporter;
    private BleConnectionStateMonitor bleManager;
    private FeedEventHandler sensorRepo;
    private FotaProgressTracker locationRelay;

    public static Bui330Manager getInstance() {
        return INSTANCE;
    }

    /**
     * Construction order matters: the store and the BLE monitor go into the handler, the handler
     * and the store go into the feed event handler, and the downloader goes into the update
     * manager.
     */
    public static void init(Context ctx) {
        AppServices residency = AppServices.getInstance();
        // The application context is used so the long-lived components do not hold the caller's
        // context.
        Context context2 = ctx.getApplicationContext();
        final EventBus bus = EventBus.getDefault();

        final RestClient restClient = residency.getRestClient();
        CardManager deviceManager = residency.getDeviceManager();
        ScheduledExecutorService executor = SafeScheduledExecutor16.getSharedExecutor();
        final DeviceSelector deviceSelection = residency.getSystemManager();
        final BoschBleCommunicationManager communicationManager = AppServices.getInstance().getCommunicationManager();
        final BleScanManager base = AppServices.getInstance().getBleManager();
        final UserManager userManager = AppServices.getInstance().getUserManager();
        Persister settingsStore = AppServices.getInstance().getDatabaseHelper();
        LocationGeocoder locationGeocoder = AppServices.getInstance().getLocationTracker();

        INSTANCE.deviceStore = new SqliteBui330Repository(AppServices.getInstance().getWearableManager(), bus);

        // The monitor is created from whichever device is selected when init runs.
        INSTANCE.bleManager = BleManagerProvider.getInstance(deviceSelection.getSelectedDevice(), communicationManager, bus);

        INSTANCE.handler = new Bui330Handler(context2,
                executor, restClient, base, communicationManager, bus, userManager,
                INSTANCE.deviceStore, deviceSelection, settingsStore, INSTANCE.bleManager, locationGeocoder);

        INSTANCE.notifier = new FirmwareDownloader(context2, executor, bus, INSTANCE.deviceStore, restClient);
        INSTANCE.sensorRepo = new FeedEventHandler(deviceManager, INSTANCE.handler, bus, INSTANCE.deviceStore);
        INSTANCE.syncReporter = new FirmwareUpdateManager(context2, executor, bus, INSTANCE.deviceStore, restClient, INSTANCE.notifier);

        FirmwareUpdateScheduler updateScheduler = new FirmwareUpdateScheduler(context2, executor, bus, INSTANCE.deviceStore, INSTANCE.syncReporter);
        // The scheduler is kept only as a local variable; the alarm is scheduled right away during
        // init.
        updateScheduler.scheduleUpdateAlarm();

        // The locationRelay field holds a FotaProgressTracker that is given only the bus.
        INSTANCE.locationRelay = new FotaProgressTracker(bus);
    }

    public Bui330Handler getHandler() {
        return this.handler;
    }

    public FirmwareUpdateManager getSyncReporter() {
        return this.syncReporter;
    }

    public FirmwareDownloader getNotifier() {
        return this.notifier;
    }

    /**
     * Returns the same store object as getStoreReader, seen through its BuiLister interface.
     */
    public BuiLister<BUI330Device> getStore() {
        return this.deviceStore;
    }

    /**
     * Gets the (reading) store.
     * @return the store for BUI-3xx information.
     */
    public Bui330Repository getStoreReader() {
        // Returns the same object as getStore, typed as the repository interface.
        return this.deviceStore;
    }

}
