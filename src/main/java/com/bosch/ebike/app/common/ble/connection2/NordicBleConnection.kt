/*
 * Manages one BLE link to a device through BoschBleManager and acts as that manager's callback
 * target. connect resets session state, creates the manager and posts the connect request to the
 * main thread; lifecycle callbacks mostly end in callbacks.onError(-1). A session starts once both
 * device information and MCSP meta data are stored, and then an MCSP and a BSS channel are handed
 * to callbacks.onConnected. Outgoing channel writes go through bleManager, and incoming frames are
 * forwarded to the listener of the matching channel. Most members are synchronized on this
 * instance.
 */
package com.bosch.ebike.app.common.ble.connection2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.common.ble.BleCommunicationManager
import com.bosch.ebike.app.common.ble.reportError
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.ble.McspMetaData
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.app.common.util.AppLog
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.callback.InvalidRequestCallback

/**
 * Provides functionality to connect to an eBike bosch device via BLE,
 * to send and to receive frames.
 */
class NordicBleConnection(private val context: Context,
                          private val callbacks: BleCommunicationManager.BleCommunicationCallbacks) : BoschDeviceCallbacks,
        BleCommunicationManager {

    /**
     * Non-null from connect until disconnect; connect throws while it is still set.
     */
    private var bleManager: BoschBleManager? = null
    /**
     * Used to ignore callbacks for other devices; null after clearSession, so no address matches.
     */
    private var deviceAddress: String? = null
    /**
     * Both channels are created once and kept across sessions, because clearSession does not reset
     * them.
     */
    private var mcspProtocol: McspCommunicationChannel? = null
    private var bssProtocol: BssCommunicationChannel? = null
    /**
     * A session can only start when both deviceInfo and metaData are non-null.
     */
    private var deviceInfo: BoschBleDeviceInformation? = null
    private var metaData: McspMetaData? = null

    @Synchronized
    override fun connect(address: String, autoConnect: Boolean) {
        // Resets the device info, meta data and address, so data from an earlier link cannot start
        // the new session.
        clearSession()

        deviceAddress = address
        AppLog.debug(TAG, "Connecting to $deviceAddress")

        // Only disconnect sets bleManager back to null, so every connect after the first needs a
        // disconnect before it.
        if (bleManager != null) {
            throw IllegalStateException("Connect called twice with no disconnect in between")
        }

        val bleManager = BoschBleManager(context)
        bleManager.setGattCallbacks(this)
        this.bleManager = bleManager

        val remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // fail reports the error and signals a disconnect, while invalid and done only log;
        // readiness arrives later through onDeviceReady.
        val connect = bleManager.connect(remoteDevice).useAutoConnect(autoConnect)
                .fail { _, reason ->
                    val errorReason = BleErrorReasons.describeReason(reason)
                    AppLog.debug(TAG, "Connect to device failed, status: $errorReason, device: $remoteDevice")

                    reportError(reason, errorReason, "")
                    notifyDisconnected()
                }
                .invalid(InvalidRequestCallback { AppLog.debug(TAG, "Connect request was invalid and will be ignored") })
                .done { _ -> AppLog.debug(TAG, "Connection to $remoteDevice completed") }
        enqueueRequest(connect)
    }

    /**
     * Posting means the request is enqueued after the calling method has already returned.
     */
    private fun enqueueRequest(request: Request) {
        // BLE requests are enqueued on the main thread
        runOnMainThread { request.enqueue() }
    }

    @Synchronized
    override fun disconnect() {
        // Clearing first stops a late onDeviceInfoReceived or retry from starting a session for
        // this link.
        clearSession()
        AppLog.debug(TAG, "Disconnecting")
        bleManager?.let {
            val disconnect = it.disconnect()
                    .fail { device, reason ->
                        val errorReason = BleErrorReasons.describeReason(reason)
                        AppLog.debug(TAG, "Disconnect from device failed, status: $errorReason, device: $device")
                        reportError(reason, errorReason, "")
                    }
                    .done { device -> AppLog.debug(TAG, "Disconnect from $device completed") }
            enqueueRequest(disconnect)
            // Dropped right after posting the request, so a new connect can build a fresh manager
            // while this disconnect is still queued.
            bleManager = null

        }
    }

    private fun notifyDisconnected() {
        // -1 is the code that BleErrorReasons names REASON_DEVICE_DISCONNECTED.
        callbacks.onError(-1)
    }

    private fun notifyError(errorCode: Int) {
        callbacks.onError(errorCode)
    }

    @Synchronized
    override fun onDeviceReady(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device ready: $device")

        // After a disconnect deviceAddress is null, so a late ready callback is also treated as a
        // wrong device.
        if (device.address != deviceAddress) {
            AppLog.debug(TAG, "Wrong device, expected $deviceAddress, got $device")
            notifyDisconnected()
            return
        }

        startSessionIfReady(deviceInfo, metaData)
    }

    @Synchronized
    override fun onDeviceConnected(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device connected: $device")
        // onDeviceFound is only reported for the address passed to connect.
        if (deviceAddress == device.address) {
            callbacks.onDeviceFound()
        }
    }

    @Synchronized
    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device disconnecting: $device")
        // Disconnecting, disconnected, not supported, bonding failure and link loss all report the
        // same code, -1.
        notifyDisconnected()
    }

    @Synchronized
    override fun onDeviceDisconnected(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device disconnected: $device")
        notifyDisconnected()
    }

    @Synchronized
    override fun onDeviceConnecting(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device connecting: ${device.address}")
    }

    @Synchronized
    override fun onDeviceNotSupported(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, device not supported: $device")
        notifyDisconnected()
    }

    @Synchronized
    override fun onBondingFailed(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, bonding failed: $device")
        notifyDisconnected()
    }

    @Synchronized
    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
        AppLog.debug(TAG, "Nordic semi callback, services discovered: $device")
    }

    @Synchronized
    override fun onLinkLossOccurred(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, link lost to device: $device")
        notifyDisconnected()
    }

    @Synchronized
    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        val errorReason = BleErrorReasons.describeReason(errorCode)
        AppLog.debug(TAG, "Nordic semi callback, error, device: $device, code: $errorReason, message: $message")

        // Unlike the lifecycle callbacks, this forwards the raw error code.
        notifyError(errorCode)
        reportError(errorCode, errorReason, "")
    }

    @Synchronized
    override fun onDeviceInfoReceived(deviceInfo: BoschBleDeviceInformation) {
        AppLog.debug(TAG, "Got device information: $deviceInfo")
        this.deviceInfo = deviceInfo

        // Whichever arrives last, the device info or the device-ready signal, starts the session,
        // as long as the meta data is already stored.
        startSessionIfReady(deviceInfo, metaData)
    }

    @Synchronized
    override fun onBonded(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, bonded: $device")
    }

    @Synchronized
    override fun onBondingRequired(device: BluetoothDevice) {
        AppLog.debug(TAG, "Nordic semi callback, bonding required: $device")
    }

    @Synchronized
    override fun parseMetaData(data: ByteArray): McspMetaData {
        // Short input returns a default value and stores nothing, so no session can start from it.
        if (data.size < 3) {
            AppLog.error(TAG, "Unexpected size for mcsp meta data")
            return McspMetaData()
        }
        // Byte 0 is the current value and is signed, so 0x80 gives -128.
        val current: Byte = data[0]
        val msb = data[2].toInt() shl 8
        val lsb = data[1].toInt() and 0xFF
        // Bytes 1 and 2 form a little-endian max: [2, 0x10, 0x01] gives current 2 and max 0x0110 =
        // 272. The mask removes the sign extension that the shift leaves when byte 2 is 0x80 or
        // above.
        val max = msb or lsb and 0xFFFF

        val result = McspMetaData(current.toInt(), max)
        // Only stores the value; the session starts on a later ready, device info or retry call.
        metaData = result
        AppLog.debug(TAG, "MCSP meta data read $result")
        return result
    }

    @Synchronized
    private fun startSessionIfReady(deviceInfo: BoschBleDeviceInformation?, metaData: McspMetaData?) {
        if (deviceInfo == null || metaData == null) {
            AppLog.debug(TAG, "Device not ready yet $deviceInfo, $metaData")
        } else {
            // Created on the first ready session only and reused afterwards, which the senders'
            // identity checks rely on.
            if (mcspProtocol == null) {
                mcspProtocol = McspSender()
                bssProtocol = BssSender()
            }
            val mcspProtocol = this.mcspProtocol
            val bssProtocol = this.bssProtocol
            if (mcspProtocol != null && bssProtocol != null) {
                AppLog.debug(TAG, "Device successfully connected")
                // Runs on each qualifying call, so onConnected can fire more than once for the
                // same link.
                callbacks.onConnected(deviceInfo, metaData,
                        mcspProtocol,
                        bssProtocol)
            }
        }
    }

    override fun onMtuChanged(mtu: Int) {
        AppLog.debug(TAG, "ATT MTU changed to $mtu")
    }

    override fun retry(segmentNumber: Int) {
        // segmentNumber is ignored, and onConnected is announced again if the session is ready.
        startSessionIfReady(deviceInfo, metaData)
    }

    /**
     * If there is no MCSP channel or no listener, the frame is dropped and the method returns
     * Unit.
     */
    override fun sendFrame(frame: ByteArray) = mcspProtocol?.listener?.onFrameReceived(frame) ?: Unit

    override fun onFrameReceived(message: ByteArray) {
        bssProtocol?.listener?.onMessage(message)
    }

    /**
     * bleManager and the channels are left alone; disconnect handles bleManager.
     */
    private fun clearSession() {
        deviceInfo = null
        metaData = null
        deviceAddress = null
    }

    private fun runOnMainThread(runnable: () -> Unit) {
        // The runnable is always queued, even when the caller is already on the main thread.
        val handler = Handler(context.mainLooper)
        handler.post(runnable)
    }

    inner class McspSender : McspCommunicationChannel {
        override var listener: McspCommunicationChannel.ChannelListener? = null

        override fun sendBlob(frame: ByteArray, completionCallback: (SegmentationFrame) -> Unit) {
            // Only the channel this connection currently holds writes. Without a manager, nothing
            // is sent and the completion callback is not called.
            if (this === mcspProtocol) {
                // The MCSP write is made on the caller's thread, while BSS writes are posted to
                // the main thread.
                bleManager?.writeMcsp(frame, {
                    completionCallback(SegmentationFrame(frame))
                })
            }
        }
    }

    private inner class BssSender : BssCommunicationChannel {
        override var listener: BssCommunicationChannel.ChannelListener? = null

        override fun send(message: ByteArray, completionCallback: () -> Unit) {
            if (this === bssProtocol) {
                runOnMainThread({
                    // bleManager is read when the runnable runs, so a disconnect made in between
                    // stops the write.
                    bleManager?.writeBss(message, completionCallback)
                })
            }
        }
    }

    companion object {
        private val TAG = NordicBleConnection::class.java.simpleName
    }
}
