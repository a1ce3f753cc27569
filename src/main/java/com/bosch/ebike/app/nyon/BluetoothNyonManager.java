/*
 * Manages the Bluetooth link to "BUI_27X" display devices and keeps their local records in line
 * with the REST backend. A three-value mode decides who owns the connection. In the default mode
 * the manager runs a Bluetooth server for the selected device. The add and troubleshoot modes stop
 * that server and the scan and hand control to a NyonAddFlow or NyonPairingSession until
 * resetState restores the default. EventBus subscribers restart the server on environment changes
 * in the default mode and shut down a live connection when data sent to the device changes.
 * Payloads go out through NyonApi and REST calls through RestClient, with outcomes posted as
 * events, and SyncDataStore is the local state they all read and write.
 */
package com.bosch.ebike.app.nyon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.billing.LicenseManager;
import com.bosch.ebike.app.common.billing.event.UserItemList;
import com.bosch.ebike.app.common.location.LocationEnabledState;
import com.bosch.ebike.app.common.location.LocationStatus;
import com.bosch.ebike.app.common.locations.geocoding.LocationDataList;
import com.bosch.ebike.app.common.locations.geocoding.PlaceList;
import com.bosch.ebike.app.common.receiver.event.BluetoothStateChangedEvent;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse;
import com.bosch.ebike.app.common.rest.dto.BuiPartDTO;
import com.bosch.ebike.app.common.rest.dto.BuiSyncInfo;
import com.bosch.ebike.app.common.rest.dto.Bui27xDevice;
import com.bosch.ebike.app.common.rest.dto.DisplayLayout;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO;
import com.bosch.ebike.app.common.rest.dto.WifiTokenDTO;
import com.bosch.ebike.app.common.system.AssistanceLevelPoint;
import com.bosch.ebike.app.common.system.AssistanceLevelPointList;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.AvailabilityChangedEvent;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.DeviceResponseEvent;
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.system.event.SingletonInstance;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent;
import com.bosch.ebike.app.common.user.events.UserUpdatedEvent;
import com.bosch.ebike.app.common.user.model.License;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.common.version.AppVersionBlockedHandler;
import com.bosch.ebike.app.common.version.event.AppVersionBlockedEvent;
import com.bosch.ebike.app.nyon.version.BuiVersionCheck;
import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.events.UserSettingsChanged;
import com.bosch.ebike.app.nyon.sync.payload.UserPayloadBuilder;
import com.bosch.ebike.app.nyon.sync.payload.mapper.SyncPayloadJsonMapper;
import com.bosch.ebike.app.nyon.sync.records.AssistanceLevel;
import com.bosch.ebike.app.nyon.sync.records.BikeSettingsTimestamps;
import com.bosch.ebike.app.nyon.sync.records.FavoriteScreen;
import com.bosch.ebike.app.nyon.sync.records.SyncDoneRecord;
import com.bosch.ebike.app.nyon.sync.records.SyncDoneRecordKt;
import com.bosch.ebike.app.nyon.remote.results.NyonSyncResult;
import com.bosch.ebike.app.nyon.remote.results.PostSystemSetResult;
import com.bosch.ebike.nyon.api.NyonApi;
import com.bosch.ebike.nyon.api.NyonRequest;
import com.bosch.ebike.nyon.api.callbacks.BuiConnectCallback;
import com.bosch.ebike.nyon.api.callbacks.ConnectRequest;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.validation.InvalidIdentifierException;
import com.bosch.ebike.nyon.internal.business.bluetooth.ConnectionListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the generic BikeManager item methods by casting to NyonDevice and calling the device
 * operations: addItem starts the add flow, selectItem starts troubleshooting, isItemSelected
 * checks bonding, and getItemState reports the link state.
 */
public class BluetoothNyonManager extends SyncTarget implements BikeManager, NyonConnectionListener {

    private static final String TAG = "e";

    /**
     * Only one flow can run at a time. addNyonDevice and troubleshootDevice leave
     * CONNECT_TO_SELECTED_NYON only from that value, and resetState returns to it.
     */
    private enum ConnectionMode {
        CONNECT_TO_SELECTED_NYON,
        TROUBLESHOOT_CONNECTION,
        ADD_NYON
    }

    /**
     * Read by nearly every event handler to decide whether the Bluetooth server may be touched. It
     * is written only by the constructor, addNyonDevice, troubleshootDevice and resetState.
     */
    private ConnectionMode mode;
    /**
     * Set only while mode is ADD_NYON. resetState sets it back to null, and getAddingDevice checks
     * both the mode and null.
     */
    private NyonAddFlow addNyonFlow;
    /**
     * Set only while mode is TROUBLESHOOT_CONNECTION and cleared by resetState, like addNyonFlow.
     */
    private NyonPairingSession troubleshootFlow;
    /**
     * Set by onLicensesLoadedEvent, cleared on logout and user deletion, and reported through
     * isLoading.
     */
    private boolean hasPremiumLicense;

