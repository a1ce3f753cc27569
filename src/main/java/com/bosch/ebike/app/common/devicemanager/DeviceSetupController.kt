/*
 * Tracks one troubleshooting run for a device record as a one-way state machine. finishWith moves
 * it from NOT_STARTED to SYNCING and stores the done callback. Then complete or cancel posts a
 * finished event with SUCCESS or CANCELLED, invokes the callback and moves to COMPLETED. Calls
 * made in the wrong state are ignored, except for finishWith, which throws.
 */
package com.bosch.ebike.app.common.devicemanager

import com.bosch.ebike.app.common.model.base.DeviceRecord
import com.bosch.ebike.app.common.system.BikeInfo
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent
import com.bosch.ebike.app.common.util.AppLog
import org.greenrobot.eventbus.EventBus

class DeviceSetupController<T : DeviceRecord> (private val eventBus: EventBus, val bui: T) {

    companion object {
        private val TAG = DeviceSetupController::class.java.simpleName
    }

    interface DoneCallback {
        fun onDone()
    }

    private enum class State {
        NOT_STARTED,
        SYNCING,
        COMPLETED
    }

    private var state: State = State.NOT_STARTED

    private var doneCallback: DoneCallback? = null

    private fun transitionTo(newState: State) {
        AppLog.verbose(TAG, "Changing state $state -> $newState")
        this.state = newState
    }

    @Synchronized
    fun finishWith(cb: DoneCallback) {
        if (state != State.NOT_STARTED) {
            throw IllegalStateException("Unexpected state: $state")
        } else {
            doneCallback = cb
        }

        AppLog.debug(TAG, "Starting to add BUI: $bui")

        transitionTo(State.SYNCING)
    }

    @Synchronized
    fun cancel() {
        if (state == State.SYNCING) {
            AppLog.debug(TAG, "Connection troubleshooting of ${bui.title} cancelled")
            publishResult(DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.CANCELLED)
        } else {
            //ignore this event
            AppLog.debug(TAG, "Request to cancel troubleshooting ignored, state is $state")
        }
    }

    @Synchronized
    fun complete() {
        // Ignored before finishWith and after the run has ended, so a complete that arrives after
        // cancel posts nothing.
        if (state != State.SYNCING) {
            return
        }

        AppLog.debug(TAG, "Connection troubleshooting of ${bui.title} successfully completed")
        eventBus.post(DeviceConnectionTroubleshootingFinishedEvent(bui as BikeInfo, DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.SUCCESS))

        finish()
    }

    private fun publishResult(result: DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult) {
        // Posting requires bui to be a BikeInfo; for any other record type this cast throws.
        eventBus.post(DeviceConnectionTroubleshootingFinishedEvent(bui as BikeInfo, result))
        finish()
    }

    private fun finish() {
        // The callback runs while the state is still SYNCING, and COMPLETED is set only after it
        // returns.
        doneCallback?.onDone()

        transitionTo(State.COMPLETED)
    }
}
