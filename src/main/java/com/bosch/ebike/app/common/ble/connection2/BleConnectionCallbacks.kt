package com.bosch.ebike.app.common.ble.connection2

import com.bosch.ebike.app.common.ble.McspMetaData

interface BleConnectionCallbacks {
    fun retry(segmentNumber: Int)
    fun parseMetaData(data: ByteArray): McspMetaData
    fun onMtuChanged(mtu: Int)

    /**
     * Forwards the specified frame to the MCSP channel's listener
     */
    fun sendFrame(frame: ByteArray)
}