    private final Context context;
    private final NyonApi nyonApi;
    private final SyncDataStore deviceStore;
    private final NyonScanManager scanner;
    private final EventBus eventBus;
    private final AppVersionBlockedHandler updateState;
    private final DeviceSyncManager connectionStatus;
    private final DeviceSelector selectedDeviceManager;
    private final RestClient restClient;
    private final ScheduledExecutorService executor;
    /**
     * Handed to both NyonAddFlow and NyonPairingSession so each flow can open its own connection.
     */
    private final NyonRequest<ConnectRequest, BuiConnectCallback> nyonConnection;

    public BluetoothNyonManager(Context context, NyonApi nyonApi,
                                SyncDataStore deviceStore, NyonScanManager scanner,
                                EventBus eventBus, AppVersionBlockedHandler updateState,
                                DeviceSyncManager connectionStatus, DeviceSelector selectedDeviceManager,
                                RestClient restClient, LicenseManager licenseManager,
                                ScheduledExecutorService executor,
                                NyonRequest<ConnectRequest, BuiConnectCallback> nyonConnection) {
        super();
        this.context = context;
        this.nyonApi = nyonApi;
        this.deviceStore = deviceStore;
        this.scanner = scanner;
        this.eventBus = eventBus;
        this.updateState = updateState;
        this.connectionStatus = connectionStatus;
        this.selectedDeviceManager = selectedDeviceManager;
        this.restClient = restClient;
        this.executor = executor;
        this.nyonConnection = nyonConnection;

        // The default mode is in place before the bus registration below, so any handler that runs
        // sees a valid mode.
        mode = ConnectionMode.CONNECT_TO_SELECTED_NYON;

        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // the instance is already known.
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }

