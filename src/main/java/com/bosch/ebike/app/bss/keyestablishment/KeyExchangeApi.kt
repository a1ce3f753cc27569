/*
 * Contract for sending the two key exchange request steps as protobuf messages, with results
 * reported through a ResponseCallback typed to the matching step's response instead of a return
 * value.
 */
package com.bosch.ebike.app.bss.keyestablishment

import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1RequestProtos.KeyExchangeStep1Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2RequestProtos.KeyExchangeStep2Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response

interface KeyExchangeApi {
  fun sendStep1(request: KeyExchangeStep1Request, callback: ResponseCallback<KeyExchangeStep1Response>)
  fun sendStep2(request: KeyExchangeStep2Request, callback: ResponseCallback<KeyExchangeStep2Response>)
}
