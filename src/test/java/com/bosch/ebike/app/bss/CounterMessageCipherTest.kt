/*
 * Tests CounterMessageCipher and its CcmEngine. Two cipher instances share one 32-byte key with
 * swapped send and receive IVs, so frames that one encrypts the other decrypts, in the order they
 * were sent. Frames that arrive out of order, altered or cut short must raise
 * MessageDecryptionFailedException without disturbing later genuine frames. The engine must
 * reproduce fixed expected output bytes.
 */
package com.bosch.ebike.app.bss

import com.bosch.ebike.app.bss.messageprotection.CcmEngine
import com.bosch.ebike.app.bss.messageprotection.CounterMessageCipher
import com.bosch.ebike.app.bss.messageprotection.MessageDecryptionFailedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterMessageCipherTest {
    private val key = ByteArray(32) { (it * 7).toByte() }
    private val appIv = ByteArray(12) { it.toByte() }
    private val displayIv = ByteArray(12) { (0x40 + it).toByte() }
    /**
     * Each side's ivSend is the other's ivReceive, which is what lets frames from app decrypt at
     * display and frames from display decrypt at app.
     */
    private val app = CounterMessageCipher(SecurityKey(key, ivReceive = displayIv, ivSend = appIv))
    private val display = CounterMessageCipher(SecurityKey(key, ivReceive = appIv, ivSend = displayIv))

    @Test
    fun peerRecoversProtectedPayloadsInBothDirections() {
        val first = app.encrypt("first".toByteArray())
        val second = app.encrypt("second".toByteArray())

        // A 5-byte payload yields a 22-byte frame, so each frame carries 17 extra bytes; the
        // second frame app sends must end in 1.
        assertEquals(5 + 17, first.size)
        assertEquals(1.toByte(), second.last())
        assertArrayEquals("first".toByteArray(), display.decrypt(first))
        assertArrayEquals("second".toByteArray(), display.decrypt(second))
        assertArrayEquals("back".toByteArray(), app.decrypt(display.encrypt("back".toByteArray())))
    }

    @Test
    fun tamperedOrMisorderedPayloadsAreRefused() {
        val first = app.encrypt(byteArrayOf(1, 2, 3))
        val second = app.encrypt(byteArrayOf(4, 5, 6))
        val tampered = first.copyOf().also { it[0] = (it[0] + 1).toByte() }

        // display has not yet accepted first, so second is refused as out of order.
        assertThrows(MessageDecryptionFailedException::class.java) { display.decrypt(second) }
        assertThrows(MessageDecryptionFailedException::class.java) { display.decrypt(tampered) }
        // first is 3 + 17 = 20 bytes; copyOf(17) keeps only 17 of them, so the shortened frame is
        // refused too.
        assertThrows(MessageDecryptionFailedException::class.java) { display.decrypt(first.copyOf(17)) }
        // Refused frames do not use up the counter: the genuine ones still pass, in order.
        assertArrayEquals(byteArrayOf(1, 2, 3), display.decrypt(first))
        assertArrayEquals(byteArrayOf(4, 5, 6), display.decrypt(second))
    }

    @Test
    fun engineMatchesTheRfc7539AeadVector() {
        val engine = CcmEngine(true)
        engine.initKey(ByteArray(32) { (0x80 + it).toByte() }, 0, 32)
        engine.init(hex("070000004041424344454647"), 16, hex("50515253c0c1c2c3c4c5c6c7"))
        val plain = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip " +
            "for the future, sunscreen would be it.").toByteArray()
        // The output holds the ciphertext plus 16 trailing bytes; the test checks the first 16
        // ciphertext bytes and those 16 trailing bytes.
        val out = ByteArray(plain.size + 16)

        engine.process(plain, 0, plain.size, out, 0)

        assertArrayEquals(hex("d31a8d34648e60db7b86afbc53ef7ec2"), out.copyOf(16))
        assertArrayEquals(hex("1ae10b594f09e26a7e902ecbd0600691"), out.copyOfRange(plain.size, out.size))
    }

    /**
     * Turns each pair of hex digits into one byte, so "0a" gives 10; toInt(16) takes either letter
     * case, and a trailing odd digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
