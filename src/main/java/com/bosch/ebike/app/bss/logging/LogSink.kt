/*
 * Logging contract: four levels, warning and error with a throwable, and redact, which decides how
 * sensitive strings appear.
 */
package com.bosch.ebike.app.bss.logging

interface LogSink {
  fun verbose(tag: String, message: String)
  fun debug(tag: String, message: String)
  fun info(tag: String, message: String)
  fun warn(tag: String, message: String)
  fun warnWithThrowable(tag: String, message: String, throwable: Throwable)
  fun errorWithThrowable(tag: String, message: String, throwable: Throwable)

  fun redact(string: String): String
}
