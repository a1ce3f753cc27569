/*
 * Sits between the upper protocol layer and the segmentation layer and applies a MessageCipher to
 * every blob. Outgoing blobs are encrypted and handed to segmentationTransferProtocol. Incoming
 * packets are decrypted and passed to securityLayerReceivedPacketListener. Both lateinit
 * properties must be set before the first send or receive.
 */
package com.bosch.ebike.app.common.communication.mcsp.security

import com.bosch.ebike.app.bss.messageprotection.MessageCipher
import com.bosch.ebike.app.bss.messageprotection.MessageDecryptionFailedException
import com.bosch.ebike.app.bss.messageprotection.MessageProtectionSetupException
import com.bosch.ebike.app.common.communication.mcsp.ChannelErrorListener
import com.bosch.ebike.app.common.communication.mcsp.exception.ProtocolHandlerException
import com.bosch.ebike.app.common.communication.mcsp.logging.LogSink
import com.bosch.ebike.app.common.communication.mcsp.segmentation.BlobSender

internal class SecurityLayer(
        private val log: LogSink,
        private val messageProtectionManager: MessageCipher,
        private val maxPayloadSize: Int
) : SecureTransport {

    companion object {
        private val TAG: String = SecurityLayer::class.java.simpleName
    }

    lateinit var segmentationTransferProtocol: BlobSender
    lateinit var securityLayerReceivedPacketListener: PacketListener
    var errorListener: ChannelErrorListener? = null

    override fun getPayloadCapacity(): Int {
        // Cipher overhead is taken from the frame budget. For example, 240 with blockSize 16
        // leaves 224, and with blockSize 0 the whole size is usable.
        return maxPayloadSize - messageProtectionManager.blockSize
    }

    /**
     * Send blob through the protocol handler.
     *
     * @param callback is executed when the data have been transmitted
     */
    override fun sendBlob(blob: ByteArray, callback: () -> Unit) {
        val packet = protectPayload(blob)
        // The callback is passed through unchanged, so it runs when the segmentation layer reports
        // the encrypted packet sent.
        segmentationTransferProtocol.sendBlob(packet, callback)
    }

    private fun protectPayload(data: ByteArray): ByteArray {
        try {
            val protectedData = messageProtectionManager.encrypt(data)
            return protectedData
        } catch (e: MessageProtectionSetupException) {
            // Only setup failures are turned into ProtocolHandlerException. Any other exception
            // from encrypt propagates unchanged.
            throw ProtocolHandlerException(e)
        }
    }

    /**
     * Receive and process packets from the segmentation layer
     */
    fun receivePacket(packet: ByteArray) {
        // On either failure the packet is dropped without reaching the packet listener. The
        // failure is logged and reported with code 1 to errorListener, or only logged if no
        // listener is set.
        try {
            val unprotectedPacket = messageProtectionManager.decrypt(packet)
            securityLayerReceivedPacketListener.onPacketReceived(unprotectedPacket)
        } catch (e: MessageProtectionSetupException) {
            log.debug(TAG, "Failed to setup decryption: " + e.message)
            errorListener?.onReceiveFailed(
                    1,
                    e.message, null
            )
        } catch (e: MessageDecryptionFailedException) {
            log.debug(TAG, "Failed to decrypt message: " + e.message)
            errorListener?.onReceiveFailed(
                    1,
                    e.message, null
            )
        }
    }

}
