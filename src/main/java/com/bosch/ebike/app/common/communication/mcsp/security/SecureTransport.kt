package com.bosch.ebike.app.common.communication.mcsp.security

interface SecureTransport {

    /**
     * Bytes available to a caller in one blob after protection overhead is taken off.
     */
    fun getPayloadCapacity(): Int

    /**
     * Send blob through the protocol handler.
     *
     * @param callback is executed when the data have been transmitted
     */
    fun sendBlob(blob: ByteArray, callback: () -> Unit)

}
