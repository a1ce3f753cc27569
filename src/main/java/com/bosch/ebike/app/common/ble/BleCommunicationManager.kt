/*
 * Defines the contract for one BLE link: connect(address, autoReconnect) starts it, disconnect
 * ends it, and results come back through the callbacks, with onConnected delivering device
 * details, MCSP metadata and both channels.
 */
package com.bosch.ebike.app.common.ble

import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel

interface BleCommunicationManager {

    interface BleCommunicationCallbacks {

        fun onConnected(
            deviceInformation: BoschBleDeviceInformation, mcspMetaData: McspMetaData,
            mcspChannel: McspCommunicationChannel, bssChannel: BssCommunicationChannel
        )

        fun onDeviceFound()

        fun onError(errorCode: Int)
    }

    fun connect(address: String, autoReconnect: Boolean)

    fun disconnect()

}
