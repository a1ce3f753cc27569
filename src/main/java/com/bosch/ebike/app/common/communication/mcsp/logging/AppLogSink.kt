package com.bosch.ebike.app.common.communication.mcsp.logging

import com.bosch.ebike.app.common.util.AppLog

/**
 * Writes the MCSP layers' log output to AppLog.
 */
class AppLogSink : LogSink {
    /**
     * Forwards one to one to AppLog, keeping the tag unchanged.
     */
    override fun debug(tag: String, message: String) = AppLog.debug(tag, message)
    override fun error(tag: String, message: String) = AppLog.error(tag, message)
}
