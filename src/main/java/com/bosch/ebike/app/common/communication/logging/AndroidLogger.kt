/*
 * Connects the library's LogSink interface to the app's AppLog. Each level and the redaction call
 * are forwarded unchanged.
 */
package com.bosch.ebike.app.common.communication.logging

import com.bosch.ebike.app.bss.logging.LogSink
import com.bosch.ebike.app.common.util.AppLog

object AndroidLogger : LogSink {

    override fun verbose(tag: String, message: String) = AppLog.verbose(tag, message)

    override fun debug(tag: String, message: String) = AppLog.debug(tag, message)

    override fun info(tag: String, message: String) = AppLog.info(tag, message)

    override fun warn(tag: String, message: String) = AppLog.warn(tag, message)

    override fun warnWithThrowable(tag: String, message: String, throwable: Throwable) = AppLog.warn(tag, message, throwable)

    override fun errorWithThrowable(tag: String, message: String, throwable: Throwable) = AppLog.error(tag, message, throwable)

    /**
     * Redaction is delegated so that library log output is masked the same way as app logs.
     */
    override fun redact(string: String): String = AppLog.redact(string)
}
