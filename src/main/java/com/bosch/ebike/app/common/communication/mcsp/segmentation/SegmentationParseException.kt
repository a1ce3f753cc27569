/*
 * Raised for malformed frame bytes; interpolating the ByteArray prints its default array string,
 * not its contents.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

open class SegmentationParseException(message: String? = null, cause: Throwable? = null)
    : Exception(message, cause) {

    constructor(frame: ByteArray, message: String)
            : this("Segmentation layer parse error: $message, $frame")

}
