/*
 * Runs one BLE GATT connection on a dedicated "BleThread" Handler: public calls and most Android
 * GATT callbacks post work to that thread, so connection state, the request queue and the state
 * machine are changed there. A successful connection leads to service discovery, which queues four
 * setup operations that run one at a time. processNextRequest starts an operation and blocks the
 * queue through requestInProgress, and the completion callback clears the flag and pulls the next
 * one. Failures and every disconnection are reported through handleFatalError, and a finished
 * setup is reported through connectionSetupCompleted. Both must be assigned before connecting, and
 * closeGatt releases the GATT afterwards.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.bosch.ebike.app.common.ble.BleStatusNames
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.ble.GattLogger
import com.bosch.ebike.app.common.util.AppLog
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class BleConnection(private val context: Context) : BluetoothGattCallback(), Handler.Callback {
    companion object {
        private val TAG = BleConnection::class.java.simpleName
        private const val MSG_CONNECT = 1001
        private const val MSG_CONNECTED = 1002
        private const val MSG_DISCONNECT = 1003
        private const val MSG_DISCONNECTED = 1004
        private const val MSG_MTU_UPDATED = 1005
        /**
         * Standard Client Characteristic Configuration descriptor UUID (0x2902), written by
         * enableNotifications to turn notifications on.
         */
        val clientCharacteristicConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    @Volatile
    private var currentGatt: BluetoothGatt? = null
    /**
     * Set when a connection succeeds and cleared by disconnectGatt; connectDevice reuses
     * currentGatt only when the new address equals this one.
     */
    private var previousAddress: String? = null
    /**
     * Incremented only when an existing GATT is reused, so a fresh connectGatt connection logs 0
     * attempts; reset in handleConnected.
     */
    private var connectAttempts = 0
    /**
     * connect clears this; the setup-completion operation reports completion and moves to Ready
     * only if it is non-null by then.
     */
    var deviceInfo: BoschBleDeviceInformation? = null

    /**
     * True from handleConnected until handleDisconnected.
     */
    private val connectedFlag = AtomicBoolean(false)
    @Volatile
    private var mtuSize: Int = 20 // Current MTU size
    /**
     * FIFO of setup operations, filled by onServicesDiscovered and cleared on disconnection.
     */
    private val requestQueue = LinkedBlockingQueue<OperationFactory.Operation>()
    /**
     * Starts as true so processNextRequest does nothing until onServicesDiscovered clears it;
     * handleDisconnected sets it back to true for the same reason.
     */
    private var requestInProgress = true //  Flag for processing BLE operations

    /**
     * The HandlerThread is started inline and its looper delivers every message to handleMessage
     * below, so all message-based work runs serially on one thread.
     */
    val handler: Handler = Handler(HandlerThread("BleThread").apply {
        this.start()
    }.looper, this)

    val stateMachine = BleConnectionStateMachine()

    /**
     * Called with a readable error name; if it is not assigned before the first failure, Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var handleFatalError: (fatalError: String?) -> Unit

    /**
     * Casts msg.obj to the type each sender used; the MTU arrives boxed as an Int. Unknown codes
     * are ignored, and returning true marks every message as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_CONNECT -> {
                val bluetoothDevice = msg.obj as BluetoothDevice
                connectDevice(bluetoothDevice)
            }

            MSG_CONNECTED -> {
                val gatt = msg.obj as BluetoothGatt
                handleConnected(gatt)
            }

            MSG_DISCONNECT -> disconnectGatt()

            MSG_DISCONNECTED -> {
                val gatt = msg.obj as BluetoothGatt
                handleDisconnected(gatt)
            }

            MSG_MTU_UPDATED -> {
                val updatedMtu = msg.obj as Int
                updateMtu(updatedMtu)
            }

            else -> {}
        }
        return true
    }

    /**
     * Runs on the Bluetooth callback thread. A success status with STATE_CONNECTED goes to
     * handleConnected, and STATE_DISCONNECTED with any status goes to handleDisconnected.
     * Everything else, for example STATE_CONNECTED with a failure status, is reported as fatal
     * right here, off the BLE thread.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        AppLog.debugAtDepth(
            TAG,
            "${GattLogMessages.describeConnectionStatus(status)}, new state: $newState (${BleStatusNames.getConnectionStateName(newState)})",
            0
        )
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            handler.obtainMessage(MSG_CONNECTED, gatt).sendToTarget()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handler.obtainMessage(MSG_DISCONNECTED, gatt).sendToTarget()
        } else {
            AppLog.errorAtDepth(TAG, "!BluetoothGatt.GATT_SUCCESS && !STATE_DISCONNECTED", 0)
            val errorMessage = BleStatusNames.getGattDisconnectReasonName(status)
            handleFatalError(errorMessage)
        }
    }

    /* Schedules a connection to the given device on the BLE thread */
    fun connect(bluetoothDevice: BluetoothDevice) {
        // Cleared so that information from an earlier device cannot satisfy the setup-completion
        // step for this one.
        this.deviceInfo = null
        AppLog.debugAtDepth(TAG, "BluetoothDevice: ${bluetoothDevice.address}", 0)
        handler.obtainMessage(MSG_CONNECT, bluetoothDevice).sendToTarget()
    }

    /**
     * With an existing GATT for the same address it calls gatt.connect() again; otherwise it
     * creates a new GATT with autoConnect set to false, which is a direct connection attempt.
     */
    private fun connectDevice(bluetoothDevice: BluetoothDevice) {
        val deviceAddress = bluetoothDevice.address
        stateMachine.transitionTo(BleConnectionStateMachine.State.Connecting(deviceAddress))
        val gatt = currentGatt
        // To connect to a previous device, the previous Gatt must already exist and with the same device address
        if (gatt != null && bluetoothDevice.address == previousAddress) {
            AppLog.debugAtDepth(TAG, "Previously connected to '${bluetoothDevice.address}', attempting to re-connect", 0)
            connectAttempts++  // reset in handleConnected

            if (gatt.connect()) {
                AppLog.debugAtDepth(TAG, "currentGatt.connect() successfully INITIATED", 0)
            } else {
                AppLog.debugAtDepth(TAG, "currentGatt.connect() failed to INITIATE", 0)
                val errorMessage = BleStatusNames.getGattStatusName(-1005)
                handleFatalError(errorMessage)
            }
        } else {
            AppLog.debugAtDepth(TAG, "No previous BluetoothGatt for '${bluetoothDevice.address}', attempting to connect", 0)
            // connect client to the remote server. When connected or disconnected from the
            // remote server, the client is notified via the BluetoothGattCallback's
            // onConnectionStateChange(BluetoothGatt, int, int)
            currentGatt = bluetoothDevice.connectGatt(context, false, this)
        }
    }

    // Runs on the BLE handler thread
    private fun handleConnected(gatt: BluetoothGatt) {
        AppLog.infoAtDepth(TAG, "Successfully connected after $connectAttempts attempt(s)", 0)
        connectAttempts = 0
        val deviceAddress = gatt.device.address
        // Enters Connected before discovery; it enters Connected again after setup reaches Ready.
        stateMachine.transitionTo(BleConnectionStateMachine.State.Connected(deviceAddress))
        connectedFlag.set(true)

        // Recording the address here lets a later connect to the same device reuse this GATT.
        previousAddress = gatt.device.address
        // A false result means discovery never started and no onServicesDiscovered will follow, so
        // it is treated as fatal; on success, work continues in onServicesDiscovered.
        if (!gatt.discoverServices()) {
            AppLog.errorAtDepth(TAG, "gatt.discoverServices() failed to INITIATE", 0)
            handleFatalError(BleStatusNames.getGattStatusName(-1003))
        }
    }

    /**
     * Only posts the request; disconnectGatt does the work on the BLE thread, and the result
     * arrives through onConnectionStateChange.
     */
    fun disconnect() {
        handler.sendEmptyMessage(MSG_DISCONNECT)
    }

    /**
     * Without a GATT it logs a warning and returns. Otherwise the GATT is kept open, so closeGatt
     * is still needed to release it.
     */
    private fun disconnectGatt() {
        val gatt = currentGatt
        if (gatt == null) {
            AppLog.warnAtDepth(TAG, "Disconnect called for invalid connection (currentGatt == null)", 0)
            return
        }
        AppLog.debugAtDepth(TAG, "Attempting to disconnect from '${gatt.device}'", 0)
        stateMachine.transitionTo(BleConnectionStateMachine.State.Disconnecting)
        // prevent connect(bluetoothDevice: BluetoothDevice) from trying to restore connection
        previousAddress = null

        gatt.disconnect()
    }

    /**
     * Clearing the queue and setting requestInProgress to true stops late callbacks from starting
     * leftover setup work. The disconnection is reported as fatal even when disconnect() asked for
     * it.
     */
    private fun handleDisconnected(gatt: BluetoothGatt) {
        AppLog.debugAtDepth(TAG, "Disconnected from: ${gatt.device}", 0)
        stateMachine.transitionTo(BleConnectionStateMachine.State.ReleasingResources)
        connectedFlag.set(false)
        requestQueue.clear()
        requestInProgress = true
        handleFatalError("Disconnected from device")
    }

    /**
     * Runs on the caller's thread and does nothing when there is no GATT. After close it sets
     * currentGatt to null, so the next connect creates a new GATT, and the 200 ms sleep blocks the
     * caller.
     */
    fun closeGatt() {
        currentGatt?.let { gatt ->
            val deviceAddress = gatt.device.address
            stateMachine.transitionTo(BleConnectionStateMachine.State.ResourcesReleased(deviceAddress))
            gatt.close()
            currentGatt = null
            val delayMillis: Long = 200
            try {
                Thread.sleep(delayMillis)
            } catch (e: InterruptedException) {
                // ignored
            }
        }
    }

    private fun updateMtu(mtu: Int) {
        AppLog.debugAtDepth(TAG, "mtu: $mtu", 0)
        mtuSize = mtu
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // called when a characteristic value has been written to the remote device; nothing to do here
    }

    /**
     * The state moves to ServicesDiscovered whatever the status. On success the setup runs in the
     * order DIS data, BSS init, MCSP metadata read, then completion, and each step starts only
     * after the previous one releases the queue.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        handler.post {
            val deviceAddress = gatt.device.address
            stateMachine.transitionTo(BleConnectionStateMachine.State.ServicesDiscovered(deviceAddress))
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GattLogger.logServices(gatt)

                requestQueue.add(OperationFactory.createOperation(OperationFactory.OperationType.REQUEST_DIS_DATA, gatt))
                requestQueue.add(OperationFactory.createOperation(OperationFactory.OperationType.INIT_BSS_SERVICE, gatt))
                requestQueue.add(OperationFactory.createOperation(OperationFactory.OperationType.READ_MCSP_SERVICE_META_DATA, gatt))
                requestQueue.add(OperationFactory.createOperation(OperationFactory.OperationType.INITIAL_OPERATIONS_COMPLETED, gatt))

                // Mark the first request to be processed
                setRequestInProgress(false)
                processNextRequest()
            } else {
                AppLog.errorAtDepth(TAG, "Error while discovering services, ${GattLogMessages.describeStatus(status)}", 0)
                val gattStatusName = BleStatusNames.getGattStatusName(-1003)
                handleFatalError(gattStatusName)
            }
        }
    }

    /**
     * Success moves to NotificationsEnabled and releases the queue for the next operation. Failure
     * leaves the queue blocked and is fatal; for insufficient authentication it also logs when the
     * device has no bond.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        handler.post {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.errorAtDepth(TAG, GattLogMessages.describeDescriptorWrite(descriptor, status, false), 0)
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    val device = gatt.device
                    if (device.bondState == BluetoothDevice.BOND_NONE) {
                        AppLog.errorAtDepth(TAG, "No phone bonding information", 0)
                    }
                }
                val errorMessage = BleStatusNames.getGattStatusName(-1001)
                handleFatalError(errorMessage)
            } else {
                val deviceAddress = gatt.device.address
                stateMachine.transitionTo(BleConnectionStateMachine.State.NotificationsEnabled(deviceAddress))
                AppLog.info(TAG, GattLogMessages.describeDescriptorWrite(descriptor, status, true))
                setRequestInProgress(false)
                processNextRequest()
            }
        }
    }

    /**
     * Runs directly on the Bluetooth callback thread rather than being posted to the BLE handler.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // called when notifications are enabled and the value of the characteristic has changed on the remote device
        mcspGattHandler.onCharacteristicChanged(gatt, characteristic, this)
    }

    /**
     * Reads of the MCSP server metadata characteristic go to mcspGattHandler, and every other read
     * goes to disInfoReader.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        handler.post {
            if (characteristic.uuid == McspCharacteristics.getServerMetaUuid()) {
                mcspGattHandler.onCharacteristicRead(gatt, characteristic, status, this)
            } else {
                disInfoReader.onCharacteristicRead(gatt, characteristic, status, this)
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            handler.obtainMessage(MSG_MTU_UPDATED, mtu).sendToTarget()

    /**
     * Turning notifications on takes two steps: enabling them locally, then writing
     * ENABLE_NOTIFICATION_VALUE to the configuration descriptor. Each step reports its own fatal
     * error name if it fails.
     */
    fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val gattSetCharacteristicNotificationSuccess = gatt.setCharacteristicNotification(characteristic, true)
        if (gattSetCharacteristicNotificationSuccess) {
            AppLog.debugAtDepth(TAG, GattLogMessages.describeNotificationSetting(characteristic, true), 0)
            val descriptor = characteristic.getDescriptor(clientCharacteristicConfigUuid)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // onDescriptorWrite(BluetoothGatt, BluetoothGattDescriptor, int)
            // is called after the data is written to the remote device
            val gattWriteDescriptorSuccess = gatt.writeDescriptor(descriptor)
            // A failed writeDescriptor is fatal, since no onDescriptorWrite follows to release
            // the queue.
            if (gattWriteDescriptorSuccess) {
                AppLog.debugAtDepth(
                    TAG,
                    GattLogMessages.describeDescriptorWriteForCharacteristic(descriptor, characteristic, true),
                    0
                )
            } else {
                AppLog.errorAtDepth(
                    TAG,
                    GattLogMessages.describeDescriptorWriteForCharacteristic(descriptor, characteristic, false),
                    0
                )
                handleFatalError(BleStatusNames.getGattStatusName(-1001))
            }
        } else {
            AppLog.errorAtDepth(TAG, GattLogMessages.describeNotificationSetting(characteristic, false), 0)
            val errorMessage = BleStatusNames.getGattStatusName(-1002)
            handleFatalError(errorMessage)
        }
    }

    /**
     * Lets the helper classes release the queue from their completion callbacks before they call
     * processNextRequest.
     */
    fun setRequestInProgress(inProgress: Boolean) {
        requestInProgress = inProgress
    }

    /**
     * Each starter returns whether it began an asynchronous GATT request. If it did not, the flag
     * is cleared and the next operation starts at once; for example, a false BSS init goes
     * straight on to the MCSP metadata read. The recursion depth is at most the queue length.
     */
    fun processNextRequest() {
        if (requestInProgress || requestQueue.isEmpty()) return

        val operation = requestQueue.poll()
        requestInProgress = true

        val requestStarted = when (operation) {
            is  OperationFactory.DisDataOperation -> disInfoReader.startDeviceInfoRead(operation.gatt, this)
            is  OperationFactory.BssInitOperation -> bssServiceDiscoverer.discoverBssService(operation.gatt, this)
            is  OperationFactory.McspMetaDataOperation -> mcspGattHandler.readServerMetaInfo(operation.gatt, this)
            is  OperationFactory.McspInitOperation -> {
                mcspGattHandler.startMcspInit(operation.gatt, this)
            }

            is  OperationFactory.InitCompletedOperation -> {
                // When deviceInfo is null, nothing is reported and the state stays put, but the
                // step still returns true, so requestInProgress stays set.
                deviceInfo?.let { deviceInfo ->
                    connectionSetupCompleted(deviceInfo)

                    // transitionTo returns something that can be chained, so the state goes to
                    // Ready and then immediately to Connected with the device address.
                    stateMachine.transitionTo(BleConnectionStateMachine.State.Ready)
                        .transitionTo(
                            BleConnectionStateMachine.State.Connected(operation.gatt.device.address)
                        )
                }
                true
            }

            else -> throw IllegalArgumentException("Unsupported request type: $operation")
        }

        if (!requestStarted) {
            requestInProgress = false
            processNextRequest()
        }
    }

    /**
     * These are created when the object is built, so they exist before any GATT callback can reach
     * them.
     */
    private val disInfoReader = DisInfoReader()
    private val bssServiceDiscoverer = BssServiceDiscoverer()
    private val mcspGattHandler = McspGattHandler()

    /**
     * Called on the BLE thread once setup finishes with device information; it must be assigned
     * before connecting.
     */
    lateinit var connectionSetupCompleted: (BoschBleDeviceInformation) -> Unit
}
