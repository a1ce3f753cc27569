/*
 * Singleton that wires together every Nyon component. init must run once before anything else. It
 * obtains the NyonApi, then initComponents builds storage, uploaders, sync tasks, the Bluetooth
 * controller and the connection tracker in dependency order and registers them with the
 * PeriodicSyncScheduler. Last, buildContracts hands the providers and a session forwarder to
 * NyonApi. All components live in fields of the static INSTANCE. Order matters because
 * buildContracts and buildSyncTasks read fields that initComponents must already have set.
 */
package com.bosch.ebike.app.nyon;

import android.content.Context;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.PeriodicSyncScheduler;
import com.bosch.ebike.app.common.billing.LicenseManager;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;
import com.bosch.ebike.app.common.version.AppVersionBlockedHandler;
import com.bosch.ebike.app.nyon.activities.ActivityDataUploader;
import com.bosch.ebike.app.nyon.activities.ActivityFileManager;
import com.bosch.ebike.app.nyon.activities.ActivitySyncer;
import com.bosch.ebike.app.nyon.activities.sync.SyncRequestsRepositoryImpl;
import com.bosch.ebike.app.nyon.activities.sync.SyncStatesRepositoryImpl;
import com.bosch.ebike.app.nyon.consumption.ConsumptionSyncTask;
import com.bosch.ebike.app.nyon.userevents.UserEventsUploader;
import com.bosch.ebike.app.nyon.storage.PersisterDatabaseHelper;
import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.NyonDataProvider;
import com.bosch.ebike.app.nyon.sync.NyonSyncListener;
import com.bosch.ebike.app.nyon.sync.runner.DashboardSyncTask;
import com.bosch.ebike.app.nyon.sync.runner.OnlineSyncController;
import com.bosch.ebike.app.nyon.sync.runner.SeedFileDownloader;
import com.bosch.ebike.app.nyon.sync.runner.SettingsSyncTask;
import com.bosch.ebike.app.nyon.sync.runner.SyncTask;
import com.bosch.ebike.app.nyon.sync.runner.SyncTaskRunner;
import com.bosch.ebike.app.nyon.tiles.OfflineTileSource;
import com.bosch.ebike.app.nyon.ui.NyonNotificationProvider;
import com.bosch.ebike.nyon.api.NyonApi;
import com.bosch.ebike.nyon.api.NyonApiProvider;
import com.bosch.ebike.nyon.api.contracts.FrameworkContracts;

import org.greenrobot.eventbus.EventBus;

/**
 * Initialization of all components related to Nyon drive devices.
 */
public class NyonManager {
    public static final String TAG = "g";
    /**
     * The singleton is created eagerly, but its fields stay null until init runs.
     */
    private static final NyonManager INSTANCE = new NyonManager();

    /**
     * Each field is assigned once in initComponents. The fields are then read by buildContracts,
     * buildSyncTasks, registerWithSyncManager and getNyonController.
     */
    private ActivityDataUploader activitiesManager;
    private ActivitySyncer activitiesScreen;
    private ConsumptionSyncTask dataUploader;
    private BluetoothNyonManager nyonController;
    private NyonApi nyonClient;
    private SyncDataStore nyonDataStore;
    private AppVersionBlockedHandler pairingManager;
    private NyonConnectionTracker connectionListener;
    private SeedFileDownloader deviceSync;
    private DashboardSyncTask rideSync;
    private SettingsSyncTask userDataSync;
    private NyonScanManager appStateListener;
    private OnlineSyncController syncManager;
    private UserEventsUploader nyonRepository;


    public static NyonManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the Nyon component.
     *
     * @param context
     */
    public static void init(Context context) {
        // This must be set before initComponents, because OnlineSyncController,
        // BluetoothNyonManager and NyonConnectionTracker all receive nyonClient, and createRequest
        // is called on it.
        INSTANCE.nyonClient = NyonApiProvider.getInstance(context);

        // create core components
        initComponents(context);

        // register components with the NyonApi
        INSTANCE.nyonClient.setContracts(buildContracts(context));
    }

