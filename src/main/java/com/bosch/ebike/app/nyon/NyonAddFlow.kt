/*
 * Adds one Nyon device to the app through a fixed sequence of states. start replaces the session
 * controller's subject with a DeferringSyncReceiver and sends the connect request, so sync calls
 * from the device are kept or queued. When the device asks whether the session is active, the
 * parsed system set is posted to the backend, the device list is fetched, and the matching stored
 * device is merged, saved and announced on the event bus. Queued sync calls reach the displaced
 * receiver only after that success. Each error path goes through fail; both outcomes end in
 * finish, which restores the receiver and sets COMPLETED so later callbacks are ignored.
 */
package com.bosch.ebike.app.nyon

import com.bosch.ebike.app.common.rest.RestClient
import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO
import com.bosch.ebike.app.common.rest.dto.WifiTokenDTO
import com.bosch.ebike.app.common.system.event.DeviceResultEvent
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceItem
import com.bosch.ebike.app.common.ui.adddevice.events.PlaceholderModel
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.SettableFuture
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.bosch.ebike.app.nyon.sync.payload.SystemSetSender
import com.bosch.ebike.nyon.api.NyonApi
import com.bosch.ebike.nyon.api.NyonRequest
import com.bosch.ebike.nyon.api.callbacks.BuiConnectCallback
import com.bosch.ebike.nyon.api.callbacks.ConnectRequest
import com.bosch.ebike.nyon.api.contracts.SessionController
import com.bosch.ebike.nyon.internal.business.interactor.register.BuiConnectException
import com.google.gson.JsonParseException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Implements BuiConnectCallback so the connect request reports its result back here; the nyon
 * argument is the device as known before adding.
 */
