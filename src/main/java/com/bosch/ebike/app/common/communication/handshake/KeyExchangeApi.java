/*
 * Declares a Retrofit interface for a two-step key exchange handshake. Each step POSTs a protobuf
 * request message and gets back a protobuf response message, with both sent as raw octet-stream
 * bytes rather than JSON. Each method returns an unexecuted Call, which the caller must execute or
 * enqueue before any request is sent.
 */
package com.bosch.ebike.app.common.communication.handshake;

import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1RequestProtos;
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1ResponseProtos;
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2RequestProtos;
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2ResponseProtos;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Both methods put the applyAuth flag into an ApplyAuth request header, so Retrofit sends it as
 * the text true or false next to the protobuf body.
 */
public interface KeyExchangeApi {

    // The path climbs two levels above the base URL before "handshake"
    @POST("../../handshake/step1")
    @Headers( {"Content-Type: application/octet-stream", "Accept: application/octet-stream"} )
    Call<KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response> requestStep1(@Header("ApplyAuth") boolean applyAuth,
                                                                               @Body KeyExchangeStep1RequestProtos.KeyExchangeStep1Request keyExchangeStep1Request);

    // The path climbs two levels above the base URL before "handshake"
    @POST("../../handshake/step2")
    @Headers( {"Content-Type: application/octet-stream", "Accept: application/octet-stream"} )
    Call<KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response> requestStep2(@Header("ApplyAuth") boolean applyAuth,
                                                                               @Body KeyExchangeStep2RequestProtos.KeyExchangeStep2Request keyExchangeStep2Request);

}
