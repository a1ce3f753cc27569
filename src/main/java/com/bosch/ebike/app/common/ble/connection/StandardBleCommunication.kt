/*
 * Adapts a BleConnection to the BleCommunicationManager interface: connect looks up the device for
 * a Bluetooth address and hands it to the connection, and disconnect shuts it down. The init block
 * sends the connection's fatal-error and setup-completed hooks to the supplied callbacks, so they
 * are in place before any connect. When setup completes, the callbacks receive the device
 * information with a new McspMetaData and two channel objects that drop anything sent through
 * them.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.common.ble.BleCommunicationManager
import com.bosch.ebike.app.common.ble.McspMetaData
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.app.common.util.AppLog

class StandardBleCommunication(
        context: Context,
        val callbacks: BleCommunicationManager.BleCommunicationCallbacks
) : BleCommunicationManager {

    private val connection = BleConnection(context)

    init {
        // Every fatal error reaches the callbacks as the fixed code -1; the message text only goes
        // to the log.
        connection.handleFatalError = { message ->
            AppLog.warn(TAG, "Fatal connection error: $message")
            callbacks.onError(-1)
        }
        connection.connectionSetupCompleted = { deviceInformation ->
            callbacks.onConnected(deviceInformation, McspMetaData(), McspFrameSink(), BssMessageSink())
        }
    }

    override fun connect(address: String, bonding: Boolean) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

        connection.connect(device)
    }

    override fun disconnect() {
        connection.disconnect()
        connection.closeGatt()
    }

    /**
     * A new instance is made for each completed setup; its listener is only stored, and nothing in
     * this class calls it.
     */
    class McspFrameSink : McspCommunicationChannel {
        override var listener: McspCommunicationChannel.ChannelListener? = null

        override fun sendBlob(frame: ByteArray, completionCallback: (SegmentationFrame) -> Unit) {
            // Outgoing frames are ignored.
        }
    }

    private inner class BssMessageSink : BssCommunicationChannel {
        override var listener: BssCommunicationChannel.ChannelListener? = null

        override fun send(message: ByteArray, completionCallback: () -> Unit) {
            // Outgoing messages are ignored.
        }
    }

    companion object {
        val TAG: String = StandardBleCommunication::class.java.simpleName
    }
}
