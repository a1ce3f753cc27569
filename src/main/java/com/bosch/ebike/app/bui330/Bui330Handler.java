/*
 * Keeps the local store of BUI 3xx displays in step with the backend, handles adding and removing
 * displays, and carries out lock, unlock and sound requests. Lock and unlock run in two steps: a
 * REST call fetches a key from the backend, and a CoAP request then sends that key to the selected
 * display. The handler registers itself on the event bus and reacts to selection, logout, user
 * deletion, location subscription and communication-state events. Those handlers start and stop a
 * CollectionManager, whose location and battery callbacks push CoAP notifications to the selected
 * display. Results are posted as bus events instead of being returned, and fotaProgress is
 * overwritten by each LocationProgress event.
 */
package com.bosch.ebike.app.bui330;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bosch.ebike.app.bui330.coap.FirmwareCoapHandler;
import com.bosch.ebike.app.bui330.tracking.CollectionManager;
import com.bosch.ebike.app.bui330.tracking.TrackingData;
import com.bosch.ebike.app.bui330.persistence.SqliteBui330Repository;
import com.bosch.ebike.app.common.ble.BleConnectionStateMonitor;
import com.bosch.ebike.app.common.ble.scan.BleScanManager;
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapRequests;
import com.bosch.ebike.app.common.communication.coap.CoapResult;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.LocationData;
import com.bosch.ebike.app.common.communication.coap.handlers.VersionInfoProvider;
import com.bosch.ebike.app.common.devicemanager.DeviceManager;
import com.bosch.ebike.app.common.devicemanager.DeviceSetupController;
import com.bosch.ebike.app.common.model.base.DeviceRecord;
import com.bosch.ebike.app.common.bui.event.LocationSubscribeEvent;
import com.bosch.ebike.app.common.location.LockServiceInfo;
import com.bosch.ebike.app.common.location.LocationProgress;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.api.WriteService;
import com.bosch.ebike.app.common.rest.dto.BuiDevice;
import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse;
import com.bosch.ebike.app.common.rest.dto.BuiPartDTO;
import com.bosch.ebike.app.common.rest.dto.Bui3xxDevice;
import com.bosch.ebike.app.common.rest.dto.DriveUnit;
import com.bosch.ebike.app.common.rest.dto.Ebike;
import com.bosch.ebike.app.common.rest.dto.EncodedSerialPartDTO;
import com.bosch.ebike.app.common.rest.dto.KeyDTO;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.rest.dto.SyncedDeviceInfo;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.LockErrorType;
import com.bosch.ebike.app.common.system.LockServiceStatus;
import com.bosch.ebike.app.common.system.SerialPartNumber;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.DeviceResponseEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Device manager for BUI 3xx devices.
 */
public class Bui330Handler extends DeviceManager<BUI330Device> {
    /**
     * Serves as the log tag and is also the value returned by getDeviceIdentity, so changing it
     * changes both.
     */
    private static final String TAG = "c";

    private final RestClient restClient;
    private final SqliteBui330Repository deviceStore;
    private final Persister settingsStore;
    private final CollectionManager coordinator;
    private final EventBus eventBus;

    /**
     * Holds the last percent received from a LocationProgress event and is reset to 0 on every
     * selection change; getFotaProgress reads it.
     */
    private int fotaProgress;
    /**
     * Holds the wall-clock millis of the last accepted sync post and starts at 0, so the first
     * post always passes the two-minute throttle.
     */
    private long lastSyncTime;

    public Bui330Handler(final Context context,
                         ScheduledExecutorService executor,
                         final RestClient restClient,
                         final BleScanManager scanManager,
                         final BoschBleCommunicationManager communicationManager, EventBus eventBus,
                         final UserManager accountManager,
                         final SqliteBui330Repository deviceStore,
                         final DeviceSelector deviceSelection,
                         Persister settingsStore,
                         final BleConnectionStateMonitor bleConnectionStateMonitor,
                         final LocationGeocoder locationGeocoder) {
        super(context, executor, scanManager, communicationManager, accountManager, deviceSelection, deviceStore, bleConnectionStateMonitor, eventBus, locationGeocoder);
        this.eventBus = eventBus;
        // EventBus throws if one subscriber is registered twice, so the check lets registration
        // happen only once.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        this.restClient = restClient;
        this.deviceStore = deviceStore;
        this.settingsStore = settingsStore;
        // Both listeners are inner classes, so the callbacks read this handler's current device
        // selection each time they fire.
        this.coordinator = new CollectionManager(context, eventBus, new LocationListener(), new BatteryListener());
    }

