/*
 * Declares the callback that receives one raw frame as a byte array.
 */
package com.bosch.ebike.app.common.ble.connection2

interface FrameListener {
    fun onFrameReceived(frame: ByteArray)
}
