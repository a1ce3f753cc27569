/*
 * Base class for managing one type of BLE device, here called T. It scans for devices, connects to
 * the stored selected device, runs an add flow and a troubleshoot flow, and keeps a foreground
 * service notification in step with the current selection. Control comes in through scanner and
 * connection callbacks, EventBus subscriptions and BikeManager calls. The add flow is tracked by
 * mode, pendingDevice and pairingCallback. The troubleshoot flow is tracked by uiMode and
 * troubleshootConnection. When a connection of this manager's type is made, the stored record is
 * refreshed, a matching troubleshoot session is completed, and an endpoints CoAP request is sent;
 * the parsed endpoint URIs are posted as a sticky event. Subclasses supply names, notification
 * texts, builders, routers and setup controllers.
 */
package com.bosch.ebike.app.common.devicemanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bosch.ebike.app.common.ble.BleConnectionStateMonitor;
import com.bosch.ebike.app.common.ble.BleForegroundService;
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation;
import com.bosch.ebike.app.common.ble.scan.BleScanManager;
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager;
import com.bosch.ebike.app.common.communication.coap.CoapManager;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapRequests;
import com.bosch.ebike.app.common.communication.coap.CoapResult;
import com.bosch.ebike.app.common.communication.coap.CoapResultHandler;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.model.base.DeviceRecord;
import com.bosch.ebike.app.common.bui.BuiEndpointParser;
import com.bosch.ebike.app.common.bui.BuiEndpointsEvent;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.persistence.bui.BuiRepository;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.system.event.DeviceResultEvent;
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity;
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceItem;
import com.bosch.ebike.app.common.ui.adddevice.events.DevicesDiscoveredEvent;
import com.bosch.ebike.app.common.ui.adddevice.events.PlaceholderModel;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The constructor registers each instance as a listener on the shared communication manager.
 * onConnected therefore sees events for every device type, and isReadyFor filters them by name.
 */