    @Override
    protected DeviceRecord.Builder<?, BUI330Device> getDeviceBuilderFactory() {
        return newDeviceBuilder();
    }

    protected BUI330Device.DeviceBuilder newDeviceBuilder() {
        return new BUI330Device.DeviceBuilder();
    }

    @Override
    protected String onBleIdle() {
        // Returns a fixed localized name from the string resources.
        return context2.getResources().getString(AppResources.StringResources.device_kiox_name);
    }

    @Override
    protected String buildNotificationText(boolean inBleRange, String title) {
        final Resources resources = context2.getResources();
        // Uses the device-added text when the device is in BLE range and the waiting-to-connect
        // text otherwise, and formats the given title into either one.
        return inBleRange ? resources.getString(AppResources.StringResources.device_variable_added_title, title)
                : resources.getString(AppResources.StringResources.notification_variable_waiting_to_connect,title);
    }

    @Override
    protected CoapRouter getAppResponseCreator() {
        VersionInfoProvider versionInfoProvider = new VersionInfoProvider(context2);
        // Each call builds a new router with its own VersionInfoProvider, sharing this handler's
        // REST client, settings store, executor, bus, selection and locations.
        return new FirmwareCoapHandler(context2, versionInfoProvider, userManager2, restClient, settingsStore, executor, eventBus, deviceSelection, locations);
    }

    protected DeviceSetupController<BUI330Device> createSetupController(BUI330Device device) {
        return new DeviceSetupController<>(eventBus, device);
    }

    @Override
    protected String getDeviceIdentity() {
        return TAG;
    }

    private BUI330Device getSelectedBui330() {
        BikeInfo ui = deviceSelection.getSelectedDevice();
        // Returns null both when nothing is selected (instanceof is false for null) and when the
        // selection is another device type.
        return ui instanceof BUI330Device ? (BUI330Device) ui : null;
    }

