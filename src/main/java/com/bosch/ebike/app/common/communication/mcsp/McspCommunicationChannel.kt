/*
 * Abstracts the link below the transfer manager: sendBlob writes bytes and hands a frame to a
 * callback, and incoming frames go to the listener.
 */
package com.bosch.ebike.app.common.communication.mcsp

import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame

interface McspCommunicationChannel {
    var listener: ChannelListener?

    interface ChannelListener {
        fun onFrameReceived(frame: ByteArray)
    }

    fun sendBlob(data: ByteArray, callback: (SegmentationFrame) -> Unit)
}