        hasPremiumLicense = false;
        // Registration happens before this call, so a licenses event posted in response can reach
        // onLicensesLoadedEvent.
        licenseManager.publishLicenses();
        nyonApi.addListener(this);
        // Every field is assigned by this point, which startBluetoothServer needs because it reads
        // the selector, version handler, context and API.
        startBluetoothServer();
    }

    @Override
    public void clear() {
        deviceStore.clear();
    }

    @Override
    public boolean applyResponse(BuiDevicesResponse response) {
        final List<Bui27xDevice> bui27xDevices = response.getBui27x();
        for (final Bui27xDevice device : bui27xDevices) {
            // Validation pass: any entry of another device type aborts with
            // IllegalArgumentException before anything is written to the store.
            if (!"BUI_27X".equals(device.getDeviceType())) {
                bui27xDevices.remove(device);
                throw new IllegalArgumentException("Device type ["
                        + device.getDeviceType() + "] is not allowed here.");
            }
        }
        final List<NyonDevice> nyonDevices = new ArrayList<>();
        for (final Bui27xDevice device : bui27xDevices) {
            String swVersion = null;
            String deviceId = null;
            // Looks up the record by serial number first, then by encoded serial. A found record
            // supplies its Bluetooth id and system-set software version so that syncNyons keeps
            // them; unknown devices get null for both.
            NyonDevice nyon = deviceStore.getNyonBySerialNumber(device.getSerialNumber());
            if (nyon == null) {
                nyon = deviceStore.getNyonByEncodedSerial(device.getEncodedSerialNumber());
            }
            if (nyon != null) {
                swVersion = nyon.getSwVersionFromSystemSet();
                deviceId = nyon.getId();
            }
            nyonDevices.add(NyonDevice.fromRemoteDevice(device, deviceId, swVersion));
        }
        // The whole rebuilt list goes to the store in one call, and the method reports true
        // whenever it gets this far.
        deviceStore.syncNyons(nyonDevices);
        return true;
    }

    @Override
    public void setMembers(List members) {
        deviceStore.replaceBuiConnections(members);
    }

    @Override
    public List<NyonDevice> getItems() {
        return deviceStore.getAllNyons();
    }

    public CommunicationState connectionStateOf(final NyonDevice nyon) {
        // There is no intermediate state: a registration for the device's short name counts as
        // ESTABLISHED, and anything else counts as INACTIVE.
        return nyonApi.isRegistered(NyonDevices.getShortName(nyon)) ? CommunicationState.ESTABLISHED : CommunicationState.INACTIVE;
    }

    @Override
    public void onNyonConnected(final String shortName, final String address) {
        // Every stored entry with the connecting short name is checked, and the record's id, which
        // holds its Bluetooth address, is rewritten only when it differs from the reported
        // address.
        for (NyonDevice nyon : getItems()) {
            if (NyonDevices.getShortName(nyon).equals(shortName)) {
                // Update the stored Bluetooth address if it changed on connect
                if (!TextUtils.equals(nyon.getId(), address)) {
                    AppLog.debug(TAG, "Address for " + shortName + " updated on connect, " + nyon.getId() + " -> " + address);
                    NyonDevice updatedNyon = new NyonDevice.Builder().copyFrom(nyon).setBluetoothAddress(address).build();
                    deviceStore.saveNyon(updatedNyon);
                }
            }
        }
    }

    public boolean isBonded(final NyonDevice nyon) {
        String address = nyon.getId();
        // The stored address is matched when present. The title is compared with bonded device
        // names only when the address is empty. For example, an empty id with a title equal to a
        // bonded device's name returns true.
        for (BluetoothDevice btDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (!TextUtils.isEmpty(address)) {
                if (address.equals(btDevice.getAddress())) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(nyon.getTitle()) && nyon.getTitle().equals(btDevice.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        // Reports the custom modes license flag, not a loading state.
        return hasPremiumLicense;
    }

    @Override
    public void setBike(final Bike bike) {
        final List<AssistanceLevelPointList> listBike = bike.getAssistanceLevelPoints();
        final List<AssistanceLevel> listDeviceStore =
                deviceStore.getAssistanceLevels(bike.getEncodedSerialNumber());
        final BikeSettingsTimestamps bikeSettingsTimestamps =
                deviceStore.getModifiedAt(bike.getEncodedSerialNumber());
        final List<AssistanceLevel> assistanceLevels = new ArrayList<>();
        // Nothing is written unless the store already holds assistance levels and a timestamps row
        // for this encoded serial number.
        if (listDeviceStore.size() > 0 && bikeSettingsTimestamps != null) {
            for (final AssistanceLevel assistanceLevel : listDeviceStore) {
                // Level numbers are 1-based against the bike's list, so level 3 reads index 2.
                // Each point list must hold at least five points, read in order as point1 to
                // point5.
                final AssistanceLevelPointList values = listBike.get(assistanceLevel.getLevel() - 1);
                final AssistanceLevelPoint value0 = values.getPoints().get(0);
                final AssistanceLevelPoint value1 = values.getPoints().get(1);
                final AssistanceLevelPoint value2 = values.getPoints().get(2);
                final AssistanceLevelPoint value3 = values.getPoints().get(3);
                final AssistanceLevelPoint value4 = values.getPoints().get(4);
                // Each point becomes an "x,y" string; for example, x 20 and y 150 gives "20,150".
                // All other fields are copied from the stored level by the builder.
                final AssistanceLevel assistanceLevelkNyon = new AssistanceLevel
                        .AssistanceLevelBuilder(assistanceLevel)
                        .setPoint1(value0.getX() + "," + value0.getY())
                        .setPoint2(value1.getX() + "," + value1.getY())
                        .setPoint3(value2.getX() + "," + value2.getY())
                        .setPoint4(value3.getX() + "," + value3.getY())
                        .setPoint5(value4.getX() + "," + value4.getY())
                        .build();
                assistanceLevels.add(assistanceLevelkNyon);
            }
            final List<FavoriteScreen> favoriteScreens = new ArrayList<>();
            // Favorite screens come from the REST form of the bike and replace the stored ones
            // wholesale.
            final List<DisplayLayout> bikeScreens = bike.toRestBike().getFavoriteScreens();
            for (final DisplayLayout screen : bikeScreens) {
                favoriteScreens.add(FavoriteScreen.fromResponse(screen));
            }
            // Only the custom-assistance and two favorite-screen timestamps are taken from the
            // bike; the rest of the stored row is copied unchanged.
            final BikeSettingsTimestamps bikeSettingsTimestampsNew =
                    new BikeSettingsTimestamps
                            .BikeSettingsTimestampsBuilder(bikeSettingsTimestamps)
                            .setCustomAssistanceLevelsTs(bike.getCustomAssistanceLevelsTimestamp())
                            .setFavoriteScreenBikeTs(bike.getFavoriteScreenBikeTimestamp())
                            .setFavoriteScreenFitnessTs(bike.getFavoriteScreenFitnessTimestamp())
                            .build();
            // Levels, screens and timestamps are written together for the bike's encoded serial
            // number.
            deviceStore.updateBikeSettingsRow(assistanceLevels, favoriteScreens,
                    bikeSettingsTimestampsNew, bike.getEncodedSerialNumber());
        }
    }

    @Override
    public void setValue(final Object item, final boolean state) {
        // The payload is built from the whole store. item and state are not part of the message;
        // they are only echoed back in the ObjectFlagsEvent with the success flag.
        JsonObject message = new SyncPayloadJsonMapper(deviceStore).toJson();
        nyonApi.sendMessage(message, new ConnectionListener() {

            @Override
            public void onFailure() {
                // Failure, rejection and error all post false; only onCompleted posts true.
                eventBus.post(new ObjectFlagsEvent(item, state, false));
            }

            @Override
            public void onRejected() {
                eventBus.post(new ObjectFlagsEvent(item, state, false));
            }

            @Override
            public void onError() {
                eventBus.post(new ObjectFlagsEvent(item, state, false));
            }

            @Override
            public void onCompleted() {
                eventBus.post(new ObjectFlagsEvent(item, state, true));
            }
        });
    }

    @Override
    public void setInfo(final PurchaseListResponse purchaseListResponse) {
        // Round-trips through a JSON string to turn the DTO into the JsonObject that sendQuery
        // takes.
        String purchaseListResponseJson = new Gson().toJson(purchaseListResponse);
        JsonObject jsonMessage = new JsonParser().parse(purchaseListResponseJson).getAsJsonObject();
        // The outcome is only logged; no event is posted, so callers cannot observe success.
        nyonApi.sendQuery(jsonMessage, new ConnectionListener() {

            @Override
            public void onFailure() {
                AppLog.warn(TAG, "Warning! Sending licenses to Nyon failed (Connection failed)");
            }

            @Override
            public void onRejected() {
                AppLog.warn(TAG, "Warning! Sending licenses to Nyon failed (Connection rejected)");
            }

            @Override
            public void onCompleted() {
                AppLog.info(TAG, "Sending licenses to Nyon was successful");
            }

            @Override
            public void onError() {
                AppLog.warn(TAG, "Warning! Sending licenses to Nyon failed (Failure)");
            }
        });
    }

    @Override
    public boolean isEmpty() {
        // Fixed answer, independent of the store contents.
        return true;
    }

    @Override
    public boolean isConnected() {
        // Fixed answer, independent of the Bluetooth state.
        return true;
    }

    @Override
    public void performSync(final SyncType syncType) {
        // Only BUI_LAST_SYNC_TIME is handled, matching supportsType. Each stored record is
        // uploaded in its own request as a one-element list.
        if (SyncType.BUI_LAST_SYNC_TIME.equals(syncType)) {
            for (final SyncDoneRecord existingLastSync : deviceStore.getLastSyncTimestamps()) {
                uploadLastSync(SyncDoneRecordKt.toList(existingLastSync));
            }
        }
    }

    @Override
    public void performSyncWith(final SyncType syncType, final String s) {
        //Not used for Nyon
    }

    @Override
    public void onNyonDisconnected(final String name, final boolean state) {
    }

    public void setDeviceSetting(final int state, final String sound) {
        connectionStatus.updateDeviceState(state, sound);
    }

    @Override
    public void setSettings(final Route route) {
        JsonObject routeSettingsPayload = new JsonObject();
        // The serialized route is nested under the "route" key of the update payload.
        routeSettingsPayload.add("route", new Gson().toJsonTree(route).getAsJsonObject());

        nyonApi.sendUpdate(routeSettingsPayload, new ConnectionListener() {
            @Override
            public void onCompleted() {
                // Availability is reported true only on completion; the other three outcomes
                // report false.
                eventBus.post(new AvailabilityChangedEvent(true));
            }

            @Override
            public void onFailure() {
                eventBus.post(new AvailabilityChangedEvent(false));
            }

            @Override
            public void onRejected() {
                eventBus.post(new AvailabilityChangedEvent(false));
            }

            @Override
            public void onError() {
                eventBus.post(new AvailabilityChangedEvent(false));
            }
        });
    }

    @Override
    public boolean supportsType(SyncType type) {
        return SyncType.BUI_LAST_SYNC_TIME.equals(type);
    }

    public void removeDeviceRemote(final NyonDevice nyon) {
        // The work is posted to the executor, and the delete request is then enqueued, so the
        // callbacks below run when the response arrives.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final NyonDevice nyon1 = nyon;
                // The backend identifies the device by its description and status.
                BuiPartDTO bui = new BuiPartDTO(nyon.getDescription(), nyon.getStatus());
                restClient.getAppService()
                        .deleteBui(true, bui)
                        .enqueue(new Callback<Void>() {

                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    // The local record is deleted only after the backend confirms.
                                    // The success event carries true and is posted after the
                                    // delete.
                                    deviceStore.deleteNyon(nyon1);
                                    eventBus.post(new DeviceConnectionEvent(nyon, true));
                                } else {
                                    // The error code is derived from the HTTP status and error
                                    // body and posted with the device so listeners can report the
                                    // failure.
                                    ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
                                    eventBus.post(new DeviceResponseEvent(nyon, errorCode));
                                    AppLog.warn(TAG, "Failed to remove device: " + response.message());
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                AppLog.warn(TAG, "Failed to remove device", t);
                                ErrorCode errorCode = ErrorCode.fromException(t, context);
                                eventBus.post(new DeviceResponseEvent(nyon, errorCode));
                            }
                        });
            }
        });
    }

    @Override
    public void refresh() {
        // Only cancels a running add flow; in any other mode the request is logged and ignored.
        if (mode == ConnectionMode.ADD_NYON) {
            if (addNyonFlow != null) {
                addNyonFlow.cancel();
            }
        } else {
            AppLog.warn(TAG, "Ignoring request to cancel adding Nyon in mode " + mode);
        }
    }

    /**
     * Package-visible full reset: clears both flows and restarts the server, then shuts down an
     * existing connection to the selected device. resetState runs first so that
     * isConnectedToSelected sees the default mode.
     */
    void resetAll() {
        resetState();
        restartServerIfConnected();
    }

    private void resetState() {
        addNyonFlow = null;
        troubleshootFlow = null;
        mode = ConnectionMode.CONNECT_TO_SELECTED_NYON;
        // With the mode back at its default, the server is restarted for the selected device, or
        // stopped if a guard blocks it.
        startBluetoothServer();
    }

    public void addNyonDevice(final NyonDevice nyon) {
        // Adding is allowed only from the default mode; a request during add or troubleshoot is
        // logged and dropped.
        if (mode != ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            AppLog.warn(TAG, "Ignoring request to add " + nyon + ", manager is busy (mode is " + mode + ")");
            return;
        }
        AppLog.debug(TAG, "Stopping Bluetooth server, starting adding Nyon: " + nyon);
        // The server is stopped and any scan halted before the mode switch, so the add flow has
        // sole use of Bluetooth.
        nyonApi.stop();
        if (isActive()) {
            AppLog.debug(TAG, "Stopping Bluetooth Nyon scan");
            setEnabled(false);
        }
        mode = ConnectionMode.ADD_NYON;
        // The flow receives this manager along with the store, API, REST client and bus it works
        // with.
        addNyonFlow = new NyonAddFlow(this, deviceStore, nyonApi, restClient, eventBus, nyonConnection, nyon);
        addNyonFlow.start();
    }

    public void troubleshootDevice(final NyonDevice nyon) {
        if (mode != ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            AppLog.warn(TAG, "Ignoring request to troubleshoot connection, manager is busy (mode is " + mode + ")");
            return;
        }
        // Stored addresses are aligned with the detected device before the server stops and the
        // pairing session starts.
        handleBluetoothAddressUpdate(nyon);
        AppLog.debug(TAG, "Stopping Bluetooth server, troubleshoot mode requested");
        nyonApi.stop();
        if (isActive()) {
            AppLog.debug(TAG, "Stopping Bluetooth Nyon scan");
            setEnabled(false);
        }
        mode = ConnectionMode.TROUBLESHOOT_CONNECTION;
        troubleshootFlow = new NyonPairingSession(this, nyonApi, eventBus, nyonConnection, nyon);
        troubleshootFlow.start();
    }

    /**
     * Updates the Bluetooth address of each locally stored NyonDevice with the same
     * name whose address differs; other entries stay unchanged.
     *
     * @param detectedNyon the Nyon device to troubleshoot
     */
    private void handleBluetoothAddressUpdate(final NyonDevice detectedNyon) {
        for (NyonDevice localDevice : getItems()) {
            if (localDevice.getTitle().equals(detectedNyon.getTitle())) {
                // A null stored id always counts as differing, so it is filled in from the
                // detected device.
                if (localDevice.getId() == null || !localDevice.getId().equals(detectedNyon.getId())) {
                    AppLog.debug(TAG, "Updating BT address of " + localDevice.getTitle() + ": " + localDevice.getId() + " -> " + detectedNyon.getId());
                    NyonDevice updatedNyon = new NyonDevice.Builder().copyFrom(localDevice).setBluetoothAddress(detectedNyon.getId()).build();
                    deviceStore.saveNyon(updatedNyon);
                }
            }
        }
    }

    @Override
    public void stop() {
        // Only cancels a running troubleshoot session; in other modes the request is logged and
        // ignored.
        if (mode == ConnectionMode.TROUBLESHOOT_CONNECTION) {
            if (troubleshootFlow != null) {
                troubleshootFlow.cancel();
            }
        } else {
            AppLog.warn(TAG, "Ignoring request to cancel troubleshooting connection in mode " + mode);
        }
    }

    @Override
    public void reset() {
        // Starts a time-limited scan rather than resetting any state.
        scanner.startScanWithTimeout();
    }

    public void resetConnection() {
        // Unlike resetAll, this does not shut down a connection that is already established.
        resetState();
    }

    @Override
    public boolean isActive() {
        return scanner.isScanning();
    }

    @Override
    public void setEnabled(final boolean state) {
        scanner.setScanning(state);
    }

    @Override
    public boolean isReady() {
        // Readiness here means an add flow is in progress.
        return mode == ConnectionMode.ADD_NYON;
    }

    @Override
    public BikeConnectionType getHandler() {
        return BikeConnectionType.BLUETOOTH_CLASSIC;
    }

    @Override
    public boolean isAvailable() {
        // Availability here means a troubleshoot session is in progress.
        return mode == ConnectionMode.TROUBLESHOOT_CONNECTION;
    }

    public NyonDevice getAddingDevice() {
        // Returns null outside ADD_NYON or before the flow exists.
        return (mode == ConnectionMode.ADD_NYON && addNyonFlow != null) ? addNyonFlow.getNyon() : null;
    }

    public NyonDevice getTroubleshootDevice() {
        return (mode == ConnectionMode.TROUBLESHOOT_CONNECTION && troubleshootFlow != null) ? troubleshootFlow.getNyon() : null;
    }

    @Override
    public String getName() {
        return "BUI_27X";
    }

    @Override
    public BikeInfo getCurrentItem() {
        // The current item is the device under troubleshooting, null when no such session runs.
        return getTroubleshootDevice();
    }

    @Override
    public List<NyonDevice> getSelectedItems() {
        // The selected items are the devices found by the scanner, not stored records.
        return scanner.getNyons();
    }

    @Override
    public BikeInfo getDefaultItem() {
        // The default item is the device being added, null outside the add flow.
        return getAddingDevice();
    }

    @Override
    public void setItemWithMessage(final boolean state, final BikeInfo device, final String message) {
        // Not supported for this device; the call only logs.
        AppLog.debug(TAG, "setLockServiceStatus not supported on Nyon");
    }

    @Override
    public void setItem(final boolean state, final BikeInfo device) {
        // Not supported for this device; the call only logs.
        AppLog.debug(TAG, "setLockServiceSound not supported on Nyon");
    }

    @Override
    public void removeItem(final BikeInfo device) {
        // Throws ClassCastException for any BikeInfo that is not a NyonDevice.
        removeDeviceRemote((NyonDevice) device);
    }

    public void postSystemSet(final SystemSetDTO newNyon) {
        // Runs on the executor because registerDevice makes a blocking network call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NyonDevice updatedNyon = NyonDevice.fromApiResponse(newNyon.getBui());
                // The parsed device's description serves as the serial number for the lookup.
                String serialNumber = updatedNyon.getDescription();
                NyonDevice storedNyon = deviceStore.getNyonBySerialNumber(serialNumber);
                // Without a stored record nothing is registered, saved or posted.
                if (storedNyon != null) {
                    NyonDevice.Builder builder = new NyonDevice.Builder()
                            .copyFrom(storedNyon)
                            .setSwVersionFromSystemSet(updatedNyon.getImageUrl());
                    NyonSyncResult registrationResult = registerDevice(newNyon);
                    if (registrationResult.isSystemSet()) {
                        // The Wi-Fi token is set only on a system-set result; the record is saved
                        // either way with the new software version.
                        builder.setWifiToken(registrationResult.getSystemSetResult().getWifiToken());
                    } else {
                        AppLog.debug(TAG, "Unsuccessful post system set: " + registrationResult.getRestResult());
                    }
                    deviceStore.saveNyon(builder.build());
                    // Posted only after the save, so listeners reading the store see the updated
                    // record.
                    eventBus.post(SingletonInstance.INSTANCE);
                }
            }
        });
    }

    private NyonSyncResult registerDevice(final SystemSetDTO newNyon) {
        try {
            // execute() blocks until the response arrives, so this must stay off the main thread.
            Response<WifiTokenDTO> syncResult = restClient.getAppService()
                    .postSystemSet(true, newNyon)
                    .execute();
            return handleRegistrationResponse(syncResult);
        } catch (IOException exception) {
            ErrorCode errorCode = ErrorCode.fromException(exception, context);
            return handleSetFailure(errorCode);
        }
    }

    private NyonSyncResult handleRegistrationResponse(final Response<WifiTokenDTO> response) {
        if (response.isSuccessful()) {
            WifiTokenDTO token = response.body();
            AppLog.debug(TAG, "Successful device registration set: " + response.message());
            // Wraps the returned token in a system-set result for postSystemSet to read.
            return NyonSyncResult.fromSystemSet(PostSystemSetResult.fromResponse(token));
        } else {
            return handleSetFailure(ErrorCode.fromResponse(response.code(), response.errorBody()));
        }
    }

    private NyonSyncResult handleSetFailure(final ErrorCode errorCode) {
        AppLog.warn(TAG, "handlePostNyonSystemSetFailure errorCode:" + errorCode);
        return NyonSyncResult.fromRestResult(errorCode);
    }

    @Override
    public void addItem(final BikeInfo nyon) {
        addNyonDevice((NyonDevice) nyon);
    }

    @Override
    public void selectItem(final BikeInfo nyon) {
        troubleshootDevice((NyonDevice) nyon);
    }

    @Override
    public boolean isItemSelected(final BikeInfo nyon) {
        return isBonded((NyonDevice) nyon);
    }

    @Override
    public CommunicationState getItemState(final BikeInfo nyon) {
        return connectionStateOf((NyonDevice) nyon);
    }

    /**
     * Guards are checked in order, and the first one that matches logs its reason and stops the
     * API. A call to this method therefore also stops the server whenever no selected device may
     * connect.
     */
    private void startBluetoothServer() {
        NyonDevice nyon = getSelectedNyon();
        if (nyon == null) {
            AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, no Nyon selected");
            nyonApi.stop();
        } else if (BuiVersionCheck.isUpdateRequired(nyon)) {
            AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, Firmware update needed");
            nyonApi.stop();
        } else if (updateState.getBlocked()) {
            AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, Firmware update needed");
            nyonApi.stop();
        } else if (PreferenceStorage.isConnectBlocked(context)) {
            AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, Connect is blocked");
            nyonApi.stop();
        } else if (!isBluetoothEnabled()) {
            AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, Bluetooth not enabled");
            nyonApi.stop();
        } else {
            final String shortName = NyonDevices.getShortName(nyon);
            // An existing registration is left as is; connect is not called again.
            if (nyonApi.isRegistered(shortName)) {
                AppLog.debug(TAG, "Ignoring request to (re)start Bluetooth server, already connected to Nyon " + shortName);
            } else {
                try {
                    nyonApi.connect(shortName);
                    AppLog.debug(TAG, "(Re)starting Bluetooth server, accepting connections from Nyon " + shortName);
                } catch (final InvalidIdentifierException e) {
                    AppLog.error(TAG, "Failed to (re)start Bluetooth server, invalid Nyon identifier: " + shortName);
                }
            }
        }
    }

    private NyonDevice getSelectedNyon() {
        final BikeInfo device = selectedDeviceManager.getSelectedDevice();
        if (device == null) {
            return null;
        } else if (!device.getDeviceName().equals("BUI_27X")) {
            return null;
        }
        return (NyonDevice) device;
    }

    private boolean isConnectedToSelected() {
        // Only the default mode counts. During add or troubleshoot the flows own the link, so this
        // returns false.
        if (mode != ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            return false;
        }
        final NyonDevice nyon = getSelectedNyon();
        if (nyon == null) {
            return false;
        }
        return nyonApi.isRegistered(NyonDevices.getShortName(nyon));
    }

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, which is treated as disabled.
        return adapter != null && adapter.isEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppStartedEvent(final LocationStatus locationEnabled) {
        // Like the other environment handlers, this restarts the server only in the default mode,
        // leaving any running flow undisturbed.
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            startBluetoothServer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothStateChangedEvent(final BluetoothStateChangedEvent event) {
        // The switch only logs. The restart below runs for every state, and startBluetoothServer
        // itself stops the server when Bluetooth is off.
        switch (event.getState()) {
            case BluetoothAdapter.STATE_OFF:
                AppLog.debug(TAG, "Bluetooth state changed to OFF");
                break;
            case BluetoothAdapter.STATE_ON:
                AppLog.debug(TAG, "Bluetooth state changed to ON");
                break;
            default:
                break;
        }
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            startBluetoothServer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForcedUpdateStateChangedEvent(final AppVersionBlockedEvent event) {
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            startBluetoothServer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedInEvent(final UserSignedUpEvent event) {
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            startBluetoothServer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedOutEvent(final DeleteUserCompletedEvent event) {
        // Clears the license and cancels whichever flow is running; the call that does not match
        // the current mode only logs a warning.
        hasPremiumLicense = false;
        refresh(); // Cancel Add Nyon
        stop(); // Cancel Troubleshoot Connection
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDeletedEvent(final UserDeletedEvent event) {
        // Same handling as logout: the license is cleared and both cancel paths are tried.
        hasPremiumLicense = false;
        refresh(); // Cancel Add Nyon
        stop(); // Cancel Troubleshoot Connection
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(final SelectedDeviceChangedEvent event) {
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            startBluetoothServer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicensesLoadedEvent(final UserItemList event) {
        // Flag whether the custom modes license is among the loaded licenses
        hasPremiumLicense = false;
        // The flag is reset first and the loop does not break, so it ends true if any license
        // matches the custom modes product ID, ignoring case.
        for (License license : event.getItems()) {
            if (license.getProductId().equalsIgnoreCase("com.bosch.ebike.premium.custommodes")) {
                hasPremiumLicense = true;
            }
        }
    }

    /**
     * Runs on a background thread, so the payload is built off the main thread. The null listener
     * sends without any outcome callback.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserSettingsUpdatedEvent(final UserSettingsChanged event) {
        // Send user settings to Nyon
        if (isConnectedToSelected()) {
            AppLog.debug(TAG, "User settings updated, sending to Nyon");
            nyonApi.sendMessage(new SyncPayloadJsonMapper(deviceStore).toJson(), null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteListsLoadedEvent(final LocationDataList event) {
        // A new route list shuts down an active connection to the selected device.
        restartServerIfConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestinationListsLoadedEvent(final PlaceList event) {
        // New destination lists are handled the same way as route lists.
        restartServerIfConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdatedEvent(final UserUpdatedEvent event) {
        // Compares only the user maps that UserPayloadBuilder derives, so a change to a field
        // outside that map leaves the connection alone.
        if (!UserPayloadBuilder.toUserMap(event.getPrevious()).equals(UserPayloadBuilder.toUserMap(event.getCurrent()))) {
            restartServerIfConnected();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectBlockChangedEvent(final LocationEnabledState event) {
        // The event's enabled value is read as the connect-block flag: true stops the server,
        // false tries to start it.
        boolean blocked = event.getEnabled();
        if (mode == ConnectionMode.CONNECT_TO_SELECTED_NYON) {
            if (blocked) {
                AppLog.debug(TAG, "Connect block changed to true - stopping Bluetooth server");
                nyonApi.stop();
            } else {
                AppLog.debug(TAG, "Connect block changed to false - try accepting Connections");
                startBluetoothServer();
            }
        }
    }

    private void restartServerIfConnected() {
        if (isConnectedToSelected()) {
            // Only shuts the connection down; this method does not call startBluetoothServer or
            // connect.
            nyonApi.shutdown();
        }
    }

    public void syncLastSyncTimestamp() {
        final BikeInfo device = selectedDeviceManager.getSelectedDevice();
        // Without a selected device, or with one that is not "BUI_27X", the method returns before
        // any store write or upload.
        if (device == null) {
            AppLog.debug(TAG, "SelectedDeviceManager#getSelectedDevice returns null when trying to update the last sync timestamp");
            return;
        }
        if (!"BUI_27X".equals(device.getDeviceName())) {
            AppLog.debug(TAG, "SelectedDeviceManager#getSelectedDevice is not a Bui27x");
            return;
        }
        final NyonDevice nyon = (NyonDevice) device;
        // The record pairs the device's encoded serial number with the current wall-clock time in
        // milliseconds.
        final SyncDoneRecord newSyncDoneRecord = new SyncDoneRecord(
                nyon.getEncodedSerialNumber(), System.currentTimeMillis());
        // The record is stored before the upload, so performSync can send it again later.
        deviceStore.insertLastSyncTimestamp(newSyncDoneRecord);
        final List<SyncDoneRecord> syncDoneRecords = new ArrayList<>();
        syncDoneRecords.add(newSyncDoneRecord);
        uploadLastSync(syncDoneRecords);
    }

    private void uploadLastSync(final List<SyncDoneRecord> syncDoneRecords) {
        final List<BuiSyncInfo> list = SyncDoneRecordKt.toRestItems(syncDoneRecords);
        // The outcome is only logged; the stored record is kept whether the upload succeeds or
        // fails.
        restClient.getAppService().updateBuiSyncInfos(true, list).enqueue(new Callback<BuiSyncInfo>() {
            @Override
            public void onResponse(Call<BuiSyncInfo> call, Response<BuiSyncInfo> response) {
                if (!response.isSuccessful()) {
                    AppLog.debug(TAG, "Failed to update bui27x last sync timestamps: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<BuiSyncInfo> call, Throwable t) {
                AppLog.debug(TAG, "Failed to update bui27x last sync timestamps: " + t.getMessage());
            }
        });
    }
}