public abstract class DeviceManager<T extends DeviceRecord> implements BleScanManager.DeviceFoundListener,
        BoschBleCommunicationManager.ConnectionListener, BikeManager {

    /**
     * Used only to run storeDiscoveredDevice off the scan callback thread.
     */
    protected final ScheduledExecutorService executor;
    protected final EventBus eventBus2;
    protected final UserManager userManager2;
    protected final LocationGeocoder locations;
    protected final DeviceSelector deviceSelection;
    protected final BoschBleCommunicationManager communication;
    protected final BuiRepository<T> deviceRepository;
    protected final Context context2;
    /**
     * CONNECT_TO_SELECTED_BUI normally. It becomes ADD_BUI when removeItem starts an add and
     * returns to CONNECT_TO_SELECTED_BUI in resetAddMode.
     */
    protected Mode mode;
    /**
     * Stays null until selectItem(T) sets TROUBLESHOOT_SELECTED_DEVICE; resetTroubleshooting later
     * sets ADD_DEVICE.
     */
    protected AddDeviceActivity.Mode uiMode;
    private final BleScanManager bleScanner;
    private final BleConnectionStateMonitor connectionStatus;
    /**
     * The record being added. It is replaced by the rebuilt, saved record when the connection
     * succeeds, and cleared by resetAddMode.
     */
    private T pendingDevice;
    /**
     * The temporary listener for a single add attempt. At most one is registered at a time.
     */
    private BoschBleCommunicationManager.ConnectionListener pairingCallback;
    /**
     * Created by the subclass through addItem(T) in selectItem(T), and cleared in
     * resetTroubleshooting.
     */
    private DeviceSetupController<T> troubleshootConnection;

    public enum Mode {
        CONNECT_TO_SELECTED_BUI,
        ADD_BUI
    }

    protected DeviceManager(       final Context context,
                                   final ScheduledExecutorService executor, final BleScanManager bleScanner,
                                   final BoschBleCommunicationManager communication, final UserManager userManager,
                                   final DeviceSelector deviceSelection, final BuiRepository<T> deviceRepository,
                                   final BleConnectionStateMonitor connectionStatus, final EventBus eventBus, final LocationGeocoder locations) {
        this.context2 = context;
        this.executor = executor;
        this.bleScanner = bleScanner;
        this.communication = communication;
        this.userManager2 = userManager;
        this.deviceSelection = deviceSelection;
        this.deviceRepository = deviceRepository;
        this.connectionStatus = connectionStatus;
        this.eventBus2 = eventBus;
        this.locations = locations;
        this.mode = Mode.CONNECT_TO_SELECTED_BUI;
        // The listener stays registered for the whole lifetime of the object, so the no-op
        // onDisconnected and onEstablishingChanged below run for every device.
        communication.addListener(DeviceManager.this);
    }

    /**
     * The same string is passed as the type to connectWithDeviceInfo and is then compared in
     * isReadyFor, so the pairing callback only reacts to its own connection.
     */
    protected String getSubclassName() {
        return getName();
    }

    /**
     * A connection event counts for this manager only when its type string equals getName(), the
     * same name passed to connect calls below.
     */
    protected boolean isReadyFor(final String communicatedType) {
        return getSubclassName().equals(communicatedType);
    }

    /**
     * Null-safe. Any state other than ESTABLISHED, including an unknown record, gives false.
     */
    protected boolean isEstablished(final DeviceRecord deviceRecord) {
        return deviceRecord != null && connectionStatus.stateOf(deviceRecord) == CommunicationState.ESTABLISHED;
    }

    /**
     * A null record or a null id disconnects instead of connecting. The encrypted connect is used
     * only when both the public key and the signature are non-null; with a key but no signature,
     * the plain connect is used. getName() is passed as the type, which later lets onConnected
     * match this manager.
     */
    private void connectDevice(final DeviceRecord bui, final CoapRouter appResponses) {
        if (bui == null) {
            communication.disconnect();
            return;
        }

        String address = bui.getId();
        if (address == null) {
            communication.disconnect();
            AppLog.debug(getDeviceIdentity(), "Address of selected BUI not known. Disconnect for now.");
        } else {
            AppLog.debug(getDeviceIdentity(), "Connecting (" + address + ")...");
            final byte[] preSharedKey = bui.getPublicKey();
            final byte[] signature = bui.getSignature();
            if (preSharedKey != null && signature != null) {
                communication.connectEncrypted(address, preSharedKey, signature, appResponses, getName());
            } else {
                communication.connect(address, appResponses, getName());
            }
        }
    }

    /**
     * Connects to whatever the selector currently holds. A selection that is not a DeviceRecord
     * becomes null, which leads to a disconnect.
     */
    protected void connectSelected() {
        final DeviceRecord selectedDevice = getSelectedDeviceFromStore();
        connectDevice(selectedDevice, getAppResponseCreator());
    }

    protected void disconnect2() {
        AppLog.debug(getDeviceIdentity(), "Disconnecting...");
        communication.disconnect();
    }

    /**
     * The service is started when the new selection is of this type and differs from the previous
     * one by description. It is stopped when the previous selection was of this type, the new one
     * is not, and the new one is null or not read-only. Example: switching from one device of this
     * type to another starts the service; switching to a read-only device of another type does
     * neither.
     */
    protected void updateForegroundService(final BikeInfo items, final BikeInfo previousDevice) {
        // Values that are not DeviceRecord instances become null, so they count as no selection in
        // both branches.
        final DeviceRecord selectedDevice = items instanceof DeviceRecord ? (DeviceRecord) items : null;
        final DeviceRecord previous = previousDevice instanceof DeviceRecord ? (DeviceRecord) previousDevice : null;

        AppLog.debug(getDeviceIdentity(), "Update forgroundservice, previous device: "+ previousDevice + " new " + items);
        if (isSameDeviceType(selectedDevice) && !isSameDevice(previous, selectedDevice)) {
            AppLog.debug(getDeviceIdentity(), "Update forgroundservice, start foregroundservice");

            startForegroundNotification(selectedDevice);
        } else if (isSameDeviceType(previous) && !isSameDeviceType(selectedDevice) && (selectedDevice == null || !selectedDevice.isReadOnly())) {
            AppLog.debug(getDeviceIdentity(), "Update forgroundservice, stop foregroundservice");
            stopForegroundService();
        }
    }

    /**
     * Restarts the running service with fresh text rather than starting a new one. Called from
     * onDeviceCommunicationStateChangedEvent.
     */
    protected void handleDeviceRegistered(final String color, final boolean established) {
        String idleValue = onBleIdle();
        String display = buildNotificationText(established, color);
        AppLog.debug(getDeviceIdentity(), "Updating foreground service:" + display);

        BleForegroundService.Companion.restart(context2,
                idleValue, display);
    }

    protected boolean hasActiveSelection(final BikeInfo selection) {
        return selection != null && selection.isReadOnly();
    }

    protected boolean isSameDeviceType(final BikeInfo  selectedDevice) {
        // The type is matched by comparing the device's getDeviceName() with this manager's
        // getName().
        return selectedDevice != null && getName().equals(selectedDevice.getDeviceName());
    }
    /**
     * Devices are matched only by description. A null description on the previous device never
     * matches, so two devices without descriptions count as different.
     */
    protected boolean isSameDevice(final BikeInfo previous, final BikeInfo selectedDevice) {
        return previous != null && selectedDevice != null && previous.getDescription() != null && previous.getDescription().equals(selectedDevice.getDescription());
    }

    private void startForegroundNotification(final DeviceRecord device) {
        // A null color is replaced with the empty string before building the notification text.
        String defaultName = "";
        final String color = device.getColor() != null ? device.getColor() : defaultName;

        String idleValue = onBleIdle();
        String display = buildNotificationText(isEstablished(device), color);
        BleForegroundService.Companion.startService(context2,
                idleValue, display);
    }
    private void stopForegroundService() {
        BleForegroundService.Companion.stopService(context2);
    }

    /**
     * The discovered device is saved asynchronously, but the posted list is built straight from
     * the scanner's map, so the event does not wait for the repository write.
     */
    @Override
    public void onDeviceFound(String address, String name) {
        AppLog.debug(getDeviceIdentity(), "New device: " + address + " " + name);
        storeDiscoveredDeviceAsync(address, name);

        List<T> selectedItems = getSelectedItems();
        eventBus2.post(new DevicesDiscoveredEvent(selectedItems));
    }

    @Override
    public BikeConnectionType getHandler() {
        return BikeConnectionType.BLUETOOTH_LE;
    }

    /**
     * Builds new records from every scanned device that has both a name and an address; entries
     * missing either are skipped. These records are built with the subclass builder and are not
     * saved here. Their order follows the scanner map's iteration.
     */
    @Override
    public List<T> getSelectedItems() {
        Map<String, BluetoothDevice> discoveredDevices = bleScanner.getDiscoveredDevices();
        List<T> result = new ArrayList<>();
        for (Map.Entry<String, BluetoothDevice> entry : discoveredDevices.entrySet()) {
            final String address = entry.getValue().getAddress();
            String name = entry.getValue().getName();
            if (name == null || address == null)
            {
                continue;
            }

            T item = getDeviceBuilderFactory()
                    .setDisplayName(name)
                    .setHardwareId(address)
                    .build();
            result.add(item);
        }
        return result;
    }

    @Override
    public void reset() {
        // The byte returned by the subclass method disconnect() is passed to the scanner as the
        // first argument of startScan, together with this manager as the listener.
        bleScanner.startScan(disconnect(), this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stops scanning whatever the value of enabled is.
        bleScanner.stopScan();
    }

    @Override
    public boolean isActive() {
        return bleScanner.isScanning();
    }

    /**
     * Starts an add: an existing connection is dropped, and the given device is connected with a
     * one-off listener. The request is accepted only in CONNECT_TO_SELECTED_BUI mode, so a second
     * request while an add is pending is logged and ignored.
     */
    public void removeItem(final T deviceItem) {

        if (mode != Mode.CONNECT_TO_SELECTED_BUI) {
            AppLog.warn(getDeviceIdentity(), "Ignoring request to add " + deviceItem + ", manager is busy (mode is "
                    + mode + ")");
            return;
        }
        AppLog.debug(getDeviceIdentity(), "Add device " + deviceItem);
        communication.disconnect();

        // Set before the listener is registered and the connect call is made, so isReady and
        // getPendingAddDevice reflect the pending add immediately.
        mode = Mode.ADD_BUI;
        // if previously a pairing has been started but never finished, remove
        // the pairing callback
        if (pairingCallback != null) {
            communication.removeListener(pairingCallback);
        }

        pendingDevice = deviceItem;

        // Only a connection of this manager's type finishes the add. Disconnect and establishing
        // events are ignored, so a failed connect leaves the add pending until refresh cancels it.
        pairingCallback = new BoschBleCommunicationManager.ConnectionListener() {
            @Override
            public void onConnected(String type, ConnectionInfo connectionInfo) {
                if (isReadyFor(type)) {
                    // The rebuilt record is saved before the SUCCESS event is posted, so
                    // subscribers can load it from the repository.
                    pendingDevice = rebuildDevice(pendingDevice, connectionInfo.getBluetoothAddress(),
                            connectionInfo.getDeviceInformation(),
                            connectionInfo.getEncryptedPreSharedKey(),
                            connectionInfo.getBssDeviceId());

                    eventBus2.post(new DeviceResultEvent(DeviceResultEvent.Outcome.SUCCESS, pendingDevice));
                    eventBus2.post(new PlaceholderModel());
                    // This also unregisters the anonymous listener itself and clears
                    // pendingDevice, which is why the events above read pendingDevice first.
                    resetAddMode();
                }
            }
            @Override public void onDisconnected(String id, String address) {}
            @Override public void onEstablishingChanged(String address) {}
        };

        communication.addListener(pairingCallback);

        // The record's id is used as the address, and its software version and color are sent
        // along with the connect request.
        communication.connectWithDeviceInfo(deviceItem.getId(),
                getAppResponseCreator(),
                deviceItem.getSoftwareVersion(),
                deviceItem.getColor(),
                getSubclassName());
    }

    /**
     * Safe to call repeatedly; a missing callback is simply skipped.
     */
    private void resetAddMode() {
        mode = Mode.CONNECT_TO_SELECTED_BUI;
        if (pairingCallback != null) {
            communication.removeListener(pairingCallback);
            pairingCallback = null;
        }
        pendingDevice = null;
    }

    /**
     * Cancels a pending add. Outside ADD_BUI it only logs a warning. pendingDevice is read before
     * resetAddMode clears it, so both FAILURE events carry the device that was being added.
     */
    @Override
    public void refresh() {
        if (mode != Mode.ADD_BUI) {
            AppLog.warn(getDeviceIdentity(), "Ignoring request to cancel adding BUI in mode " + mode);
            return;
        }
        T deviceItem = pendingDevice;
        resetAddMode();
        eventBus2.post(new DeviceResultEvent(DeviceResultEvent.Outcome.FAILURE, deviceItem));
        eventBus2.post(new DeviceItem(deviceItem, DeviceItem.ConnectionError.CANCELLED));
    }

    @Override
    public boolean isReady() {
        return mode == Mode.ADD_BUI;
    }

    public T getPendingAddDevice() {
        return mode == Mode.ADD_BUI && pendingDevice != null
                ? pendingDevice
                : null;
    }

    /**
     * Enters troubleshooting. The controller is stored, and its finish callback registered, before
     * the connect starts, so onConnected can match the connected address and complete the
     * controller. The given item is connected directly, not the stored selection.
     */
    public void selectItem(T item) {
        uiMode = AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE;
        troubleshootConnection = addItem(item);
        troubleshootConnection.finishWith(this::onTroubleshootingClosed);
        connectDevice(item, getAppResponseCreator());
    }
    @Override
    public void stop() {
        // Acts only while troubleshooting. It just cancels the controller; state is cleared only
        // when the controller calls back onTroubleshootingClosed.
        if (uiMode != AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE ) {
            AppLog.warn(getDeviceIdentity(), "Ignoring request to cancel troubleshooting connection in mode: " + uiMode);
            return;
        }

        if (troubleshootConnection != null) {
            troubleshootConnection.cancel();
        }
    }

    public void onTroubleshootingClosed() {
        resetTroubleshooting();
    }

    @Override
    public boolean isAvailable() {
        return uiMode == AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE;
    }

    @Override
    public CommunicationState getItemState(final BikeInfo bike) {
        return isItemSelected((T) bike);
    }

    /**
     * Null outside troubleshooting or when no controller exists.
     */
    public T getTroubleshootDevice() {
        return uiMode == AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE && troubleshootConnection != null
                ? troubleshootConnection.getBui()
                : null;
    }

    @Override
    public List<T> getItems() {
        return deviceRepository.loadAll();
    }

    /**
     * Returns the monitor's communication state for the record.
     */
    public CommunicationState isItemSelected(final T deviceItem) {
        return connectionStatus.stateOf(deviceItem);
    }

    @Override
    public BikeInfo getCurrentItem() {
        // Null unless troubleshooting is in progress.
        return getTroubleshootDevice();
    }

    @Override
    public boolean isItemSelected(final BikeInfo bike) {
        return isManagedDevice((DeviceRecord) bike);
    }

    public boolean isManagedDevice(final DeviceRecord bui) {
        return false;
    }

    @Override
    public BikeInfo getDefaultItem() {
        // Null unless an add is pending.
        return getPendingAddDevice();
    }
    @Override
    public void selectItem(final BikeInfo bike) {
        selectItem((T) bike);
    }

    @Override
    public void addItem(final BikeInfo bike) {
        // Goes through removeItem(T), so it starts the add flow with the same busy check.
        removeItem((T) bike);
    }

    /**
     * Sends USER_MODIFIED to the selected device. It returns false when that device is not
     * established or has no CoAP manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdatedEvent(UserUpdatedEvent event) {
        boolean deliveredOnBui = sendUserModifiedNotification();
        AppLog.debug(getDeviceIdentity(), "Coap user notification message accepted " + deliveredOnBui);
    }

    /**
     * Cancels any pending add. Outside ADD_BUI, refresh only logs a warning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedOutEvent(DeleteUserCompletedEvent event) {
        refresh();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDeletedEvent(UserDeletedEvent event) {
        refresh();
    }

    /**
     * The notification is refreshed only when the event's device is of this type, read-only and
     * has the same description as the stored selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent event) {

        BikeInfo device = event.getDevice();
        boolean isSameDeviceType = isSameDeviceType(device);
        AppLog.debug(getDeviceIdentity(), "onDeviceCommunicationStateChangedEvent:" + event);

        if (isSameDeviceType && device.isReadOnly() && isSameDevice(getSelectedDeviceFromStore(), device)) {
            boolean established = isEstablished((DeviceRecord) device);
            handleDeviceRegistered(event.getDevice().getColor(), established);
        }
    }

    /**
     * The request goes to the selected device, and the response is only logged. The return value
     * only reports whether the request was handed over.
     */
    private boolean sendUserModifiedNotification() {
        DeviceRecord selectedDevice = getSelectedDeviceFromStore();
        if (isEstablished(selectedDevice)) {
           return sendCoapRequest(selectedDevice,
                new CoapRequests().createNotificationRequest(CoapRequests.NotificationKind.USER_MODIFIED),
                    (result) -> handleNotificationResponse(result));
        }

        return false;
    }

    private void handleNotificationResponse(final CoapResult result) {

        if (result instanceof CoapResult.Success) {
            AppLog.debug(getDeviceIdentity(), "Successful user notifcation request");
        } else {
            AppLog.debug(getDeviceIdentity(), "Failed user notification request");
        }
    }

    /**
     * The stored record is found by the serial number in the device information. An unknown serial
     * saves nothing and logs false. Troubleshoot completion and the endpoints request then run
     * either way.
     */
    @Override
    public void onConnected(final String type, final ConnectionInfo connectionInfo) {
        AppLog.debug(getDeviceIdentity(), "onConnected:" + type);

        if (isReadyFor(type)) {
            final T updatedDevice = updateDeviceByAddress(connectionInfo.getDeviceInformation().getSerialNumber(),
                    connectionInfo.getBluetoothAddress(),
                    connectionInfo.getDeviceInformation(),
                    connectionInfo.getEncryptedPreSharedKey(),
                    connectionInfo.getBssDeviceId());
            AppLog.debug(getDeviceIdentity(), "Device was connected and stored " + (updatedDevice != null));

            reconnectAfterMcspError(connectionInfo.getBluetoothAddress());
            getCoapManager(connectionInfo.getBluetoothAddress());
        }
    }

    /**
     * The endpoints request goes to the stored selection, not necessarily to the connected
     * address. The address is only used to label the resulting event, and nothing is sent unless
     * the selection is established.
     */
    private void getCoapManager(final String address) {
        AppLog.debug(getDeviceIdentity(), "Get endpoints");

        final CoapRequest coapRequest = new CoapRequests().createEndpointsRequest();
        final DeviceRecord selectedDevice = getSelectedDeviceFromStore();

        if (isEstablished(selectedDevice)) {
            sendCoapRequest(selectedDevice, coapRequest, (result) -> handleEndpointsResponse(address, result));
        }
    }

    /**
     * The event is posted as sticky, so subscribers that register later still get the latest
     * endpoints. A null parse result posts nothing.
     */
    private void handleEndpointsResponse(String address, CoapResult result) {
        if (result instanceof CoapResult.Success) {
            final List<String> endpointUris = BuiEndpointParser.parseEndpoints(((CoapResult.Success) result)
                    .getResponse().getPayload());

            if (endpointUris != null) {
                BuiEndpointsEvent event = new BuiEndpointsEvent(address, endpointUris);
                eventBus2.postSticky(event);
            }
        } else {
            AppLog.debug(getDeviceIdentity(), "Failed to get endpoint request:" + result);
        }
    }

    /**
     * Completes the troubleshoot controller when the newly connected address equals the
     * troubleshoot device's id. It does nothing outside troubleshooting, when no controller
     * exists, or when the device is null.
     */
    private void reconnectAfterMcspError(final String address) {
        if (troubleshootConnection != null && isAvailable()) {

            if (getTroubleshootDevice() == null) {
                return;
            }
            if (address != null && address.equals(getTroubleshootDevice().getId())) {
                troubleshootConnection.complete();
            }
        }
    }

    /**
     * Used as the log tag for every AppLog call in this class.
     */
    protected abstract String getDeviceIdentity();

    @Override
    public void onDisconnected(String id, String address) {
        AppLog.debug(getDeviceIdentity(), "onDisconnected");

    }
    @Override
    public void onEstablishingChanged(String address) {
        AppLog.debug(getDeviceIdentity(), "onIsEstablishingConnectionChanged");
    }


    /**
     * Sends only when the stored selection exists, accepts the given device and is established,
     * and when a CoAP manager exists for the given device's id. A true result means the request
     * was passed to the CoAP manager; the outcome arrives later through resultHandler.
     */
    public boolean sendCoapRequest(final BikeInfo selectedDevice,
                                   final CoapRequest request,
                                   final CoapResultHandler resultHandler) {
        DeviceRecord deviceFromStore = getSelectedDeviceFromStore();
        if (deviceFromStore != null && deviceFromStore.isAccepted(selectedDevice) && isEstablished(deviceFromStore)) {
            CoapManager coapManager = communication.getCoapManager(selectedDevice.getId());
            if (coapManager != null) {
                coapManager.sendRequest(request.getTransport(), request.getMessage(), resultHandler);
                return true;
            }
        }
        return false;
    }

    protected abstract String onBleIdle();
    protected abstract String buildNotificationText(boolean established, String color);
    /**
     * Its value is passed to startScan in reset.
     */
    protected abstract byte disconnect();
    protected abstract CoapRouter getAppResponseCreator();
    /**
     * Returns the controller that selectItem(T) stores for the troubleshoot flow.
     */
    protected abstract DeviceSetupController<T> addItem(final T bui);
    protected abstract DeviceRecord.Builder<?, T> getDeviceBuilderFactory();

    /**
     * Also calls resetAddMode, so a pending add and its listener are dropped when troubleshooting
     * closes.
     */
    private void resetTroubleshooting() {
        resetAddMode();
        troubleshootConnection = null;
        uiMode = AddDeviceActivity.Mode.ADD_DEVICE;
    }

    /**
     * Receives the address and the scanned name from onDeviceFound, and hands both to
     * updateAddress on the executor thread.
     */
    private void storeDiscoveredDeviceAsync(final String address, final String hardwareId) {
        executor.execute(() -> storeDiscoveredDevice(address, hardwareId));
    }

    private void storeDiscoveredDevice(final String address, final String hardwareId) {
        deviceRepository.updateAddress(address, hardwareId);
    }

    /**
     * Starts from the existing record's fields, then overrides the hardware id, BLE information,
     * public key and signature, and saves the result before returning it.
     */
    private T rebuildDevice(final T bui, final String address, final BoschBleDeviceInformation blBui, final byte[] preSharedKey, final byte[] signature) {
        T preservedBui = getDeviceBuilderFactory().fromRecord(bui)
                .setHardwareId(address)
                .fromBleDevice(blBui)
                .setPublicKey(preSharedKey)
                .setSignature(signature)
                .build();

        deviceRepository.saveDevice(preservedBui);
        return preservedBui;
    }

    /**
     * Looks up the record by serial number rather than address. When nothing matches, it returns
     * null without saving; otherwise it rebuilds the record as in rebuildDevice and saves it.
     */
    private T updateDeviceByAddress(final String serialNumber, final String address,
                                       final BoschBleDeviceInformation info,
                                       final byte[] preSharedKey, final byte[] signature) {
        T device = deviceRepository.findBySerialNumber2(serialNumber);
        if (device != null) {
            device = getDeviceBuilderFactory().fromRecord(device)
                    .setHardwareId(address)
                    .fromBleDevice(info)
                    .setPublicKey(preSharedKey)
                    .setSignature(signature)
                    .build();
            deviceRepository.saveDevice(device);
        }

        return device;
    }

    /**
     * Selections that are not DeviceRecord instances become null, and every caller treats null as
     * having no selected device.
     */
    private DeviceRecord getSelectedDeviceFromStore() {
        final BikeInfo selectedDevice = deviceSelection.getSelectedDevice();
        return selectedDevice instanceof DeviceRecord ? (DeviceRecord) selectedDevice : null;
    }

}
