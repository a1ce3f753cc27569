/*
 * Reports a response, an error code with message, or a thrown failure.
 */
package com.bosch.ebike.app.bss.keyestablishment

interface ResponseCallback<in ResponseType> {
  fun onSuccess(response: ResponseType)
  fun onError(code: Int, message: String)
  fun onFailure(throwable: Throwable)
}