    /**
     * Requires initComponents to have run; otherwise null components are passed to
     * NyonDataProvider and NyonSyncListener.
     */
    private static FrameworkContracts buildContracts(Context context) {
        com.bosch.ebike.app.common.persistence.Persister persister = AppServices.getInstance().getDatabaseHelper();
        UserManager userManager = AppServices.getInstance().getUserManager();
        NyonNotificationProvider nyonNotificationProvider = new NyonNotificationProvider(context);
        OfflineTileSource offlineTileSource = new OfflineTileSource(context);
        // The data provider gets the controller, the store, the activity syncer, the seed
        // downloader, the consumption task and the API itself. It is handed to NyonApi below as
        // the user provider.
        NyonDataProvider nyonDataProvider = new NyonDataProvider(context, persister, INSTANCE.nyonController,
                INSTANCE.nyonDataStore, userManager, INSTANCE.activitiesScreen, INSTANCE.deviceSync, INSTANCE.dataUploader,
                INSTANCE.nyonClient);
        // The listener gets the settings and online sync components together with the uploaders
        // that it drives.
        NyonSyncListener listener = new NyonSyncListener(INSTANCE.userDataSync, INSTANCE.syncManager,
                INSTANCE.nyonController, INSTANCE.activitiesManager, INSTANCE.dataUploader, INSTANCE.nyonRepository, context);

        // NyonApi reaches the listener only through this forwarder, which is registered as the
        // session controller.
        SubjectForwarder sessionForwarder = new SubjectForwarder(listener);

        return new FrameworkContracts.Builder().setNyonProvider(nyonNotificationProvider).setResourceProvider(offlineTileSource).
                setUserProvider(nyonDataProvider).
                setSessionController(sessionForwarder).build();
    }

    /**
     * initialize components needed by the Nyon framework.
     *
     * @param context
     */
    private static void initComponents(Context context) {
        AppServices services = AppServices.getInstance();
        EventBus bus = EventBus.getDefault();
        RestClient restClient = services.getRestClient();
        // This one manager is shared by BluetoothNyonManager and the license-fetch sync task.
        LicenseManager licenseManager = services.getRouteManager();


        // initialize storage and feature related components for all features used in our framework
        INSTANCE.nyonDataStore = new SyncDataStore(new PersisterDatabaseHelper(context), bus);
        // Both repositories wrap the same SyncDataStore, which must therefore exist before them.
        SyncRequestsRepositoryImpl syncRequestsRepository = new SyncRequestsRepositoryImpl(INSTANCE.nyonDataStore);
        SyncStatesRepositoryImpl syncStatesRepository = new SyncStatesRepositoryImpl(INSTANCE.nyonDataStore);
        ActivityFileManager activityFileService = new ActivityFileManager(context);
        // The uploader runs on the shared scheduled executor, like the other job components
        // created below.
        INSTANCE.nyonRepository = new UserEventsUploader(SafeScheduledExecutor16.getSharedExecutor(), restClient.getAppService(),
                INSTANCE.nyonDataStore);


        // initialize job components
        INSTANCE.deviceSync = new SeedFileDownloader(context);
        // This single ConsumptionSyncTask is used in four places: NyonDataProvider,
        // NyonSyncListener, the task runner and the sync scheduler.
        INSTANCE.dataUploader = new ConsumptionSyncTask(SafeScheduledExecutor16.getSharedExecutor(), restClient.getMainService(), restClient.getAppService(), INSTANCE.nyonDataStore);
        INSTANCE.rideSync = new DashboardSyncTask(SafeScheduledExecutor16.getSharedExecutor(), restClient.getMainService(), INSTANCE.nyonDataStore);
        // Each job must exist before buildSyncTasks runs, because rideSync and userDataSync are
        // read from INSTANCE there.
        INSTANCE.userDataSync = new SettingsSyncTask(context, bus, restClient, INSTANCE.nyonDataStore, SafeScheduledExecutor16.getSharedExecutor());

        // initialize sync components
        INSTANCE.activitiesScreen = new ActivitySyncer(context, services.getDatabaseHelper(),
                INSTANCE.nyonDataStore, restClient.getMainService(), syncStatesRepository, syncRequestsRepository);
        // Depends on activitiesScreen, which is created on the line above, and on the same two
        // repositories.
        INSTANCE.activitiesManager = new ActivityDataUploader(bus, context, services.getUserManager(), syncRequestsRepository, syncStatesRepository, activityFileService, INSTANCE.activitiesScreen, restClient.getAppService());
        // The runner is built at this point, so every field that buildSyncTasks reads directly
        // must already be set.
        INSTANCE.syncManager = new OnlineSyncController(INSTANCE.nyonClient, INSTANCE.activitiesManager, buildSyncTasks(services.getActivityCache(), INSTANCE.dataUploader, licenseManager, INSTANCE.nyonRepository));


        //listen to device connection changes
        INSTANCE.appStateListener = new NyonScanManager(context, bus);
        // It must exist before BluetoothNyonManager, which receives it.
        INSTANCE.pairingManager = new AppVersionBlockedHandler(context, restClient, bus, SafeScheduledExecutor16.getSharedExecutor());
        // The controller also needs appStateListener, created above, and a request object from
        // nyonClient.createRequest.
        INSTANCE.nyonController = new BluetoothNyonManager(context, INSTANCE.nyonClient, INSTANCE.nyonDataStore, INSTANCE.appStateListener, bus, INSTANCE.pairingManager, services.getSettingsStore(), services.getSystemManager(), restClient, licenseManager, SafeScheduledExecutor16.getSharedExecutor(), INSTANCE.nyonClient.createRequest());
        // The tracker starts from whichever device is selected now and registers itself on both
        // the bus and the API.
        INSTANCE.connectionListener = new NyonConnectionTracker(INSTANCE.nyonClient, services.getSystemManager().getSelectedDevice(), bus);

        // register components with the sync scheduler
        registerWithSyncManager();
    }

