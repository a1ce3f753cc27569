/*
 * Serializes a simple message and cuts its bytes into transport messages of up to 18 bytes each.
 * The first and last chunks are flagged, and each chunk is numbered by its index modulo 16, which
 * is the order SimpleMessage checks when reassembling.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

import com.bosch.ebike.app.bss.simpletransportprotocol.SimpleTransportMessage

fun SimpleMessage.splitToTransportMessages(): List<SimpleTransportMessage> {
    // Builds one transport chunk of at most 18 bytes, sequence numbers wrap at 16
    fun createChunk(payload: ByteArray, offset: Int): SimpleTransportMessage {
        val maxChunkSize = 18
        val isFirstPart = offset == 0
        val isLastPart = payload.size - offset <= maxChunkSize
        // e.g. offset 306 is chunk 17, giving sequence number 1.
        val sequenceNumber = (offset / maxChunkSize) % 16
        val chunkSize = minOf(maxChunkSize, payload.size - offset)
        val chunkPayload = payload.copyOfRange(offset, offset + chunkSize)
        return SimpleTransportMessage(isFirstPart, isLastPart, sequenceNumber, chunkPayload)
    }

    val bytes = this.toBytes()

    val chunks = mutableListOf<SimpleTransportMessage>()

    if (bytes.isEmpty()) {
        return chunks
    }

    var offset = 0
    while (offset < bytes.size) {
        chunks.add(createChunk(bytes, offset))
        offset += 18
    }
    return chunks
}
