/*
 * Runs the troubleshooting steps as a state machine over TroubleshootingState, starting at START
 * and moving forward on button actions, delayed Handler posts and EventBus events. The view is
 * nullable and gets the current step on every attach, so a re-attached view shows where the flow
 * stands. Delayed posts reach the view only through ?., so after detach they just update the
 * state.
 */
package com.bosch.ebike.app.common.ui.troubleshooting

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import com.bosch.ebike.app.common.receiver.event.BluetoothStateChangedEvent
import com.bosch.ebike.app.common.system.DeviceSelector
import com.bosch.ebike.app.common.system.event.CommunicationState
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent
import com.bosch.ebike.app.common.ui.PresenterBase
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Presenter for [TroubleshootingActivity]
 */
class TroubleshootingPresenter internal constructor(
        private val eventBus: EventBus,
        private val selectedDeviceManager: DeviceSelector,
        private val lostBonding: Boolean)
    : PresenterBase<TroubleshootingView> {

    private var view: TroubleshootingView? = null
    private var currentState = TroubleshootingState.START
    /**
     * Created without a Looper, the Handler posts to the thread that built the presenter, the main
     * thread when built in onCreate.
     */
    private val handler = Handler()

    override fun attach(view: TroubleshootingView?) {
        this.view = view
        view?.showState(currentState)

        // EventBus throws if the same subscriber registers twice, so a repeated attach is guarded.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    override fun detach() {
        view = null
        eventBus.unregister(this)
    }

    fun onPrimaryAction() {
        if (lostBonding) {
            view?.navigateToAddDevice()
        } else {
            currentState = TroubleshootingState.BLUETOOTH_TOGGLE
            view?.showState(currentState)
        }
    }

    /**
     * When Bluetooth is on it is switched off, and DisableBluetoothTask switches it on again 2000
     * ms later; when it is off it is only enabled. The resulting changes arrive through
     * onBluetoothStateChangedEvent.
     */
    fun toggleBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter.isEnabled) {
            adapter.disable()
            handler.postDelayed(DisableBluetoothTask(adapter), 2000)
        } else {
            adapter.enable()
        }
    }

    fun scheduleAddDevice() {
        handler.postDelayed({
            currentState = TroubleshootingState.START_ADD_DEVICE
            view?.showState(currentState)
        }, 5000)
    }

    fun onAddDeviceClicked() {
        view?.navigateToAddDevice()
    }

    fun onBackPressed() {
        view?.close()
    }

    /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedDeviceUpdatedEvent(event: SelectedDeviceUpdatedEvent) {
        // once the selected device is connected again, we close this screen and we show Add Device flow
        if (selectedDeviceManager.communicationState == CommunicationState.ESTABLISHED) {
            view?.navigateToAddDevice()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothStateChangedEvent(event: BluetoothStateChangedEvent) {
        // Only the toggle step reacts. Example: disabling gives TURNING_OFF and progress, OFF is
        // ignored, 2 s later TURNING_ON shows progress, then ON schedules CHECK_DEVICE 8 s later.
        if (currentState == TroubleshootingState.BLUETOOTH_TOGGLE) {
            when (event.state) {
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_TURNING_ON -> {
                    view?.showProgress()
                }
                BluetoothAdapter.STATE_ON -> {
                    handler.postDelayed({
                        currentState = TroubleshootingState.CHECK_DEVICE
                        view?.showState(currentState)
                    }, 8000)
                }
            }
        }
    }

    companion object
}
