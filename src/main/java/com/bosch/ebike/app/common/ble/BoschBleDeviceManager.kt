/*
 * Keeps one BLE connection to a chosen device address alive by running a state machine over
 * DeviceState values and reconnecting after losses. Public connect and disconnect requests,
 * callbacks from the BleCommunicationManager, a pause timer and EventBus events for Bluetooth
 * on/off and for implementation changes all drive transitions through transitionTo. Each
 * transition stores the new state, arms the timer when the state carries a pauseUntil deadline,
 * and publishes a ConnectionStatusHolder on the bus along with analytics events. A dropped or
 * replaced connection goes through a short pause before disconnecting, then a longer wait after
 * disconnecting, before it connects again.
 */
package com.bosch.ebike.app.common.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Bundle
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel
import com.bosch.ebike.app.common.receiver.event.BluetoothStateChangedEvent
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.AppUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Class which provides a facade to manage the connection to a real Bosch connect device. It will reconnect if the
 * connection is lost.
 */
class BoschBleDeviceManager(private val context: Context, private val eventBus: EventBus) :
    BleCommunicationManager.BleCommunicationCallbacks {

    /**
     * Set by onError and read when the next connection attempt starts after a pause. It is true
     * only when an error ended an established connection that was not classified as lacking a
     * bond.
     */
    private var reconnectAfterPause = false
    /**
     * Holds the single pending one-shot timer. Non-null means a pause wake-up is already queued,
     * so schedulePause adds no second one.
     */
    private var pauseTimer: Timer? = null
    /**
     * The last holder posted on the bus, used to suppress duplicate posts. It is null until the
     * first transition.
     */
    private var lastBleState: ConnectionStatusHolder? = null
    private var state: DeviceState = DeviceState.Idle
    /**
     * Reassigned by updateBleImplementation when the factory's preferred manager type differs from
     * the current one.
     */
    private var bleImplementation: BleCommunicationManager

    init {
        // Registers for the Bluetooth-state and implementation-change subscriptions below before
        // the manager is created with this object as its callbacks.
        eventBus.register(this)
        bleImplementation = BleManagerFactory.createManager(context, this)
    }

    private fun isBluetoothEnabled(): Boolean {
        return BluetoothAdapter.getDefaultAdapter().isEnabled
    }

    /**
     * Equal states are dropped, and because the states are data classes, equality is by value. A
     * pausing state keeps the deadline it got at construction, so copy() with a new address
     * neither extends nor restarts the pause.
     */
    @Synchronized
    private fun transitionTo(newState: DeviceState) {
        val previousState = state
        if (previousState == newState) return
        AppLog.verbose(TAG, "Changing state ${previousState.javaClass.simpleName} -> ${newState.javaClass.simpleName}")
        state = newState
        // If a timer is already pending for an earlier deadline, schedulePause does nothing.
        // onPauseTimeout then sees the newer deadline and re-arms.
        newState.pauseUntil?.let { pauseUntil ->
            AppLog.debug(TAG, "Pausing before transitioning at $pauseUntil")
            schedulePause(pauseUntil)
        }
        publishBleState()
    }

    @Synchronized
    fun connect(address: String) {
        AppLog.debug(TAG, "Got request to connect to $address")
        // Matching the current target covers connected, connecting, pausing and Bluetooth-wait
        // states alike. For example, a second connect("A") while in ConnectingState("A") is
        // ignored.
        if (address == state.targetAddress) {
            AppLog.debug(TAG, "Already connected/connecting to $address, ignoring")
            return
        }

        sendAnalyticsEvent("e_ble_connect_requested")

        // Example: connect("B") while in ConnectedState("A") disconnects at once, waits 3000 ms,
        // then connects to B. While in ConnectingState("A") it first waits 200 ms, then
        // disconnects and waits 3000 ms more. States that are already waiting only change their
        // target and keep their existing deadline.
        when (val previousState = state) {
            DeviceState.Idle -> {
                if (isBluetoothEnabled()) {
                    transitionTo(DeviceState.ConnectingState(address, false))
                    bleImplementation.connect(address, false)
                } else {
                    transitionTo(DeviceState.ConnectOnBluetoothEnabledState(address))
                }
            }
            is DeviceState.ConnectingState -> transitionTo(DeviceState.PausingBeforeDisconnectingState(address))
            is DeviceState.ConnectedState -> {
                bleImplementation.disconnect()
                transitionTo(DeviceState.PausingAfterDisconnectingState(address))
            }
            is DeviceState.ConnectOnBluetoothEnabledState -> transitionTo(previousState.copy(targetAddress = address))
            is DeviceState.PausingBeforeDisconnectingState -> transitionTo(previousState.copy(targetAddress = address))
            is DeviceState.PausingAfterDisconnectingState -> transitionTo(previousState.copy(targetAddress = address))
            is DeviceState.NoBondState -> transitionTo(previousState.copy(targetAddress = address))
        }
    }

    @Synchronized
    fun disconnect() {
        AppLog.debug(TAG, "Got request to disconnect")
        // A null target means Idle or a pausing state that will end in Idle, so there is nothing
        // to cancel.
        if (state.targetAddress == null) {
            AppLog.debug(TAG, "Already disconnected/disconnecting, ignoring")
            return
        }

        sendAnalyticsEvent("e_ble_disconnect_requested")

        // Only a connected link is closed directly. The other states rely on the pause chain,
        // which with a null target ends in Idle. The Bluetooth-wait state has no open link, so it
        // goes straight to Idle.
        when (val previousState = state) {
            DeviceState.Idle -> { // should not happen because targetAddress == null in this case
            }
            is DeviceState.ConnectingState -> transitionTo(DeviceState.PausingBeforeDisconnectingState(null))
            is DeviceState.ConnectedState -> {
                bleImplementation.disconnect()
                transitionTo(DeviceState.PausingAfterDisconnectingState(null))
            }
            is DeviceState.PausingBeforeDisconnectingState -> transitionTo(previousState.copy(targetAddress = null))
            is DeviceState.PausingAfterDisconnectingState -> transitionTo(previousState.copy(targetAddress = null))
            is DeviceState.NoBondState -> transitionTo(previousState.copy(targetAddress = null))
            is DeviceState.ConnectOnBluetoothEnabledState -> transitionTo(DeviceState.Idle)
        }
    }

    /**
     * This callback is synchronized, like the other callbacks.
     */
    @Synchronized
    override fun onDeviceFound() {
        when (val previousState = state) {
            is DeviceState.ConnectingState -> {
                // deviceFound flips once per connecting attempt, which moves the published status
                // from searching to establishing.
                if (previousState.deviceFound) {
                    AppLog.debug(TAG, "Device found in unexpected state, ignoring")
                } else {
                    AppLog.debug(TAG, "Device found: ${previousState.targetAddress}")
                    transitionTo(previousState.copy(deviceFound = true))
                }
            }
            else -> AppLog.debug(TAG, "Device found in unexpected state, ignoring")
        }
    }

    @Synchronized
    override fun onConnected(
        deviceInfo: BoschBleDeviceInformation, mcspMetaData: McspMetaData,
        mcspCommunicationChannel: McspCommunicationChannel, bssCommunicationChannel: BssCommunicationChannel
    ) {
        val previousState = state
        // A connection reported in any other state, for example after a disconnect was requested
        // mid-connect, is not adopted.
        if (previousState is DeviceState.ConnectingState) {
            transitionTo(
                DeviceState.ConnectedState(
                    previousState.targetAddress, deviceInfo, mcspMetaData,
                    mcspCommunicationChannel, bssCommunicationChannel
                )
            )
        }
    }

    @Synchronized
    override fun onError(code: Int) {
        val previousState = state
        val address = previousState.targetAddress
        // A no-bond error moves to NoBondState from any state, which means a 15000 ms pause before
        // disconnecting and retrying. Other errors only matter while connecting or connected,
        // where they start the 200 ms pre-disconnect pause.
        if (code == GATT_CONN_TERMINATE_LOCAL_HOST && !AppUtils.isDeviceBonded(address)) {
            transitionTo(DeviceState.NoBondState(address))
        } else if (previousState is DeviceState.ConnectingState || previousState is DeviceState.ConnectedState) {
            AppLog.debug(TAG, "Disconnected/connection failed, will reconnect after pause")
            transitionTo(DeviceState.PausingBeforeDisconnectingState(address))
        }
        // Evaluated after the transition, so state here is already the new one.
        reconnectAfterPause = previousState is DeviceState.ConnectedState && state !is DeviceState.NoBondState
    }

    @Synchronized
    private fun onPauseTimeout() {
        // The one-shot timer has fired, so the slot is cleared to let schedulePause arm a new one.
        pauseTimer = null
        val pauseUntil = state.pauseUntil ?: return
        // The state may have moved to a later deadline since the timer was armed. In that case the
        // wait is re-armed instead of ending early.
        if (Date().before(pauseUntil)) {
            schedulePause(pauseUntil)
        } else {
            onPauseOver()
        }
    }

    /**
     * Called only from onPauseTimeout, so it runs under the same lock. The two pause stages chain:
     * the before-stage disconnects and enters the after-stage. The end of the after-stage
     * reconnects, waits for Bluetooth, or goes Idle when the target was cleared.
     */
    private fun onPauseOver() {
        val previousState = state
        if (previousState is DeviceState.PausingBeforeDisconnectingState || previousState is DeviceState.NoBondState) {
            AppLog.debug(TAG, "Pause before disconnect over, disconnecting")
            bleImplementation.disconnect()
            transitionTo(DeviceState.PausingAfterDisconnectingState(previousState.targetAddress))
        } else if (previousState is DeviceState.PausingAfterDisconnectingState) {
            AppLog.debug(TAG, "Pause after disconnect over")

            // The manager is swapped only here, so an implementation change takes effect while no
            // link is open.
            updateBleImplementation()

            val address = previousState.targetAddress
            if (address != null && isBluetoothEnabled()) {
                transitionTo(DeviceState.ConnectingState(address, false))
                // reconnectAfterPause is passed as the manager's second argument only on this
                // path; every other connect call passes false.
                bleImplementation.connect(address, reconnectAfterPause)
            } else if (address != null && !isBluetoothEnabled()) {
                AppLog.debug(TAG, "Bluetooth not enabled, postponing connection")
                transitionTo(DeviceState.ConnectOnBluetoothEnabledState(address))
            } else {
                transitionTo(DeviceState.Idle)
            }
        }
    }

    private fun updateBleImplementation() {
        val currentManagerType = BleManagerFactory.typeOf(bleImplementation)
        val newManagerType = BleManagerFactory.managerType
        if (currentManagerType != newManagerType) {
            AppLog.info(TAG, "Changing BLE implementation $currentManagerType -> $newManagerType")
            bleImplementation = BleManagerFactory.createManager(context, this)
        }
    }

    private fun schedulePause(pauseUntil: Date) {
        // Only one timer exists at a time. A later deadline is picked up when onPauseTimeout
        // re-arms.
        if (pauseTimer != null) return

        // Each pause creates a new java.util.Timer, whose task runs on that timer's own thread and
        // enters the synchronized onPauseTimeout.
        val timer = Timer("BLE connection pause timer")

        timer.schedule(object : TimerTask() {
            override fun run() {
                onPauseTimeout()
            }
        }, pauseUntil)
        pauseTimer = timer
    }

    /**
     * Maps the internal state to the public status. No target gives Disconnected, and connecting
     * gives searching or establishing depending on deviceFound. Pausing and Bluetooth-wait states
     * with a target report SearchingForDevice, so listeners see a pending reconnect rather than a
     * drop.
     */
    private fun publishBleState() {
        val previousState = state
        val address = previousState.targetAddress
        val status = if (address == null) {
            ConnectionStatus.Disconnected
        } else if (previousState is DeviceState.ConnectingState && !previousState.deviceFound) {
            ConnectionStatus.SearchingForDevice(previousState.targetAddress)
        } else if (previousState is DeviceState.ConnectingState && previousState.deviceFound) {
            ConnectionStatus.EstablishingConnection(previousState.targetAddress)
        } else if (previousState is DeviceState.ConnectedState) {
            ConnectionStatus.ConnectedToDevice(
                previousState.targetAddress, previousState.deviceInfo,
                previousState.mcspMetaData, previousState.mcspCommunicationChannel,
                previousState.bssCommunicationChannel
            )
        } else if (previousState is DeviceState.NoBondState) {
            ConnectionStatus.NoBondingConnection(address)
        } else {
            ConnectionStatus.SearchingForDevice(address)
        }
        dispatchBleState(ConnectionStatusHolder(status))
    }

    private fun dispatchBleState(status: ConnectionStatusHolder) {
        // Compared with the equals of ConnectionStatusHolder, so an unchanged status is posted
        // only once.
        if (lastBleState != status) {
            eventBus.post(status)

            // Before the first post, the previous status counts as Disconnected.
            val lastState = lastBleState?.connectionStatus ?: ConnectionStatus.Disconnected
            notifyStateChange(lastState, status.connectionStatus)
            lastBleState = status
        }
    }

    /**
     * Analytics fire only for searching, establishing and established, and only when the event
     * name changes. For example, SearchingForDevice("A") followed by SearchingForDevice("B") posts
     * a new bus status but no second e_ble_searching.
     */
    private fun notifyStateChange(previousState: ConnectionStatus, currentState: ConnectionStatus) {
        val currentEventName = stateToEventName(currentState)

        if (currentEventName == null) return

        val previousEventName = stateToEventName(previousState)

        if (currentEventName != previousEventName) {
            sendAnalyticsEvent(currentEventName)
        }
    }

    private fun stateToEventName(status: ConnectionStatus): String? {
        return when (status) {
            is ConnectionStatus.SearchingForDevice -> {
                "e_ble_searching"
            }
            is ConnectionStatus.EstablishingConnection -> {
                "e_ble_establishing"
            }
            is ConnectionStatus.ConnectedToDevice -> {
                "e_ble_established"
            }
            else -> {
                null
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothStateChangedEvent(event: BluetoothStateChangedEvent) {
        // Reads the adapter directly rather than the event, so the current adapter state decides.
        val isBluetoothEnabled = isBluetoothEnabled()
        val previousState = state
        if (isBluetoothEnabled && previousState is DeviceState.ConnectOnBluetoothEnabledState) {
            AppLog.debug(TAG, "Bluetooth enabled, trying to connect")
            transitionTo(DeviceState.ConnectingState(previousState.targetAddress, false))
            bleImplementation.connect(previousState.targetAddress, false)
        } else if (!isBluetoothEnabled &&
            (previousState is DeviceState.ConnectedState || previousState is DeviceState.ConnectingState)
        ) {
            AppLog.debug(TAG, "Bluetooth disabled, will disconnect")
            // Losing Bluetooth goes through the normal pause cycle. If Bluetooth is still off when
            // that cycle ends, onPauseOver parks the manager in ConnectOnBluetoothEnabledState.
            transitionTo(DeviceState.PausingBeforeDisconnectingState(previousState.targetAddress))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImplementationChangedEvent(event: BleManagerFactory.Holder) {
        val previousState = state
        // Forces a disconnect cycle so that updateBleImplementation can swap managers at the end
        // of the after-disconnect pause. Other states swap only when they next pass through the
        // end of such a pause.
        if (previousState is DeviceState.ConnectedState || previousState is DeviceState.ConnectingState) {
            AppLog.debug(TAG, "Change of BLE implementation requested, disconnecting")
            transitionTo(DeviceState.PausingBeforeDisconnectingState(previousState.targetAddress))
        }
    }

    /**
     * Analytics are dropped while the user profile is not synced, and every event carries an empty
     * Bundle.
     */
    private fun sendAnalyticsEvent(eventType: String) {
        val userManager: UserManager = AppServices.getInstance().userManager
        if (userManager.isUserProfileSynced()) {
            AppServices.getInstance().analytics.logEvent(eventType, Bundle())
        }
    }

    /**
     * Each subclass holds the data for one phase. A null targetAddress means no connection is
     * wanted, and a non-null pauseUntil makes transitionTo arm the timer.
     */
    private sealed class DeviceState {
        open val targetAddress: String? = null
        open val pauseUntil: Date? = null

        object Idle : DeviceState()

        data class ConnectingState(override val targetAddress: String, val deviceFound: Boolean) : DeviceState()

        data class ConnectOnBluetoothEnabledState(override val targetAddress: String) : DeviceState()

        data class ConnectedState(
            override val targetAddress: String,
            val deviceInfo: BoschBleDeviceInformation,
            val mcspMetaData: McspMetaData,
            val mcspCommunicationChannel: McspCommunicationChannel,
            val bssCommunicationChannel: BssCommunicationChannel
        ) : DeviceState()

        /**
         * Default deadlines are computed at construction as now plus the pause length, so a fresh
         * instance gets a fresh deadline while copy() keeps the old one.
         */
        data class PausingBeforeDisconnectingState(
            override val targetAddress: String?, override val pauseUntil: Date = Date(Date().time + RE_CONNECT_PAUSE_TIME)
        ) : DeviceState()

        data class PausingAfterDisconnectingState(
            override val targetAddress: String?, override val pauseUntil: Date = Date(Date().time + WAIT_FOR_DEVICE_GONE_TIME)
        ) : DeviceState()

        data class NoBondState(
            override val targetAddress: String?, override val pauseUntil: Date = Date(Date().time + NO_BOND_PAUSE_TIME)
        ) : DeviceState()
    }

    companion object {
        private val TAG = BoschBleDeviceManager::class.java.simpleName

        // GATT status reported when the local host terminated the connection
        private const val GATT_CONN_TERMINATE_LOCAL_HOST = 22

        /**
         * Pause lengths in milliseconds, added to Date.time: 200 ms before disconnecting, 3000 ms
         * after disconnecting and 15000 ms after a no-bond error.
         */
        private const val RE_CONNECT_PAUSE_TIME = 200L
        private const val WAIT_FOR_DEVICE_GONE_TIME = 3000L
        private const val NO_BOND_PAUSE_TIME = 15000L
    }
}
