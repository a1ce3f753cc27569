package com.bosch.ebike.app.common.communication.mcsp.segmentation

/**
 * Contains data and a nullable sequence number.
 */
class SegmentChunk(val data: ByteArray, val sequence: Byte?)