    /**
     * Tells the backend that a display was synced. There is one lastSyncTime for all devices, so
     * the throttle is global: after a post at t=0, a call at t=90 000 ms gives diff 90 000 < 120
     * 000 and returns, and a call at t=120 000 posts again.
     */
    private void storeDiscoveredDeviceAsync(final String serial, String part) {
        // Post the sync time at most once every two minutes
        long now = System.currentTimeMillis();
        long diff = now - lastSyncTime;

        if (diff < TimeUnit.MINUTES.toMillis(2)) {
            return;
        }

        // The field is set before the request runs, so a failed post still blocks further posts
        // for the next two minutes.
        lastSyncTime = now;
        AppLog.debug(TAG, "Posting new sync time");
        // The sync time is sent as its decimal millisecond string, wrapped in a fixed-size list of
        // one entry.
        List<SyncedDeviceInfo> buis = Arrays.asList(new SyncedDeviceInfo(String.valueOf(lastSyncTime), serial, part));

        Call<Void> call3xx = restClient.getAppService().postSyncDoneBui3xx(true, buis);
        call3xx.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                AppLog.debug(TAG, "Result code from posting new sync time: " + response.code());
                if (response.isSuccessful()) {
                    // The time is recorded locally only when the response is successful; failures
                    // are only logged.
                    deviceStore.updateLastSyncedTime(serial, lastSyncTime);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                AppLog.debug(TAG, "Failed to update last sync timestamp", t);
            }
        });
    }

    @Override
    public void clear() {
        // Rebuilds the store's tables, which discards every stored display.
        deviceStore.recreateTables();
    }

    @Override
    public boolean applyResponse(BuiDevicesResponse org) {
        List<Bui3xxDevice> input = org.getBui330();
        for (Bui3xxDevice entry : input) {
            if (!"BUI_3XX".equals(entry.getDeviceType())) {
                input.remove(entry);
                throw new IllegalArgumentException("Device type [" + entry.getDeviceType() + "] is not allowed here.");
            }
        }

        List<BUI330Device> devices = new ArrayList<>();
        for (Bui3xxDevice entry : input) {
            BUI330Device.DeviceBuilder builder = new BUI330Device.DeviceBuilder().fromRestDevice(entry);
            // Looks up the existing record by serial number so the merge below can keep the fields
            // that the backend does not supply.
            BUI330Device existingTariss = deviceStore.findBySerialNumber2(entry.getSerialNumber());

            // keep the locally stored values of an already known device
            if (existingTariss != null) {
                // The hardware id, next firmware-update timestamp, public key, signature and
                // timestamp come from the stored record and override the REST values.
                builder.setHardwareId(existingTariss.getId())
                        .setFirmwareUpdateNextTimestamp(existingTariss.getFirmwareUpdateNextTimestamp())
                        .setPublicKey(existingTariss.getPublicKey())
                        .setSignature(existingTariss.getSignature())
                        .setTimestamp(existingTariss.getTimestamp());
            }

            devices.add(builder.buildDevice());
        }
        // All records are built first and then written in one replaceAll call.
        deviceStore.replaceAll(devices);
        return true;
    }


    @Override
    public void setMembers(List members) {
        List<Ebike> ebikes = (List<Ebike>) members;

        for (Ebike ebike : ebikes) {
            DriveUnit driveUnit = ebike.getDriveUnit();
            if (driveUnit != null) {
                List<SerialPartNumber> ids = new ArrayList<>();
                List<BuiDevice> bui330s = ebike.getBuis();
                for (BuiDevice bui330 : bui330s) {
                    ids.add(SerialPartNumber.create(bui330.getSerial(), bui330.getPartNumber()));
                }

                SerialPartNumber duId = SerialPartNumber.create(driveUnit.getSerial(), driveUnit.getPartNumber());
                deviceStore.assignDriveUnit(ids, duId);
            }
        }
    }

    public void removeDevice(BikeInfo device) {
        // The cast throws ClassCastException for any BikeInfo that is not a BUI330Device.
        removeDevice((BUI330Device) device);
    }

    /**
     * Removes the display from the account, as {@code BikeManager.removeItem} does for each device type.
     */
    @Override
    public void removeItem(BikeInfo item) {
        removeDevice(item);
    }

    /**
     * Removes a 3xx from the account of the current user.
     */
    public void removeDevice(final BUI330Device ui) {
        // Only the name "BUI_3XX", the same string getName returns, goes on; any other name is
        // logged and dropped without posting an event.
        final String expected = "BUI_3XX";
        if (!expected.equals(ui.getDeviceName())) {
            AppLog.error(TAG, "Aborting removeDevice. Device type [" + ui.getDeviceName() +"] not allowed");
            return;
        }

        // Sends the same description/status pair that the sync post uses as serial and part.
        Call<Void> call = restClient.getAppService().deleteBui(true, new BuiPartDTO(ui.getDescription(), ui.getStatus()));

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // On success the local record is deleted first and the Bluetooth pairing is
                    // removed by device id; the outcome of the unpairing travels in the posted
                    // event.
                    deviceStore.deleteDevice(ui);
                    boolean unpairResult = AppUtils.unpairDevice(ui.getId());
                    eventBus.post(new DeviceConnectionEvent(ui, unpairResult));
                } else {
                    // An HTTP error is turned into an ErrorCode from the status code and error
                    // body, so listeners get a typed failure.
                    ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
                    eventBus.post(new DeviceResponseEvent(ui, errorCode));

                    AppLog.warn(TAG, "Failed to remove device: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                AppLog.warn(TAG, "Failed to remove device", t);

                // A transport failure is mapped from the exception, and the context allows a
                // localized error.
                ErrorCode errorCode = ErrorCode.fromException(t, context2);
                eventBus.post(new DeviceResponseEvent(ui, errorCode));
            }

        });
    }

    public int getFotaProgress() {
        return fotaProgress;
    }

    /**
     * Requests a lock or unlock key from the backend and sends it to the device.
     *
     * @param status true to lock, false to unlock
     */
    @Override
    public void setItemWithMessage(final boolean status, final BikeInfo info, final String message) {
        if (info == null) {
            return;
        }

        // The message argument is sent as the serial number and info.getSummary() as the part
        // number, as the debug line shows; a null info returns without posting anything.
        final EncodedSerialPartDTO bui = new EncodedSerialPartDTO(message, info.getSummary());
        AppLog.debug(TAG, "setLockServiceStatus: " + status + " SerialNumber: " + message + " PartNumber: "+info.getSummary());

        Call<KeyDTO> call;
        final WriteService service = restClient.getAppService();
        if (status) {
            call = service.lockService(true, bui);
        } else {
            call = service.unlockService(true, bui);
        }

        call.enqueue(new Callback<KeyDTO>() {
            @Override
            public void onResponse(Call<KeyDTO> call, Response<KeyDTO> response) {
                AppLog.debug(TAG, "Result from lock service: " + response.code());

                if (response.isSuccessful()) {
                    KeyDTO key = response.body();
                    // The backend key is passed straight on to the device through
                    // sendServiceStatus; the lock state is stored only after that CoAP send
                    // succeeds.
                    sendServiceStatus(status, info, key.getKey());
                } else {
                    ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
                    LockErrorType type;
                    // Only TOO_MANY_LOCKS and INVALID_LOCK_ACTIVATION_TIME keep their meaning;
                    // every other error code becomes UNKNOWN.
                    switch (errorCode) {
                        case TOO_MANY_LOCKS:
                            type = LockErrorType.TOO_MANY_LOCKS;
                            break;
                        case INVALID_LOCK_ACTIVATION_TIME:
                            type = LockErrorType.INVALID_LOCK_ACTIVATION_TIME;
                            break;
                        default:
                            type = LockErrorType.UNKNOWN;
                    }

                    AppLog.warn(TAG, "Failed get disabler key from backend: " + response.message()
                            + " " + errorCode);

                    // The status is UNKNOWN, but the attached error type tells listeners why the
                    // backend refused.
                    LockServiceInfo lsi = new LockServiceInfo(LockServiceStatus.UNKNOWN, type);
                    eventBus.post(lsi);
                }
            }

            @Override
            public void onFailure(Call<KeyDTO> call, Throwable t) {
                AppLog.warn(TAG, "Failed request disabler key from backend", t);
                // A network failure posts UNKNOWN with no error type.
                eventBus.post(new LockServiceInfo(LockServiceStatus.UNKNOWN));
            }

        });
    }

    /**
     * Sends a disabler service sound request to the device.
     */
    @Override
    public void setItem(boolean status, final BikeInfo info) {
        if (info == null) {
            return;
        }

        CoapRequests creator = new CoapRequests();
        CoapRequest request = creator.createSoundRequest(status);
        // A rejected request posts UNKNOWN here, and a later failure is posted by
        // handleSoundResult, so each failure path ends in an UNKNOWN event.
        boolean ok = sendCoapRequest(info, request, this::handleSoundResult);

        AppLog.debug(TAG, "Coap message accepted: " + ok + ", disablerServiceSound: " + status);
        if (!ok) {
            eventBus.post(new LockServiceInfo(LockServiceStatus.UNKNOWN));
        }
    }

    /**
     * Any result that is not a Success counts as failure and posts UNKNOWN.
     */
    private void handleSoundResult(CoapResult result) {
        if (result instanceof CoapResult.Success) {
            AppLog.debug(TAG, "Successfully sent disablerServiceSound coap request");
        } else {
            AppLog.warn(TAG, "Failed to send disablerServiceSound coap request with key: ");
            eventBus.post(new LockServiceInfo(LockServiceStatus.UNKNOWN));
        }
    }

    /**
     * This is the second step of lock or unlock: it builds the disabler request from the backend
     * key and sends it to the same device.
     */
    private void sendServiceStatus(final boolean status, final BikeInfo info, final String key) {
        CoapRequests creator = new CoapRequests();
        CoapRequest request = creator.createDisablerServiceRequest(status, key);
        boolean ok = sendCoapRequest(info, request, result -> handleServiceResult(key, info, status, result));

        AppLog.debug(TAG, "Coap message accepted " + ok + " disablerServiceStatus: " + status);
        if (!ok) {
            eventBus.post(new LockServiceInfo(LockServiceStatus.UNKNOWN));
        }
    }

    private void handleServiceResult(final String key, final BikeInfo info, final boolean status, CoapResult result) {
        if (result instanceof CoapResult.Success) {
            AppLog.debug(TAG, "Successfully sent disablerService coap request with key: " + key + " buiName: " + info.getTitle());

            // After a successful lock the display's title is stored under its owner; after an
            // unlock null is stored, so the stored title shows which display holds the lock.
            String buiTitle = status ? info.getTitle() : null;
            settingsStore.setLockServiceBui(info.getOwner(), buiTitle);
        } else {
            AppLog.warn(TAG, "Failed to send disablerService coap request with key: " + key);
            eventBus.post(new LockServiceInfo(LockServiceStatus.UNKNOWN));
        }
    }

    /**
     * The order matters. It first disconnects when the previous selection was this type and the
     * new one has no active selection, then stops collection when the device changed. Next it
     * connects when the new device is this type, not yet established and the mode is
     * CONNECT_TO_SELECTED_BUI. Last it updates the foreground service and resets the firmware
     * progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(SelectedDeviceChangedEvent event) {
        BikeInfo newDevice = event.getNewDevice();
        BikeInfo oldDevice = event.getPreviousDevice();

        AppLog.debug(TAG, "onSelectedDeviceChangeEvent (BUI330): from "+oldDevice);
        AppLog.debug(TAG, "        to "+newDevice + " with state " + mode);
        // The instanceof check keeps this debug line from casting a null or non-record previous
        // device.
        AppLog.debug(TAG,"        was connected:" + (oldDevice instanceof DeviceRecord && isEstablished((DeviceRecord)oldDevice)));

        // If the previous device was of this type
        if (isSameDeviceType(oldDevice)) {
            if (!hasActiveSelection(newDevice)) {
                disconnect2();
            }
        }

        if (!isSameDevice(newDevice, oldDevice)) {
           coordinator.stop();
        }

        if (isSameDeviceType(newDevice)) {
            // If it isn't connected yet, connect to it
            if (!isEstablished((DeviceRecord)newDevice) && mode == Mode.CONNECT_TO_SELECTED_BUI) {
                connectSelected();
            }
        }

        updateForegroundService(newDevice, oldDevice);

        // Reset the firmware update progress
        fotaProgress = 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFotaProgressUpdateEvent(LocationProgress progressEvent) {
        // Runs on the main thread, like the reset in onSelectedDeviceChangedEvent.
        fotaProgress = progressEvent.getPercent();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedOutEvent(DeleteUserCompletedEvent deleteUserCompletedEvent) {
        // The base class handles logout first, and then location and battery collection is
        // stopped.
        super.onUserLoggedOutEvent(deleteUserCompletedEvent);
        coordinator.stop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDeletedEvent(UserDeletedEvent evt) {
        super.onUserDeletedEvent(evt);
        coordinator.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationSubscribeEvent(LocationSubscribeEvent evt) {
        AppLog.debug(TAG, "Got location subscribe event: "+evt.isSubscribed());
        if (evt.isSubscribed()) {
            // Only the location collector is switched; battery collection is enabled separately in
            // onConnected.
            coordinator.enableEventCollector();
        } else {
            coordinator.disableEventCollector();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent event) {
        // isOutdoor is true only for the name "BUI_3XX", and both ESTABLISHED and INACTIVE count
        // as connected.
        boolean isOutdoor = "BUI_3XX".equals(event.getDevice().getDeviceName());
        CommunicationState state = event.getCommunicationState();
        boolean connected = state == CommunicationState.ESTABLISHED || state == CommunicationState.INACTIVE;
        // The base class processes the state change before the sync post is considered.
        super.onDeviceCommunicationStateChangedEvent(event);

        if (isOutdoor && connected) {
                BikeInfo ui = event.getDevice();

                String serial = ui.getDescription();
                String part = ui.getStatus();

                // The sync is posted only when both serial and part are non-empty; otherwise
                // nothing is sent.
                if (!TextUtils.isEmpty(serial) && !TextUtils.isEmpty(part)) {
                    storeDiscoveredDeviceAsync(serial, part);
                }
        }
    }

    @Override
    protected DeviceSetupController<BUI330Device> addItem(final BUI330Device device) {
        // Each added device gets a new setup controller bound to the shared bus.
        return createSetupController(device);
    }

    @Override
    public void onConnected(String deviceId, BoschBleCommunicationManager.ConnectionListener.ConnectionInfo connectionInfo) {
        super.onConnected(deviceId, connectionInfo);

        // The collection manager reacts only when isReadyFor accepts the device id, and it then
        // also turns on battery collection.
        if (isReadyFor(deviceId)) {
            coordinator.onConnected();
            coordinator.enableBatteryCollector();
        }
    }

    @Override
    public void onDisconnected(String deviceId, String deviceName) {
        super.onDisconnected(deviceId, deviceName);

        if (isReadyFor(deviceId)) {
            // Uses the same isReadyFor gate as onConnected, so connect and disconnect
            // notifications to the collection manager stay paired.
            coordinator.onDisconnected();
        }
    }

    @Override
    public void onEstablishingChanged(String deviceId) {
        super.onEstablishingChanged(deviceId);
    }

    @Override
    public void setValue(Object key, boolean prefValue) {

    }

    @Override
    public void setInfo(PurchaseListResponse purchases) {

    }

    @Override
    public void setSettings(Route settings) {

    }


    @Override
    public void setBike(Bike bike) {

    }


    @Override
    public String getName() {
        // The same type string is checked in removeDevice and in the communication-state handler.
        return "BUI_3XX";
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    protected byte disconnect() {
        return 35;
    }

    /**
     * Turns each battery level from the collection manager into a battery-modified notification;
     * the level itself is not put into the request.
     */
    private class BatteryListener implements CollectionManager.Consumer<Integer> {

        @Override
        public void accept(Integer level) {
            CoapRequests creator = new CoapRequests();
            CoapRequest request = creator.createNotificationRequest(CoapRequests.NotificationKind.BATTERY_MODIFIED);

            // The target is the selected device, and only if it is a BUI330Device;
            // otherwise null is passed to sendCoapRequest.
            BUI330Device ui = getSelectedBui330();
            long startTime = System.currentTimeMillis();
            // The logged duration covers only the sendCoapRequest call; the result arrives later
            // through onBatterySent.
            boolean accepted = sendCoapRequest(ui, request, BatteryListener::onBatterySent);

            AppLog.debug(TAG, "Coap message accepted " + accepted + " notification (battery) took " + (System.currentTimeMillis() - startTime)
                    + " ms to " + ui);
        }

        /**
         * Failures are only logged; unlike lock requests, no LockServiceInfo is posted.
         */
        private static void onBatterySent(CoapResult result) {
            if (result instanceof CoapResult.Success) {
                AppLog.debug(TAG, "Successfully sent notification coap request");
            } else {
                AppLog.debug(TAG, "Failed to send notification coap request");
            }
        }
    }

    /**
     * Copies the eight fields of each TrackingData sample into a LocationData and sends it to the
     * selected display as a location request.
     */
    private class LocationListener implements CollectionManager.Consumer<TrackingData> {

        @Override
        public void accept(final TrackingData data) {
            CoapRequests creator = new CoapRequests();
            final CoapRequest request = creator.createLocationRequest(new LocationData(
                    data.getTimestamp(),
                    data.getLatitude(), data.getLongitude(), data.getAccuracy(),
                    data.getAltitude(), data.getVerticalAccuracy(),
                    data.getSpeed(), data.getBearing()
            ));

            // The same target rule applies as for battery notifications: a non-BUI330 selected
            // device yields null.
            BUI330Device ui = getSelectedBui330();
            long startTime = System.currentTimeMillis();
            boolean accepted = sendCoapRequest(ui, request, LocationListener::onLocationSent);

            AppLog.debug(TAG, "Coap message accepted " + accepted + " location took " + (System.currentTimeMillis() - startTime)
                    + " ms to " + ui);
        }

        /**
         * A failed send is only logged, so location updates that fail are dropped.
         */
        private static void onLocationSent(CoapResult result) {
            if (result instanceof CoapResult.Success) {
                AppLog.debug(TAG, "Successfully sent location coap request");
            } else {
                AppLog.debug(TAG, "Failed to send location coap request");
            }
        }
    }
}
