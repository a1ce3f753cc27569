/*
 * Global logging entry point that forwards every call, including redact, to a replaceable
 * delegate, AndroidLogger by default.
 */
package com.bosch.ebike.app.bss.logging

/**
 * This class provides access to a LogSink; all calls are forwarded to the current delegate.
 */
object Logger : LogSink {
  /**
   * Replacing this through setDelegate changes all later logging and redaction at once, including
   * the output of SecurityKey.toString.
   */
  private var delegate: LogSink = AndroidLogger

  /**
   * JvmStatic lets Java callers write Logger.setDelegate instead of going through INSTANCE.
   */
  @JvmStatic
  fun setDelegate(logSink: LogSink) {
    delegate = logSink
  }

  override fun verbose(tag: String, message: String) {
    delegate.verbose(tag, message)
  }

  override fun debug(tag: String, message: String) {
    delegate.debug(tag, message)
  }

  override fun info(tag: String, message: String) {
    delegate.info(tag, message)
  }

  override fun warn(tag: String, message: String) {
    delegate.warn(tag, message)
  }

  override fun warnWithThrowable(tag: String, message: String, throwable: Throwable) {
    delegate.warnWithThrowable(tag, message, throwable)
  }

  override fun errorWithThrowable(tag: String, message: String, throwable: Throwable) {
    delegate.errorWithThrowable(tag, message, throwable)
  }

  override fun redact(string: String): String {
    return delegate.redact(string)
  }
}
