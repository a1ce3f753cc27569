/*
 * Outcome of a CoAP exchange: a Success holding the Californium Response, or a Failure with no
 * data.
 */
package com.bosch.ebike.app.common.communication.coap

import org.eclipse.californium.core.coap.Response

sealed class CoapResult {
    data class Success(val response: Response) : CoapResult()

    object Failure : CoapResult()
}
