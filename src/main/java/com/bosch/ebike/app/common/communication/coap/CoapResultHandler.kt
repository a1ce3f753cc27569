/*
 * Callback contract that receives a CoapResult through its single execute method.
 */
package com.bosch.ebike.app.common.communication.coap

interface CoapResultHandler {

    fun execute(coapResult: CoapResult)

}
