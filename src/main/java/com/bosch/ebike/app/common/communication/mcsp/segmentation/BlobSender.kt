/*
 * Interface for handing over a whole byte blob, with a callback invoked once it has been sent.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

interface BlobSender {
    fun sendBlob(data: ByteArray, callback: () -> Unit)
}
