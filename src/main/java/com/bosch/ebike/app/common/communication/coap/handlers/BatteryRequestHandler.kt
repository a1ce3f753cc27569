/*
 * Answers a CoAP request with the phone's battery charge level. createResponse reads the capacity
 * property from the Android BatteryManager. A positive value goes into a Battery protobuf sent as
 * a content response. Otherwise the reply is FORBIDDEN. Either way, the reply is paired with the
 * transport the request arrived on.
 */
package com.bosch.ebike.app.common.communication.coap.handlers

import android.content.Context
import android.os.BatteryManager
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapRequest
import com.bosch.ebike.app.common.communication.coap.CoapResponse
import com.bosch.ebike.app.common.communication.coap.CoapRouter
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.BatteryProtos
import com.bosch.ebike.app.common.util.AppLog
import org.eclipse.californium.core.coap.CoAP

/**
 * Handle battery state requests and responding with the current phone battery state.
 */
class BatteryRequestHandler(private val context: Context) : CoapRouter.EndpointHandler {

    companion object {
        private val TAG = BatteryRequestHandler::class.java.simpleName
    }

    override fun createResponse(requestContext: CoapRequest): CoapResponse {
        val factory = CoapMessageFactory.getInstance()
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // A missing battery service falls back to 0, so it takes the same FORBIDDEN path as an
        // unreadable value.
        val soc = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0

        // Any value of zero or below counts as unavailable: soc 0 gives FORBIDDEN, while soc 57
        // gives a content response carrying 57.
        val powerResponses = if (soc <= 0) {
            val response = factory.createResponse(requestContext.message, CoAP.ResponseCode.FORBIDDEN)
            AppLog.debug(TAG, "Battery requested, failed to retrieve")
            response

        } else {
            val batteryState = BatteryProtos.Battery.newBuilder()
                    .setStateOfCharge(soc)
                    .build()
            // The payload is the serialized Battery message bytes.
            val response = factory.createContentResponse(requestContext.message, batteryState.toByteArray())
            AppLog.debug(TAG, "Battery requested, returned " + soc)
            response
        }

        // Carrying the request's transport lets the caller send the reply back the way the request
        // came.
        return CoapResponse(powerResponses, requestContext.transport)
    }
}