class NyonAddFlow(private val nyonManager: BluetoothNyonManager, private val persister: SyncDataStore, private val moduleManager: NyonApi, private val restManager: RestClient,
                  private val eventBus: EventBus, private val connectBuiCommand: NyonRequest<ConnectRequest, BuiConnectCallback>, nyon: NyonDevice) : BuiConnectCallback {

    companion object {
        private val TAG = NyonAddFlow::class.java.simpleName
    }

    /**
     * Replaced by builder copies at three points: the serial number from the system set, the Wi-Fi
     * token from registration, then the merge with the stored device.
     */
    var nyon : NyonDevice; private set

    /**
     * Completed with true on registration success or false in fail; awaitBackendSync blocks on it.
     */
    private val syncResult = SettableFuture<Boolean>()

    private val syncReceiver = DeferringSyncReceiver()

    /**
     * Moves forward only: NOT_STARTED, SYNCING, REGISTERING_WITH_BACKEND, SYNCING_WITH_BACKEND,
     * COMPLETED, while fail can jump from any middle state straight to COMPLETED.
     */
    private var state : AddState = AddState.NOT_STARTED
        set(value) {
            AppLog.verbose(TAG, "Changing state $state -> $value")
            field = value
        }

    init {
        this.nyon = nyon
    }

    @Synchronized
    fun start() {
        // An instance runs once: no code sets the state back to NOT_STARTED, so a second start
        // throws.
        if (state != AddState.NOT_STARTED) {
            throw IllegalStateException("Unexpected state $state")
        }

        AppLog.debug(TAG, "Starting to add Nyon $nyon")

        // Decorating before execute means sync calls from the device during the connect already
        // reach this flow's receiver.
        syncReceiver.decorate()

        // Set before execute so callbacks arriving at once already see SYNCING.
        state = AddState.SYNCING
        connectBuiCommand.setListener(this)
        connectBuiCommand.execute(ConnectRequest(nyon.id, nyon.isPaired))
    }

    /**
     * Not synchronized itself, but fail is; cancelling before start or after completion does
     * nothing.
     */
    fun cancel() {
        AppLog.debug(TAG, "Cancelling add flow (state is $state)")
        fail(DeviceItem.ConnectionError.CANCELLED)
    }

    @Synchronized
    override fun onConnectBui() {
        AppLog.debug(TAG, "Nyon sync part of add flow successfully completed for Nyon: $nyon")
    }

    @Synchronized
    override fun onError(exception: BuiConnectException) {
        AppLog.debug(TAG, "Nyon sync part of add flow failed for Nyon: $nyon", exception)
        // toFailureType throws for a type other than 1, 2 or 3, in which case fail is not reached.
        fail(toFailureType(exception))
    }

    // Holds the Nyon's sync until the backend registration has finished (at most 60 seconds).
    private fun awaitBackendSync() : Boolean {
        // The lock covers only the check and the start of registration; the wait below runs
        // outside it because onRegistrationSuccess and fail are synchronized and need the lock to
        // complete syncResult.
        synchronized(this) {
            // Any later state, including COMPLETED after a failure, answers true at once without
            // waiting.
            if (state != AddState.SYNCING) {
                AppLog.debug(TAG, "Nyon signals sync complete (state is $state)")
                return true
            }

            if (!syncResult.isDone) {
                val systemSet = syncReceiver.systemSet

                // Null when no sendPayload arrived or every payload failed to parse.
                if (systemSet == null) {
                    AppLog.debug(TAG, "Nyon signals sync done without sending a system set, failing add flow")
                    fail(DeviceItem.ConnectionError.BUI_PROTOCOL_ERROR)
                    return false
                }

                // The serial number set here is what onBackendSyncSuccess later matches against
                // the stored devices.
                nyon = NyonDevice.Builder()
                        .copyFrom(nyon)
                        .setEncodedSerialNumber(systemSet.bui.serialNumber)
                        .build()

                registerWithBackend(systemSet)
            }
        }

        try {
            // Example: backend success after 5 s gives true, a failure gives false, and no
            // completion within 60 s still gives true.
            return syncResult.get(60, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            AppLog.debug(TAG, "Backend registration cancelled", e)
            return false
        } catch (e: TimeoutException) {
            AppLog.debug(TAG, "Backend registration timed out, signalling success to Nyon", e)
            return true
        }
    }

    private fun registerWithBackend(systemSet : SystemSetDTO) {
        // Guards against a second registration once the state has moved on.
        if (state != AddState.SYNCING) {
            AppLog.debug(TAG, "Ignoring request to register with backend, state: $state")
            return
        }

        state = AddState.REGISTERING_WITH_BACKEND

        AppLog.debug(TAG, "Registering Nyon with backend: $systemSet")

        // enqueue returns at once and the callbacks run later, so awaitBackendSync goes straight
        // on to its wait.
        val request = restManager.appService.postSystemSet(true, systemSet)
        request.enqueue(object : Callback<WifiTokenDTO> {
            override fun onResponse(call: Call<WifiTokenDTO>, response: Response<WifiTokenDTO>) {
                if (response.isSuccessful) {
                    AppLog.debug(TAG, "Nyon successfully registered with backend")
                    // A successful response with no body sets the Wi-Fi token to null.
                    nyon = NyonDevice.Builder()
                            .copyFrom(nyon)
                            .setWifiToken(response.body()?.wifiToken)
                            .build()
                    onRegistrationSuccess()
                } else {
                    AppLog.debug(TAG, "Failed to register Nyon with backend")
                    fail(DeviceItem.ConnectionError.BACKEND_COMMUNICATION_ERROR)
                }
            }

            override fun onFailure(call: Call<WifiTokenDTO>, throwable: Throwable) {
                AppLog.warn(TAG, "Failed to register device", throwable)
                fail(DeviceItem.ConnectionError.BACKEND_COMMUNICATION_ERROR)
            }
        })
    }

    @Synchronized
    private fun onRegistrationSuccess() {
        if (state != AddState.REGISTERING_WITH_BACKEND) {
            AppLog.debug(TAG, "Ignoring unexpected registration success callback in state $state")
            return
        }

        state = AddState.SYNCING_WITH_BACKEND
        // Completed before the device list is fetched, so the waiting device is told success even
        // if the following sync fails.
        syncResult.complete(true)

        val request = restManager.mainService.getBuiDevices(true)
        request.enqueue(object : Callback<BuiDevicesResponse> {
            override fun onResponse(call: Call<BuiDevicesResponse>, response: Response<BuiDevicesResponse>) {
                if (response.isSuccessful) {
                    AppLog.debug(TAG, "Devices successfully synced with backend")
                    // findExistingNyon searches nyonManager.items right after this.
                    nyonManager.applyResponse(response.body())
                    onBackendSyncSuccess()
                } else {
                    onSyncFailed()
                }
            }

            override fun onFailure(call: Call<BuiDevicesResponse>, throwable: Throwable) {
                onSyncFailed()
            }

            private fun onSyncFailed() {
                fail(DeviceItem.ConnectionError.BACKEND_COMMUNICATION_ERROR)
            }
        })
    }

    @Synchronized
    private fun onBackendSyncSuccess() {
        if (state != AddState.SYNCING_WITH_BACKEND) {
            AppLog.debug(TAG, "Ignoring unexpected backend sync success callback in state $state")
            return
        }

        // Matching uses the serial number taken from the system set; with no match the flow fails.
        val existingNyon = findExistingNyon(nyon.encodedSerialNumber) ?: run {
            fail(DeviceItem.ConnectionError.BACKEND_COMMUNICATION_ERROR)
            return
        }

        // The result keeps the stored device's fields but takes the Bluetooth address and Wi-Fi
        // token gathered in this flow.
        nyon = NyonDevice.Builder()
                .copyFrom(existingNyon)
                .setBluetoothAddress(nyon.id)
                .setWifiToken(nyon.wifiToken)
                .build()

        persister.saveNyon(nyon)

        // Replay runs before the subject is restored so queued calls reach the displaced receiver
        // in arrival order; finish later calls undecorate again, setting the same subject.
        syncReceiver.runDeferredActions()
        syncReceiver.undecorate()

        AppLog.info(TAG, "Successful registration of device: $nyon")
        eventBus.post(DeviceResultEvent(DeviceResultEvent.Outcome.SUCCESS, nyon))
        eventBus.post(PlaceholderModel())
        finish()
    }

    private fun findExistingNyon(encodedSerialNumber: String): NyonDevice? {
        // The first device with an equal serial number wins.
        nyonManager.items.forEach { device ->
            if (encodedSerialNumber == device.encodedSerialNumber) {
                AppLog.debug(TAG, "Nyon found in DB, new Nyon: $device")
                return device
            }
        }
        
        return null
    }

    @Synchronized
    private fun fail(error : DeviceItem.ConnectionError) {
        // Makes fail run at most once: after COMPLETED, late HTTP errors or a cancel are ignored,
        // and before start there is nothing to undo.
        if (state == AddState.NOT_STARTED || state == AddState.COMPLETED) {
            AppLog.debug(TAG, "Ignoring unexpected failure in state $state")
            return
        }

        AppLog.warn(TAG, "Add Nyon failed: $nyon")

        // Releases a waiting awaitBackendSync with false.
        syncResult.complete(false)

        moduleManager.stop()
        eventBus.post(DeviceResultEvent(DeviceResultEvent.Outcome.FAILURE, nyon))
        eventBus.post(DeviceItem(nyon, error))
        finish()
    }

    // Maps the numeric failure type of the exception to the add flow's connection error.
    fun toFailureType(exception: BuiConnectException): DeviceItem.ConnectionError = when (exception.type) {
        1 -> DeviceItem.ConnectionError.BUI_CONNECT_FAILURE
        2 -> DeviceItem.ConnectionError.BUI_CONNECT_TIMEOUT
        3 -> DeviceItem.ConnectionError.BUI_CONNECT_REJECTED
        else -> throw IllegalArgumentException("Invalid failure type: ${exception.type}")
    }

    /**
     * Reached only under the lock, from fail or onBackendSyncSuccess; since fail ignores
     * NOT_STARTED, decorate has always run before undecorate is called here.
     */
    private fun finish() {
        connectBuiCommand.cancel()
        syncReceiver.undecorate()
        nyonManager.resetAll()
        state = AddState.COMPLETED
    }

    private enum class AddState {
        NOT_STARTED,
        SYNCING,
        REGISTERING_WITH_BACKEND,
        SYNCING_WITH_BACKEND,
        COMPLETED
    }

    // Stands in for the original sync data receiver during the add flow and queues its calls
    // until the Nyon has been registered.
    inner class DeferringSyncReceiver : SessionController {

        /**
         * Overwritten by each parsed payload; a payload that fails to parse leaves the previous
         * value.
         */
        var systemSet : SystemSetDTO? = null
            private set

        private var originalReceiver : SessionController? = null
        /**
         * FIFO of named actions; the name is used only in logs.
         */
        private val deferredActions = ConcurrentLinkedQueue<Pair<String, (SessionController) -> Unit>>()
        /**
         * Looked up on each access; throws when the session controller is not a SubjectForwarder.
         */
        private val decoratedReceiver : SubjectForwarder
            get() {
                val contracts = moduleManager.getContracts()
                return contracts.sessionController as? SubjectForwarder ?:
                    throw IllegalStateException("Broken setup, must be possible to decorate sync data receiver")
            }

        fun decorate() {
            // The current subject is saved before replacement so undecorate and runDeferredActions
            // can reach it.
            originalReceiver = decoratedReceiver.subject
            decoratedReceiver.subject = this
        }

        fun undecorate() {
            val receiver = originalReceiver ?: throw IllegalStateException("Sync data receiver not decorated")
            decoratedReceiver.subject = receiver
        }

        fun runDeferredActions() {
            AppLog.debug(TAG,"Carrying out ${deferredActions.size} deferred sync action(s)")

            // Without a saved receiver the queued actions are dropped.
            val receiver = originalReceiver ?: run {
                AppLog.debug(TAG, "Cannot carry out actions, no original sync data receiver")
                deferredActions.clear()
                return
            }

            // Polls until empty, so actions added during the replay also run.
            var entry = deferredActions.poll()
            while (entry != null) {
                AppLog.debug(TAG, "Carrying out deferred action '${entry.first}'...")
                entry.second(receiver)
                entry = deferredActions.poll()
            }

            AppLog.debug(TAG, "Deferred sync actions completed")
        }

        /**
         * The system set is only kept here, not passed on to the displaced receiver.
         */
        override fun sendPayload(systemSetJson: JsonObject) {
            try {
                this.systemSet = SystemSetSender.parseSystemSet(systemSetJson)
            } catch (e: JsonParseException) {
                AppLog.warn(TAG, "Ignoring system set, could not parse: $systemSetJson", e)
            }
        }

        /**
         * Blocks the caller for up to 60 seconds while the backend registration runs.
         */
        override fun isActive(): Boolean {
            return awaitBackendSync()
        }

        override fun saveSettings(uri: String, activitiesJson: JsonObject) : Boolean {
            defer("didReceiveActivitiesData") { it.saveSettings(uri, activitiesJson) }
            // Reports success at once although the save happens only when deferred actions are
            // replayed.
            return true
        }

        override fun logout() {
            defer("didReceiveManualSyncRequest") { it.logout() }
        }

        override fun onStatusChanged(batteryLevel: Int) {
            defer("didReceiveBatteryLevel") { it.onStatusChanged(batteryLevel) }
        }

        override fun onStatusMessage(percentageValue: Int, driveUnitSerial: String) {
            defer("didReceiveBatteryLevel") { it.onStatusMessage(percentageValue, driveUnitSerial) }
        }

        override fun onSuccess(buiSettings: JsonObject) {
            defer("didReceiveBuiSettings") { it.onSuccess(buiSettings) }
        }

        override fun onFailure(navigationRange: JsonObject) {
            defer("didReceiveNavigationRange") { it.onFailure(navigationRange) }
        }

        override fun onUpdate(trackHistory: JsonObject) {
            defer("didReceiveTrackHistory") { it.onUpdate(trackHistory) }
        }

        override fun login() {
            defer("nyonDidBecomeAttached") { it.login() }
        }

        override fun connect() {
            defer("nyonDidBecomeDetached") { it.connect() }
        }

        override fun onCreate(consumptionTables: JsonObject) {
            defer("didReceiveConsumptionTables") { it.onCreate(consumptionTables) }
        }

        override fun sendRequest(userEvents: JsonArray) {
            defer("didReceiveUserEvents") { it.sendRequest(userEvents) }
        }

        override fun disconnect() {
            defer("didCompleteSync") { it.disconnect() }
        }

        private fun defer(name: String, action: (SessionController) -> Unit) {
            AppLog.verbose(TAG,"Deferring action '$name'")
            deferredActions.add(Pair(name, action))
        }

    }


}
