/*
 * Tracks the communication state of the one selected device and posts each change as a sticky
 * DeviceCommunicationStateChangedEvent. The selection comes from the constructor and later from
 * SelectedDevice events on the main thread, while connect, disconnect and establishing callbacks
 * trigger a recompute. Each recompute queries the manager with the selected device's id as
 * Bluetooth address and posts only when the result differs from the stored state.
 */
package com.bosch.ebike.app.common.ble

import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager
import com.bosch.ebike.app.common.model.base.DeviceRecord
import com.bosch.ebike.app.common.system.BikeInfo
import com.bosch.ebike.app.common.system.event.CommunicationState
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent
import com.bosch.ebike.app.common.util.AppLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BleConnectionStateMonitor internal constructor(
    device: BikeInfo?,
    private val boschBleCommunicationManager: BoschBleCommunicationManager,
    private val eventBus: EventBus
) : BoschBleCommunicationManager.ConnectionListener {

    private var currentBui: DeviceRecord?
    private var connectionState: CommunicationState

    init {
        eventBus.register(this)
        // A non-null device that is not a DeviceRecord throws ClassCastException here.
        currentBui = device as DeviceRecord?
        connectionState = stateFor(currentBui?.id)
        boschBleCommunicationManager.addListener(this)
    }

    fun stateOf(bui: DeviceRecord): CommunicationState {
        // Devices not accepted as current always read as INACTIVE, whatever the manager knows
        // about them.
        return if (bui.isAccepted(currentBui)) connectionState else CommunicationState.INACTIVE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedDeviceChangedEvent(event: SelectedDeviceChangedEvent) {
        val old: BikeInfo? = currentBui
        val newBui = event.newDevice as? DeviceRecord
        AppLog.debug(TAG, "onSelectedDeviceChangedEvent $newBui")
        // Nothing to do when the same device stays selected
        if (newBui == null || !newBui.isAccepted(old)) {
            if (old != null) {
                AppLog.debug(TAG, "$old.name no longer selected")
                // Posts INACTIVE for the old device while it is still current, before the switch.
                updateState(CommunicationState.INACTIVE)
            }
            // Resetting lets the next refresh post for an already active new device: old
            // ESTABLISHED, new ESTABLISHING posts INACTIVE for the old, then ESTABLISHING for the
            // new.
            connectionState = CommunicationState.INACTIVE
            currentBui = newBui
            refreshState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedDeviceUpdatedEvent(event: SelectedDeviceUpdatedEvent) {
        val oldBui = currentBui
        val newBui = event.device as? DeviceRecord
        // Only a record gaining an id it lacked is adopted, since without an id stateFor yields
        // INACTIVE.
        if (oldBui != null && newBui != null
            && oldBui.isAccepted(newBui) && oldBui.id == null && newBui.id != null
        ) {
            AppLog.debug(TAG, "Updated device from $oldBui to $newBui")
            currentBui = newBui
            refreshState()
        }
    }

    override fun onConnected(tag: String, information: BoschBleCommunicationManager.ConnectionListener.ConnectionInfo) {
        // All three callbacks ignore their arguments and recompute for the selected device, so
        // news about other devices posts nothing unless its state changed.
        refreshState()
    }

    override fun onDisconnected(tag: String, bluetoothAddress: String) {
        refreshState()
    }

    override fun onEstablishingChanged(tag: String) {
        refreshState()
    }

    private fun refreshState() {
        updateState(stateFor(currentBui?.id))
    }

    private fun updateState(newState: CommunicationState) {
        val currentBui = this.currentBui
        // With no device selected nothing is posted; postSticky keeps the last event for later
        // subscribers.
        if (currentBui != null && newState != connectionState) {
            connectionState = newState
            AppLog.debug(TAG, "BUI '${currentBui.title}' is now $connectionState")
            eventBus.postSticky(DeviceCommunicationStateChangedEvent(connectionState, currentBui))
        }
    }

    /**
     * A null address is INACTIVE; a connected device is ESTABLISHED even if isEstablishing would
     * also hold.
     */
    private fun stateFor(bluetoothAddress: String?): CommunicationState {
        return if (bluetoothAddress == null) {
            CommunicationState.INACTIVE
        } else if (boschBleCommunicationManager.isConnectedTo(bluetoothAddress)) {
            CommunicationState.ESTABLISHED
        } else if (boschBleCommunicationManager.isEstablishing(bluetoothAddress)) {
            CommunicationState.ESTABLISHING
        } else {
            CommunicationState.INACTIVE
        }
    }

    companion object {
        private val TAG: String = BleConnectionStateMonitor::class.java.simpleName
    }
}
