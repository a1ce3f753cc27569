package com.bosch.ebike.app.common.communication.mcsp.logging

/**
 * Log output of the MCSP protocol layers.
 */
interface LogSink {
    /**
     * Implementations decide where the output goes; AppLogSink sends it to AppLog.
     */
    fun debug(tag: String, message: String)
    fun error(tag: String, message: String)
}
