/*
 * Tracks whether the selected bike, when it is a NyonDevice, is connected through NyonApi, and
 * publishes each change as a sticky DeviceCommunicationStateChangedEvent. Input comes from two
 * paths: SelectedDeviceChangedEvent on the bus, delivered on the main thread, and connect or
 * disconnect callbacks from NyonApi. Callbacks are matched by the device's short name, the last
 * four characters of its title. Both paths share device and state, and updateState posts only a
 * real change while a device is set. The constructor sets the initial state without posting.
 */
package com.bosch.ebike.app.nyon;

import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.NyonApi;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Monitor the connection state of the selected Nyon drive unit.
 */
public class NyonConnectionTracker implements NyonConnectionListener {
    private static final String TAG = "d";

    private final EventBus eventBus;
    private final NyonApi nyonApi;
    /**
     * The last state that was posted or assumed for device; updateState compares against it to
     * suppress duplicates.
     */
    private CommunicationState state;
    /**
     * This is null when the selected bike is not a NyonDevice. In that case every callback is
     * ignored and nothing is posted.
     */
    private NyonDevice device;

    /**
     * Creates a new Nyon connection listener.
     *
     * @param nyonApi  Nyon connector service API.
     * @param bikeInfo Currently selected bike model. This is the bike, we are listening to.
     * @param eventBus Event bus.
     */
    public NyonConnectionTracker(NyonApi nyonApi, BikeInfo bikeInfo, EventBus eventBus) {
        this.nyonApi = nyonApi;
        this.eventBus = eventBus;

        // register listeners
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        if (bikeInfo instanceof NyonDevice) {
            device = (NyonDevice) bikeInfo;
        } else {
            device = null;
        }

        // The initial state comes straight from NyonApi.isRegistered, and no event is posted for
        // it.
        if (device != null && nyonApi.isRegistered(NyonDevices.getShortName(device))) {
            state = CommunicationState.ESTABLISHED;
        } else {
            state = CommunicationState.INACTIVE;
        }

        // The listener is added last, after device and state hold values that the callbacks can
        // read.
        nyonApi.addListener(this);
    }


    /**
     * Invoked when selected bike changes.
     *
     * @param event Information about type of selected bike.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(SelectedDeviceChangedEvent event) {
        BikeInfo bike = event.getNewDevice();

        NyonDevice newDevice = null;
        if (bike instanceof NyonDevice) {
            newDevice = (NyonDevice) bike;
        }
        // If both devices are null, or both have the same serial number according to isAccepted,
        // there is no change and nothing is posted.
        if (NyonDevices.areSameDevice(device, newDevice)) {
            return;
        }
        if (device != null) {
            AppLog.debug(TAG, device.getTitle() + " no longer selected");
            // The old device goes INACTIVE first. An event is posted only if it was ESTABLISHED,
            // because updateState skips equal states.
            updateState(CommunicationState.INACTIVE);
        }

        // The state is reset without an event, so the new device starts as INACTIVE. Example:
        // switching from connected Nyon A to a registered Nyon B posts INACTIVE for A and then
        // ESTABLISHED for B. Switching to an unregistered B posts only INACTIVE for A.
        state = CommunicationState.INACTIVE;

        device = newDevice;
        if (device != null && nyonApi.isRegistered(NyonDevices.getShortName(device))) {
            updateState(CommunicationState.ESTABLISHED);
        }
    }

    @Override
    public void onNyonConnected(String shortName, String name) {
        // Callbacks for any Nyon other than the selected one, compared by short name, are logged
        // and dropped.
        if (device == null || !shortName.equals(NyonDevices.getShortName(device))) {
            AppLog.debug(TAG, "Nyon " + shortName + " connected, ignoring");
            return;
        }
        AppLog.debug(TAG, "Nyon " + shortName + " connected");
        updateState(CommunicationState.ESTABLISHED);
    }

    @Override
    public void onNyonDisconnected(String shortName, boolean expected) {
        if (device == null || !shortName.equals(NyonDevices.getShortName(device))) {
            AppLog.debug(TAG, "Nyon " + shortName + " disconnected, ignoring");
            return;
        }

        AppLog.debug(TAG, "Nyon " + shortName + " disconnected");
        updateState(CommunicationState.INACTIVE);
    }

    private void updateState(CommunicationState newState) {
        // With no device set nothing is posted, and a state equal to the current one is not posted
        // again.
        if (device == null || newState == state) {
            return;
        }
        state = newState;
        AppLog.debug(TAG, "Nyon '" + device.getTitle() + "' is now " + state);
        // The event is sticky, so subscribers that register later still receive the latest state.
        eventBus.postSticky(new DeviceCommunicationStateChangedEvent(state, device));
    }

}
