/*
 * Runs one Bluetooth connection attempt to a Nyon and turns its outcome into a single
 * DeviceConnectionTroubleshootingFinishedEvent on the event bus. start moves the session from
 * NOT_STARTED to SYNCING and runs the connect command with this object as its listener. The
 * command then answers through onConnectBui or onError, and cancel can end the attempt early from
 * outside. Each of these paths first checks for SYNCING, so only the first one to arrive posts an
 * event. All of them end in reset, which cancels the command, resets the manager's connection and
 * leaves the session COMPLETED. A session is single-use: start throws once the state has left
 * NOT_STARTED.
 */
package com.bosch.ebike.app.nyon

import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.nyon.api.NyonApi
import com.bosch.ebike.nyon.api.NyonRequest
import com.bosch.ebike.nyon.api.callbacks.BuiConnectCallback
import com.bosch.ebike.nyon.api.callbacks.ConnectRequest
import com.bosch.ebike.nyon.internal.business.interactor.register.BuiConnectException
import org.greenrobot.eventbus.EventBus

/**
 * Troubleshoots the Bluetooth connection to a Nyon and reports the outcome
 * as [DeviceConnectionTroubleshootingFinishedEvent].
 */
class NyonPairingSession (private val nyonManager: BluetoothNyonManager,
                                     private val moduleManager: NyonApi,
                                     private val eventBus: EventBus,
                                     private val connectBuiCommand: NyonRequest<ConnectRequest, BuiConnectCallback>,
                                     val nyon: NyonDevice) : BuiConnectCallback {

    private var state = PairingState.NOT_STARTED

    private fun setState(newState: PairingState) {
        AppLog.verbose(TAG, "Changing state $state -> $newState")
        state = newState
    }

    @Synchronized fun start() {
        if (state != PairingState.NOT_STARTED) {
            throw IllegalStateException("Unexpected state " + state)
        }

        AppLog.debug(TAG, "Starting to add Nyon $nyon")
        setState(PairingState.SYNCING)

        // The listener is set before execute so that any callback the command makes, during or
        // after execute, is routed to onConnectBui or onError here.
        connectBuiCommand.setListener(this)
        connectBuiCommand.execute(ConnectRequest(nyon.id, nyon.isPaired))
    }

    @Synchronized fun cancel() {
        if (state == PairingState.SYNCING) {
            AppLog.debug(TAG, "Connection troubleshooting of Nyon ${nyon.title} cancelled")
            finish(DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.CANCELLED)
        } else {
            AppLog.debug(TAG, "Request to cancel troubleshooting ignored, state is $state")
        }
    }

    @Synchronized override fun onConnectBui() {
        if (state != PairingState.SYNCING) {
            return
        }

        AppLog.debug(TAG, "Connection troubleshooting of Nyon ${nyon.title} successfully completed")
        // Only emit the connection troubleshooting finished event in case we haven't
        // been cancelled yet
        eventBus.post(DeviceConnectionTroubleshootingFinishedEvent(nyon, DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.SUCCESS))
        // The success path does not call moduleManager.stop; only finish does.
        reset()
    }

    /**
     * The exception's details are not used: any error is reported as FAILURE through finish's
     * default argument.
     */
    @Synchronized override fun onError(exception: BuiConnectException) {
        if (state != PairingState.SYNCING) {
            return
        }

        AppLog.debug(TAG, "Connection troubleshooting of Nyon ${nyon.title} failed")
        finish()
    }

    /**
     * Terminates this session and reports the given result.
     *
     * @param result result reported in the finished event
     */
    fun finish(result: DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult = DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.FAILURE) {
        // finish has no state check of its own. Inside this class it is reached only from cancel
        // and onError, both after they have confirmed SYNCING.
        moduleManager.stop()
        eventBus.post(DeviceConnectionTroubleshootingFinishedEvent(nyon, result))
        reset()
    }

    private fun reset() {
        connectBuiCommand.cancel()
        nyonManager.resetConnection()
        setState(PairingState.COMPLETED)
    }

    /**
     * Represents the several states of this pairing process.
     */
    private enum class PairingState {
        /**
         * Pairing of Nyon not started yet.
         */
        NOT_STARTED,
        /**
         * Connection troubleshooting of the Nyon is running.
         */
        SYNCING,
        /**
         * This pairing process has finished.
         */
        COMPLETED
    }

    companion object {
        private val TAG = NyonPairingSession::class.java.simpleName
    }
}
