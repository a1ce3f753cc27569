/*
 * Sealed hierarchy of segmentation exceptions: a wrapped parse exception, a received frame paired
 * with an earlier payload, or a singleton; none passes a message or cause.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

sealed class SegmentationError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    data class ParseError(val error: SegmentationParseException) : SegmentationError()
    data class ReceivedFramePayloadMismatchError(val frame: SegmentationFrame, val previousPayload: ByteArray) : SegmentationError()
    object OtherError : SegmentationError()
}
