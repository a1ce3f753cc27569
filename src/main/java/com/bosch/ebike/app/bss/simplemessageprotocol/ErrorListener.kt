/*
 * Callback interface that receives an exception when an error is reported.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

interface ErrorListener {
  fun onError(exception: Exception)
}
