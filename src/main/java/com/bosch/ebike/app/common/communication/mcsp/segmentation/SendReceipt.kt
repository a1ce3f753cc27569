/*
 * Per-send counters filled by populateReceipt: window occupancy, data and ack frame counts,
 * attempts, timestamp, and the chunk to send.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

class SendReceipt(
    val pendingBytes: Int = 0,
    var inFlight: Int = 0,
    var dataFrames: Int = 0,
    var ackFrames: Int = 0,
    var timestamp: Long = 0,
    var attempts: Int = 0
)
{
    var payload: SegmentChunk? = null
}
