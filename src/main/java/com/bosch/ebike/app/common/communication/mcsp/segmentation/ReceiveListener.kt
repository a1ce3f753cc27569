/*
 * Receives reassembled packets, or segmentation errors raised while frames arrive.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

interface ReceiveListener {
    fun onError(error: SegmentationError)
    fun onDataReceived(data: ByteArray)
}
