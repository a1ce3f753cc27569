/*
 * Implements the key-establishment API over Retrofit. Each step request goes through the matching
 * endpoint call. The call is enqueued asynchronously. An adapter translates the Retrofit outcome
 * into the library's ResponseCallback.
 */
package com.bosch.ebike.app.common.communication.handshake

import com.bosch.ebike.app.bss.keyestablishment.ResponseCallback
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1RequestProtos.KeyExchangeStep1Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2RequestProtos.KeyExchangeStep2Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KeyExchangeClient(private val endpoint: KeyExchangeApi) :
        com.bosch.ebike.app.bss.keyestablishment.KeyExchangeApi {

    override fun sendStep1(request: KeyExchangeStep1Request, callback: ResponseCallback<KeyExchangeStep1Response>) {
        val call = endpoint.requestStep1(true, request)

        call.enqueue(ResponseCallbackAdapter(callback))
    }

    override fun sendStep2(request: KeyExchangeStep2Request, callback: ResponseCallback<KeyExchangeStep2Response>) {
        val call = endpoint.requestStep2(true, request)

        call.enqueue(ResponseCallbackAdapter(callback))
    }

    /**
     * Adapts a Retrofit Callback to ResponseCallback. A non-null body means success. A response
     * without a body is reported through onError. A network or conversion exception is reported
     * through onFailure.
     */
    private class ResponseCallbackAdapter<T>(private val callback: ResponseCallback<T>) : Callback<T> {

        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // The check is on the body, not on isSuccessful. An error status such as 404 has a
            // null body and so reaches onError with its code and message.
            if (body != null) {
                callback.onSuccess(body)
            } else {
                callback.onError(response.code(), response.message())
            }
        }

        /**
         * Reached when no HTTP response was obtained, so only the throwable is forwarded.
         */
        override fun onFailure(call: Call<T>, t: Throwable) {
            callback.onFailure(t)
        }
    }
}
