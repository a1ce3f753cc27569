/*
 * Answers a CoAP endpoints request with a fixed path list when the selected device is a
 * BUI330Device with default software version, and otherwise hands the request to the wrapped
 * handler. The answer is a protobuf Endpoints message, serialised into a content response that is
 * built from the incoming message and returned on the same transport.
 */
package com.bosch.ebike.app.bui330.coap

import com.bosch.ebike.app.bui330.BUI330Device
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapRequest
import com.bosch.ebike.app.common.communication.coap.CoapResponse
import com.bosch.ebike.app.common.communication.coap.CoapRouter
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos
import com.bosch.ebike.app.common.system.BikeInfo
import com.bosch.ebike.app.common.system.DeviceSelector

/**
 * Wraps another EndpointHandler and replaces its answer only for supported devices; for all other
 * devices the wrapped handler's behaviour is kept unchanged.
 */
class EndpointsRequestReceiver(private val selectedDeviceManager: DeviceSelector,
                               private val decoratedRequestReceiver: CoapRouter.EndpointHandler) : CoapRouter.EndpointHandler { // decorated with bui330 specific handling of CoAP messages
    override fun createResponse(requestContext: CoapRequest): CoapResponse {
        if (isSupportedDevice(selectedDeviceManager.selectedDevice)) {
            val coapMessageFactory = CoapMessageFactory.getInstance()

            val endpoints = EndpointsProtos.Endpoints.newBuilder().addAllEndpoints(supportedPaths).build()
            val responseMessage = coapMessageFactory.createContentResponse(requestContext.message, endpoints.toByteArray())
            return CoapResponse(responseMessage, requestContext.transport)
        } else {
            return decoratedRequestReceiver.createResponse(requestContext)
        }
    }

    /**
     * A device of any other type yields false through the safe cast, and so does a BUI330Device
     * whose hasDefaultSoftwareVersion returns false.
     */
    private fun isSupportedDevice(device: BikeInfo): Boolean = (device as? BUI330Device)?.hasDefaultSoftwareVersion() ?: false

    companion object {

        /**
         * The list order is the order in the response; a path added here is advertised only when
         * the supported-device branch is taken.
         */
        private val supportedPaths = listOf(
                "endpoints",
                "v1/timezone",
                "v1/timestamp",
                "v1/available_firmware",
                "v1/firmware",
                "v1/battery",
                "v1/user")
    }
}
