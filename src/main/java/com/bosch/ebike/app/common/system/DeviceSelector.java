/*
 * Keeps track of which bike device the app treats as selected, and keeps that choice in step with
 * the devices held by DeviceSyncManager and with EventBus events. getNewDevice picks a device on
 * the executor from the saved ID, the Bluetooth pairings and the collected device list, and hands
 * it to setSelectedDevice. setSelectedDevice saves the choice and posts either a changed or an
 * updated event. The subscriber methods react to registration, removal, updates, reloads, resets
 * and user deletion by choosing again, replacing the selection or clearing it. isReady combines
 * hasDevices and sessionReady with the live communication state.
 */
package com.bosch.ebike.app.common.system;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.common.location.LockStatus;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceResultEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.system.event.ResetEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class DeviceSelector {

    private final ScheduledExecutorService executor;
    private final EventBus eventBus;
    private final Context context;
    private final DeviceSyncManager deviceRegistry;
    /**
     * Becomes true once a selection pass chooses a device or a successful registration finds a
     * non-empty device list.
     */
    private boolean hasDevices = false;
    private BikeInfo selectedDevice;
    /**
     * Cleared by setSelectedDevice whenever the selection moves to a different device, and set
     * only through setSessionReady; isReady needs it to be true.
     */
    private boolean sessionReady = false;

    private static final String TAG = "p";

    public DeviceSelector(Context context, ScheduledExecutorService executor, EventBus eventBus, DeviceSyncManager registry) {
        this.context = context;
        this.executor = executor;
        this.eventBus = eventBus;
        this.deviceRegistry = registry;
        // Registering subscribes the @Subscribe methods below. Because
        // onDeviceCommunicationStateChangedEvent is sticky, EventBus hands it the last such sticky
        // event as soon as registration happens. The check avoids registering this instance twice,
        // which EventBus rejects with an exception.
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }
    }

    /**
     * Chooses a device on the executor thread, so the call returns at once and the result arrives
     * later through setSelectedDevice and a sticky SelectedDeviceUpdatedEvent. It searches only
     * when nothing is selected or the saved ID names a different device; otherwise the current
     * device is kept and announced again.
     */
    public void getNewDevice() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BikeInfo previousDevice = DeviceSelector.this.getSelectedDevice();
                String selectedId = PreferenceStorage.getSelectedDeviceId(DeviceSelector.this.context);
                List<BikeInfo> devices = DeviceSelector.this.deviceRegistry.collectDevices();
                // The bonded devices are read once and used both by the pairing-based fallback and
                // by the final check on the chosen device.
                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                if (previousDevice != null) {
                    // Walks the list up to the current selection; the match itself is not used.
                    Iterator<BikeInfo> it = devices.iterator();
                    while (it.hasNext() && !it.next().isAccepted(previousDevice)) {
                    }
                }
                // A non-null current device is kept through this block when the saved ID matches
                // nothing, so the fallback searches below only run when nothing was selected.
                // Example: the current device has description X, the saved ID is Y, and no device
                // is described as Y; the current device stays, setSelectedDevice sees the same ID,
                // and only an update event is posted.
                if (previousDevice == null || (selectedId != null && !selectedId.equals(previousDevice.getDescription()))) {
                    if (!TextUtils.isEmpty(selectedId)) {
                        for (BikeInfo device : devices) {
                            if (selectedId.equals(device.getDescription())) {
                                previousDevice = device;
                                break;
                            }
                        }
                        if (previousDevice == null) {
                            AppLog.debug(DeviceSelector.TAG, "Could not find valid device for saved ID");
                        }
                    }
                    // Prefer the most recent device that is paired over Bluetooth and has a MAC address.
                    if (previousDevice == null && devices.size() > 0) {
                        // Scans from the end of the list backwards, so with devices [A, B, C]
                        // device C is tried first. A paired device without an ID is logged and
                        // skipped, and the scan moves on to B.
                        int totalDevices = devices.size();
                        if (pairedDevices.size() > 0 && totalDevices > 0) {
                            while (totalDevices > 0 && previousDevice == null) {
                                totalDevices--;
                                BikeInfo currentDevice = devices.get(totalDevices);
                                BluetoothDevice pairedDevice = findBondedDevice(pairedDevices, currentDevice.getTitle());
                                if (pairedDevice != null) {
                                    if (!TextUtils.isEmpty(currentDevice.getId())) {
                                        previousDevice = currentDevice;
                                    } else {
                                        AppLog.debug(DeviceSelector.TAG, "No MAC address for paired device " + currentDevice.getTitle());
                                    }
                                }
                            }
                        }
                    }
                    // This fallback ignores pairing and takes the first device in list order with
                    // a non-empty ID. If none has an ID, the first device is taken anyway, so a
                    // non-empty list always yields a selection here.
                    if (previousDevice == null && devices.size() > 0) {
                        for (BikeInfo device : devices) {
                            if (!TextUtils.isEmpty(device.getId())) {
                                previousDevice = device;
                                break;
                            } else {
                                AppLog.debug(DeviceSelector.TAG, "No MAC address for device " + device.getTitle());
                            }
                        }
                        if (previousDevice == null && devices.size() > 0) {
                            AppLog.debug(DeviceSelector.TAG, "Have devices but none with mac");
                            previousDevice = devices.get(0);
                        }
                    }
                    // Only set when this block runs; when the current device is kept as is,
                    // hasDevices is left unchanged.
                    DeviceSelector.this.hasDevices = previousDevice != null;
                    DeviceSelector.this.setSelectedDevice(previousDevice);
                }
                // Runs whether or not a search happened, so even an unchanged selection is
                // announced again as a sticky event for subscribers that register later. A chosen
                // device that is bonded but has no ID leads to AppUtils.unpairDevice being called
                // on the bonded address, and its result is only logged.
                if (previousDevice != null) {
                    BluetoothDevice pairedDevice = findBondedDevice(pairedDevices, previousDevice.getTitle());
                    if (pairedDevice != null && TextUtils.isEmpty(previousDevice.getId())) {
                        AppLog.debug(DeviceSelector.TAG, "No MAC address for paired device " + previousDevice.getTitle() + " success: " + AppUtils.unpairDevice(pairedDevice.getAddress()));
                    }
                    DeviceSelector.this.eventBus.postSticky(new SelectedDeviceUpdatedEvent(previousDevice));
                }
            }

            // Returns the first bonded device, in the set's iteration order, whose name passes
            // matches, or null if none does.
            private BluetoothDevice findBondedDevice(Set<BluetoothDevice> bluetoothClassicDevices, String title) {
                for (BluetoothDevice bluetoothDevice : bluetoothClassicDevices) {
                    if (matches(bluetoothDevice.getName(), title)) {
                        return bluetoothDevice;
                    }
                }
                return null;
            }

            // A substring test rather than equality: a bonded name "Bike-7" matches the title
            // "Bike". An empty or null name or title never matches.
            private boolean matches(String deviceName, String selectedDeviceTitle) {
                if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(selectedDeviceTitle)) {
                    return false;
                }
                return deviceName.contains(selectedDeviceTitle);
            }

        });
    }

    public BikeInfo getSelectedDevice() {
        return selectedDevice;
    }

    public boolean hasDevices() {
        return hasDevices;
    }

    /**
     * The field is written before anything is posted, so code that reads getSelectedDevice while
     * the events are handled sees the new device.
     */
    public void setSelectedDevice(BikeInfo newDevice) {
        BikeInfo previousDevice = selectedDevice;
        selectedDevice = newDevice;
        if (newDevice == null || (newDevice.getId() != null && !TextUtils.isEmpty(newDevice.getId()))) {
            AppLog.debug(TAG, "setSelectedDevice " + (newDevice != null ? newDevice.getTitle() : " null"));
        } else {
            AppLog.debug(TAG, "setSelectedDevice with null MAC for " + newDevice.getTitle() + " - ignoring");
        }
        // If both devices are null, nothing is saved or posted. If both share a description, the
        // saved ID and sessionReady are left alone and a plain SelectedDeviceUpdatedEvent is
        // posted. Any other change saves the new description (null when clearing), clears
        // sessionReady and posts SelectedDeviceChangedEvent with the new and the previous device.
        // A device with a null description never counts as the same, so it always takes the change
        // path.
        if (!(newDevice == null && previousDevice == null)) {
            if (sameDeviceId(newDevice, previousDevice)) {
                eventBus.post(new SelectedDeviceUpdatedEvent(newDevice));
                return;
            }
            String str;
            Context context = this.context;
            if (newDevice == null) {
                str = null;
            } else {
                str = newDevice.getDescription();
            }
            PreferenceStorage.setSelectedDeviceId(context, str);
            sessionReady = false;
            eventBus.post(new SelectedDeviceChangedEvent(newDevice, previousDevice));
        }
    }

    /**
     * Asks the handler registered under the selected device's name for that device's state. With
     * no selection it reports INACTIVE, so isConnected is false whenever nothing is selected.
     */
    public CommunicationState getCommunicationState() {
        BikeInfo current = getSelectedDevice();
        if (current != null) {
            return deviceRegistry.getHandler(current.getDeviceName()).getItemState(current);
        }
        return CommunicationState.INACTIVE;
    }

    public boolean isConnected() {
        return getCommunicationState() == CommunicationState.ESTABLISHED;
    }

    /**
     * Runs on the main thread. The event's device is matched to the selection by description or,
     * failing that, by ID. On a match, the current selection object is re-posted as a sticky
     * update, not the event's device object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent event) {
        if (sameDeviceId(event.getDevice(), selectedDevice) || sameMacAddress(event.getDevice(), selectedDevice)) {
            eventBus.postSticky(new SelectedDeviceUpdatedEvent(selectedDevice));
        }
    }

    /**
     * Returns false when either device or either description is null, so two null descriptions
     * never count as equal.
     */
    private boolean sameDeviceId(BikeInfo deviceA, BikeInfo deviceB) {
        if (deviceA == null || deviceB == null || deviceA.getDescription() == null || deviceB.getDescription() == null) {
            return false;
        }
        return TextUtils.equals(deviceA.getDescription(), deviceB.getDescription());
    }

    /**
     * Uses the same null rule as sameDeviceId, applied to the IDs instead of the descriptions.
     */
    private boolean sameMacAddress(BikeInfo deviceA, BikeInfo deviceB) {
        if (deviceA == null || deviceB == null || deviceA.getId() == null || deviceB.getId() == null) {
            return false;
        }
        return TextUtils.equals(deviceA.getId(), deviceB.getId());
    }

    /**
     * Runs on a background thread. A successful registration refreshes hasDevices from the
     * collected list, then selects the first collected device whose description equals the
     * registered device's description. An empty description or no match leaves the selection
     * alone, and a failed result changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceRegistered(DeviceResultEvent event) {
        if (event.isSuccess()) {
            String desc = event.getDevice().getDescription();
            List<BikeInfo> devices = deviceRegistry.collectDevices();
            hasDevices = !devices.isEmpty();
            if (TextUtils.isEmpty(desc)) {
                return;
            }
            Iterator<BikeInfo> it = devices.iterator();
            while (it.hasNext()) {
                BikeInfo bikeInfo = it.next();
                if (desc.equals(bikeInfo.getDescription())) {
                    setSelectedDevice(bikeInfo);
                    return;
                }
            }
        }
    }

    /**
     * Reacts only when the removed device is the selected one by description. Clearing first posts
     * a change to null and makes getNewDevice start with no current device, so its fallback
     * searches run; the new choice arrives later from the executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceRemovedEvent(DeviceRemovedEvent event) {
        if (sameDeviceId(selectedDevice, event.getDevice())) {
            setSelectedDevice(null);
            getNewDevice();
        }
    }

    /**
     * With no selection, any updated device becomes the selection. Otherwise the update is applied
     * only when the selected device accepts it. Going through setSelectedDevice means a changed
     * description is saved and announced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpdatedEvent(DeviceUpdatedEvent event) {
        BikeInfo current = event.getCurrent();
        BikeInfo selectedDevice = getSelectedDevice();
        if (selectedDevice == null || selectedDevice.isAccepted(current)) {
            setSelectedDevice(current);
        }
    }

    /**
     * Clearing the selection saves a null ID and posts a change event when something was selected;
     * the logout handler below does the same.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDeletedEvent(UserDeletedEvent event) {
        setSelectedDevice(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedOutEvent(DeleteUserCompletedEvent event) {
        setSelectedDevice(null);
    }

    /**
     * DeviceSyncManager posts ResetEvent after a successful device fetch, and the device is then
     * chosen again against the refreshed lists.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDevicesSyncedEvent(ResetEvent event) {
        getNewDevice();
    }

    /**
     * Replaces the selection with the first object in the loaded list that the current device
     * accepts, so later reads see the fresh data. It writes the field directly instead of calling
     * setSelectedDevice, so there is no saved ID, no sessionReady reset and no change event, only
     * a sticky update. With no selection or no match, nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesLoadedEvent(DevicesLoadedEvent event) {
        if (selectedDevice != null) {
            Iterator<BikeInfo> iterator = event.getDevices().iterator();
            while (iterator.hasNext()) {
                BikeInfo device = iterator.next();
                if (selectedDevice.isAccepted(device)) {
                    selectedDevice = device;
                    eventBus.postSticky(new SelectedDeviceUpdatedEvent(selectedDevice));
                    return;
                }
            }
        }
    }

    /**
     * All three must hold: some device is known, the session was flagged ready after the last
     * device change, and the selected device's state is ESTABLISHED.
     */
    public boolean isReady() {
        return hasDevices && sessionReady && isConnected();
    }

    public void setSessionReady(boolean flag) {
        sessionReady = flag;
    }

    /**
     * The LockStatus carries the sessionReady value as it stands at the moment of posting.
     */
    public void postMessage(LockServiceStatus status) {
        eventBus.post(new LockStatus(status, sessionReady));
    }
}
