package com.bosch.ebike.app.common.communication

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapRequests
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McspTest {
    private val rig = DisplayRig()
    private val display = BleDisplay().attach()

    @Before
    fun setUp() = rig.connect(display)

    @After
    fun tearDown() = rig.close()

    private fun frames(list: List<Pair<java.util.UUID, ByteArray>>, uuid: java.util.UUID) =
        synchronized(list) { list.filter { it.first == uuid }.map { SegmentationFrame(it.second) } }

    @Test
    fun aLargeMessageIsSegmentedAcknowledgedAndReassembledInOrder() {
        // 3000 varying bytes, so a frame that is lost, repeated or reordered changes the echoed
        // payload.
        val payload = ByteArray(3000) { (it * 31 + it / 256).toByte() }
        // Frames written before the echo, such as connection setup, are counted here and dropped
        // below.
        val writesBefore = frames(display.writes, BleDisplay.MCSP_MOSI).size

        val result = rig.send(display, CoapRequests().createEchoRequest(payload), timeoutMs = 15000)

        assertArrayEquals(payload, display.coap!!.received.last().payload)
        assertArrayEquals(payload, (result as CoapResult.Success).response.payload)
        val written = frames(display.writes, BleDisplay.MCSP_MOSI).drop(writesBefore)
        // Frames without a sequence number carry only acks, so they are left out.
        val dataFrames = written.filter { it.sequence != null }
        assertTrue("frames: ${written.size}", dataFrames.size > 10)
        assertTrue(dataFrames.all { it.toBytes().size <= SegmentationFrame.CONFIG.maxAcks })
        // consecutive sequence numbers, modulo 64
        dataFrames.zipWithNext().forEach { (a, b) -> assertTrue((a.sequence!! + 1) % 64 == b.sequence!!.toInt()) }
        // the display acknowledged every one of them
        val acked = frames(display.sent, BleDisplay.MCSP_MISO).flatMap { it.acks }.toSet()
        assertTrue(dataFrames.all { it.sequence in acked })
    }

    @Test
    fun aFrameTheAppCannotDecryptReachesTheErrorListeners() {
        // The display's cipher moves one message ahead, so its next frame carries a wrong counter.
        display.coap!!.cipher.encrypt(byteArrayOf(0))

        // The answer is kept only to show it never completes.
        val answer = display.coap!!.request(CoapMessageFactory.getInstance().createPostRequest("v1/echo", byteArrayOf(7)))

        // The connection manager, an error listener of the app's MCSP stack, asks for a reconnect.
        assertTrue("$rig", rig.runUntil { rig.serviceActions.takeLast(2) == listOf("DISCONNECT", "CONNECT") })
        // The undecryptable frame is dropped, so the display's request gets no answer.
        assertFalse(answer.isDone)
    }

    @Test
    fun aMalformedFrameReachesTheErrorListeners() {
        // A header with the "last" bit set that is no ack: the payload header must come last.
        display.sendMcspFrame(byteArrayOf(0x80.toByte()))

        assertTrue("$rig", rig.runUntil { rig.serviceActions.takeLast(2) == listOf("DISCONNECT", "CONNECT") })
    }
}
