package com.bosch.ebike.app.common.communication.coap

import org.a.a.a.a.m

/**
 * Outcome of a CoAP exchange: either the received message or a bare failure carrying no detail.
 */
sealed class CoapResult {
    data class Success(val response: m) : CoapResult()

    object Failure : CoapResult()
}
