/*
 * Default log sink that forwards each level to android.util.Log with the given tag, and redacts by
 * replacing any string with a fixed placeholder, so redacted values never reach logcat.
 */
package com.bosch.ebike.app.bss.logging

import android.util.Log

object AndroidLogger : LogSink {
  override fun verbose(tag: String, message: String) {
    Log.v(tag, message)
  }

  override fun debug(tag: String, message: String) {
    Log.d(tag, message)
  }

  override fun info(tag: String, message: String) {
    Log.i(tag, message)
  }

  override fun warn(tag: String, message: String) {
    Log.w(tag, message)
  }

  override fun warnWithThrowable(tag: String, message: String, throwable: Throwable) {
    Log.w(tag, message, throwable)
  }

  override fun errorWithThrowable(tag: String, message: String, throwable: Throwable) {
    Log.e(tag, message, throwable)
  }

  override fun redact(string: String): String {
    return "<<redacted>>"
  }
}
