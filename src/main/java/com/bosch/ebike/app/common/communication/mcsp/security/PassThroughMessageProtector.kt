/*
 * A MessageCipher that returns its input arrays unchanged. overheadBytes stays 0, so blockSize
 * reports no overhead and the full payload size stays usable.
 */
package com.bosch.ebike.app.common.communication.mcsp.security

import com.bosch.ebike.app.bss.messageprotection.MessageCipher

class PassThroughMessageProtector : MessageCipher {
    private var overheadBytes = 0
    override val blockSize: Int get() = overheadBytes
    override fun encrypt(data: ByteArray): ByteArray = data
    override fun decrypt(data: ByteArray): ByteArray = data
}
