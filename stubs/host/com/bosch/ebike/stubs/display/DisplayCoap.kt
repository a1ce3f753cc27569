// Stands in for the display's MCSP and CoAP end: the app's own MCSP stack and CoAP manager used as the peer, with the display's CoAP resources.
package com.bosch.ebike.stubs.display

import com.bosch.ebike.app.bss.messageprotection.MessageCipher
import com.bosch.ebike.app.common.ble.McspMetaData
import com.bosch.ebike.app.common.communication.coap.CoapManager
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapResponse
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.coap.CoapResultHandler
import com.bosch.ebike.app.common.communication.coap.PacketFactory
import com.bosch.ebike.app.common.communication.coap.ResponseDispatcher
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos.Version
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.AvailableFirmwareProtos.AvailableFirmware
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos.Endpoints
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.FirmwareRequestProtos.FirmwareRequest
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.FirmwareResponseProtos.FirmwareResponse
import com.bosch.ebike.app.common.communication.mcsp.ChannelId
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel
import com.bosch.ebike.app.common.communication.mcsp.McspConnection
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.eclipse.californium.core.coap.Request
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The display's resources: POST v1/echo returns the payload, GET endpoints lists the resources,
 * PUT v1/notification, v1/disabler_service and (non-confirmable) v1/location are stored in
 * [received] and acknowledged (CHANGED; no answer to non-confirmable requests).
 */
class DisplayCoap(private val display: BleDisplay, val cipher: MessageCipher, metaData: McspMetaData) : PacketFactory {
    private val channel = object : McspCommunicationChannel {
        override var listener: McspCommunicationChannel.ChannelListener? = null
        override fun sendBlob(data: ByteArray, callback: (SegmentationFrame) -> Unit) =
            display.notifyMcsp(data) { callback(SegmentationFrame(data)) }
    }
    val mcsp = McspConnection(channel, cipher, metaData)
    private val manager = CoapManager(mcsp, ResponseDispatcher(), this)
    private val messages = CoapMessageFactory.getInstance()
    /** Requests the app made, in arrival order. */
    val received = CopyOnWriteArrayList<Request>()

    init {
        mcsp.setReceiver(manager)
    }

    internal fun onFrame(frame: ByteArray) {
        channel.listener?.onFrameReceived(frame)
    }

    /** Sends a request to the app; completes with the app's answer. */
    fun request(request: Request, channelId: ChannelId = ChannelId.CHANNEL_0): CompletableFuture<CoapResult> {
        val result = CompletableFuture<CoapResult>()
        manager.sendRequest(channelId, request, object : CoapResultHandler {
            override fun execute(coapResult: CoapResult) {
                result.complete(coapResult)
            }
        })
        return result
    }

    /**
     * The display's software update from the app: v1/available_firmware, then v1/firmware in
     * [chunk]-byte ranges over the firmware channel (2) from [from] up to [until] (at most the file's
     * size); completes with the bytes read, or null when the app answers a request with no content.
     */
    fun fetchFirmware(chunk: Int, from: Int = 0, until: Int = Int.MAX_VALUE): CompletableFuture<ByteArray?> =
        request(messages.createGetRequest("v1/available_firmware"), ChannelId.CHANNEL_2).thenCompose { result ->
            val available = content(result)?.let { AvailableFirmware.parseFrom(it) }
            if (available == null) CompletableFuture.completedFuture(null)
            else fetchRange(available.version, from, minOf(until, available.fileSize), chunk, ByteArrayOutputStream())
        }

    private fun fetchRange(version: Version, start: Int, end: Int, chunk: Int, read: ByteArrayOutputStream): CompletableFuture<ByteArray?> {
        if (start >= end) return CompletableFuture.completedFuture(read.toByteArray())
        val range = FirmwareRequest.newBuilder().setVersion(version).setStart(start).setLength(minOf(chunk, end - start)).build()
        val request = messages.createGetRequest("v1/firmware").apply { payload = range.toByteArray() }
        return request(request, ChannelId.CHANNEL_2).thenCompose { result ->
            val data = content(result)?.let { FirmwareResponse.parseFrom(it).data }
            if (data == null) CompletableFuture.completedFuture(null)
            else fetchRange(version, start + data.size(), end, chunk, read.apply { data.writeTo(this) })
        }
    }

    private fun content(result: CoapResult): ByteArray? =
        (result as? CoapResult.Success)?.response?.takeIf { it.code == ResponseCode.CONTENT }?.payload

    override fun createPacket(channelId: ChannelId, request: Request): CoapResponse? {
        received += request
        if (!request.isConfirmable) return null
        val response = when (request.options.uriPathString) {
            "v1/echo" -> messages.createContentResponse(request, request.payload)
            "endpoints" -> messages.createContentResponse(request, Endpoints.newBuilder().addAllEndpoints(RESOURCES).build().toByteArray())
            "v1/notification", "v1/disabler_service" -> messages.createResponse(request, ResponseCode.CHANGED)
            else -> messages.createResponseWithText(request, ResponseCode.NOT_FOUND, "No such resource")
        }
        return CoapResponse(response, channelId)
    }

    fun close() {
        manager.shutdown()
        mcsp.reset()
    }

    companion object {
        val RESOURCES = listOf("v1/echo", "endpoints", "v1/notification", "v1/location", "v1/disabler_service")
    }
}
