/*
 * Callback that receives each packet after SecurityLayer has decrypted it.
 */
package com.bosch.ebike.app.common.communication.mcsp.security

interface PacketListener {
    fun onPacketReceived(packet: ByteArray)
}