    /**
     * Registers six targets, and reads nyonController, so it must run after the controller is
     * created.
     */
    private static void registerWithSyncManager() {
        PeriodicSyncScheduler syncScheduler = AppServices.getInstance().getSyncScheduler();
        syncScheduler.registerSyncTarget(INSTANCE.nyonController);
        syncScheduler.registerSyncTarget(INSTANCE.userDataSync);
        syncScheduler.registerSyncTarget(INSTANCE.rideSync);
        syncScheduler.registerSyncTarget(INSTANCE.dataUploader);
        syncScheduler.registerSyncTarget(INSTANCE.nyonRepository);
        syncScheduler.registerSyncTarget(INSTANCE.activitiesManager);
    }

    /**
     * This method initialize a fully configured task runner that will be used by the sync
     * manager to run all sync tasks in a given order.
     *
     * @param activityCache Cache whose navigation items are fetched.
     * @return configured task runner.
     */
    private static SyncTaskRunner buildSyncTasks(final SyncManager activityCache, final ConsumptionSyncTask dataUploader, final LicenseManager licenseManager, final UserEventsUploader nyonRepository) {
        // Tasks run in the order they are added here.
        SyncTaskRunner taskRunner = new SyncTaskRunner();

        taskRunner.addTasks(new SyncTask() {
            @Override
            public SyncResult sync() {
                activityCache.fetchNavigationItems();
                // The fetch result is not inspected, so this task always reports SUCCESS.
                return SyncResult.SUCCESS;
            }
        });

        taskRunner.addTasks(new SyncTask() {
            @Override
            public SyncResult sync() {
                // Like the navigation fetch, this task always reports SUCCESS whatever happens
                // inside fetchLicenses.
                licenseManager.fetchLicenses();
                return SyncResult.SUCCESS;
            }
        });

        // These two jobs are added as they are; the same instances are also registered with
        // PeriodicSyncScheduler.
        taskRunner.addTasks(INSTANCE.rideSync);

        taskRunner.addTasks(INSTANCE.userDataSync);

        taskRunner.addTasks(new SyncTask() {
            @Override
            public SyncResult sync() {
                // Maps the uploader's boolean to a SyncResult: true gives SUCCESS and false gives
                // FAILURE.
                if (dataUploader.sync()) {
                    return SyncResult.SUCCESS;
                }
                return SyncResult.FAILURE;
            }
        });
        taskRunner.addTasks(new SyncTask() {
            @Override
            public SyncResult sync() {
                // Pending user events use the same mapping, true to SUCCESS and anything else to
                // FAILURE.
                if (nyonRepository.uploadPendingEvents()) {
                    return SyncResult.SUCCESS;
                }
                return SyncResult.FAILURE;
            }
        });
        taskRunner.addTasks(new SyncTask() {
            @Override
            public SyncResult sync() {
                // deviceSync is read from INSTANCE when the task runs, not when it is built. The
                // task always reports SUCCESS.
                INSTANCE.deviceSync.checkAndDownload();
                return SyncResult.SUCCESS;
            }
        });

        return taskRunner;
    }

    /**
     * Returns the controller implementation for Nyon.
     *
     * @return
     */
    public BluetoothNyonManager getNyonController() {
        // Returns null if init has not run yet.
        return nyonController;
    }
}
