/*
 * Handles an incoming system description pushed over CoAP. createResponse parses the protobuf
 * payload and converts it into a system set. When a drive unit is present, it stores that unit's
 * lock service status and marks the device session ready. It then registers the system set with
 * the backend asynchronously. The CoAP reply is CHANGED for a usable description and FORBIDDEN for
 * an unparsable or incomplete one. The backend result never affects the CoAP reply; it only leads
 * to an event-bus post on success or a log entry.
 */
package com.bosch.ebike.app.common.communication.coap.handlers

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapRequest
import com.bosch.ebike.app.common.communication.coap.CoapResponse
import com.bosch.ebike.app.common.communication.coap.CoapRouter
import com.bosch.ebike.app.common.communication.coap.protobuf.ComponentCategoryProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.SystemDescriptionProtos
import com.bosch.ebike.app.common.persistence.Persister
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.rest.RestClient
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.app.common.rest.mapper.toSystemSet
import com.bosch.ebike.app.common.system.DeviceSelector
import com.bosch.ebike.app.common.system.LockServiceStatus
import com.bosch.ebike.app.common.system.event.SingletonInstance
import com.bosch.ebike.app.common.util.AppLog
import com.google.protobuf.InvalidProtocolBufferException
import org.eclipse.californium.core.coap.CoAP
import org.eclipse.californium.core.coap.Response as CoapMessage
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * SystemDescription request handler that parses the SystemDescription and stores the lock
 * service status of the received drive unit.
 */
class SystemDescriptionHandler(private val persister: Persister,
                               private val selectedDeviceManager: DeviceSelector, private val eventBus: EventBus,
                               private val restManager: RestClient) : CoapRouter.EndpointHandler {

    companion object {
        private val TAG = SystemDescriptionHandler::class.java.simpleName
    }

    /**
     * Every path yields exactly one CoapMessage, so the request always gets a reply, even on a
     * parse error.
     */
    override fun createResponse(requestContext: CoapRequest): CoapResponse {
        AppLog.debug(TAG, "System description received! create event. The payload containts system description")
        var powerResponses: CoapMessage
        try {
            // A malformed payload throws InvalidProtocolBufferException, which the catch below
            // turns into FORBIDDEN.
            val systemDescription = SystemDescriptionProtos.SystemDescription.parseFrom(requestContext.message.payload)

            // A null result is treated as an incomplete description; nothing is stored or posted,
            // and the sender gets FORBIDDEN.
            val systemSetWithBui3xxUpdateDTO = systemDescription.toSystemSet()
            AppLog.debug(TAG, "createResponse LockServiceStatus:" + resolveLockServiceStatus(systemDescription))
            if (systemSetWithBui3xxUpdateDTO != null) {
                val driveUnit = systemSetWithBui3xxUpdateDTO.driveUnit
                if (driveUnit != null) {
                    val lockServiceStatus = resolveLockServiceStatus(systemDescription)
                    // The status is persisted under the drive unit's serial number before the
                    // session is flagged ready and the status is broadcast.
                    persister.setLockServiceStatus(driveUnit.serialNumber, lockServiceStatus)
                    selectedDeviceManager.setSessionReady(true)
                    selectedDeviceManager.postMessage(lockServiceStatus)
                } else {
                    // Without a drive unit the session is marked not ready and a null status is
                    // posted, yet the system set is still sent to the backend below.
                    selectedDeviceManager.setSessionReady(false)
                    selectedDeviceManager.postMessage(null)
                }
                // The enqueued call runs asynchronously, so the CHANGED reply is built without
                // waiting for the backend.
                postBui3xxSystemSet(systemSetWithBui3xxUpdateDTO)
                powerResponses = changedResponse(requestContext)
            } else {
                AppLog.debug(TAG, "Incomplete system_description received from BUI. Wait for next system_description.")
                powerResponses = forbiddenResponse(requestContext)
            }
        } catch (e: InvalidProtocolBufferException) {
            AppLog.error(TAG, "Failed to parse system description", e)
            powerResponses = forbiddenResponse(requestContext)
        }

        return CoapResponse(powerResponses, requestContext.transport)
    }

    /**
     * Returns the status of the first BDU component in list order. It returns UNRECOGNIZED when
     * the list is empty or holds no BDU entry.
     */
    private fun resolveLockServiceStatus(systemDescription: SystemDescriptionProtos.SystemDescription): LockServiceStatus {
        val componentDescriptionList = systemDescription.componentDescriptionList
        for (description in componentDescriptionList) {
            AppLog.debug("SystemDescriptionRequestReceiver", "getLockServiceStatus: " + description.componentCategory + ": " + description.disablerServiceStatus)
            if (description.componentCategory === ComponentCategoryProtos.ComponentCategory.BDU) {
                // The raw numeric field is mapped with fromCode rather than using the parsed enum
                // value.
                return LockServiceStatus.fromCode(description.disablerServiceStatusValue)
            }
        }
        return LockServiceStatus.UNRECOGNIZED
    }

    /**
     * Sends the system set to the backend. Only a successful HTTP response posts
     * SingletonInstance.INSTANCE on the event bus. HTTP errors and transport failures are only
     * logged and never retried.
     */
    private fun postBui3xxSystemSet(systemSet: SystemSetWithBui3xxUpdateDTO) {
        AppLog.debug(TAG, "postBui3xxSystemSetToBackend: " + systemSet)
        val call = restManager.appService.postSystemBui3xx(true, systemSet)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    AppLog.debug(TAG, "Bui3xx system set successfully registered")
                    eventBus.post(SingletonInstance.INSTANCE)

                } else {
                    // The error code is derived from both the HTTP status and the error body for
                    // the warning log.
                    val errorCode = ErrorCode.fromResponse(response.code(), response.errorBody())
                    AppLog.warn(TAG, "Failed to register Bui3xx system set on backend: " + response.message() + ": " + errorCode)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                AppLog.warn(TAG, "Failed to register Bui3xx system set", t)
            }
        })
    }

    /**
     * CHANGED acknowledges a description that was accepted and processed.
     */
    private fun changedResponse(requestContext: CoapRequest): CoapMessage {
        return CoapMessageFactory.getInstance().createResponse(requestContext.message, CoAP.ResponseCode.CHANGED)
    }

    /**
     * FORBIDDEN is used for both parse failures and incomplete descriptions.
     */
    private fun forbiddenResponse(requestContext: CoapRequest): CoapMessage {
        return CoapMessageFactory.getInstance().createResponse(requestContext.message, CoAP.ResponseCode.FORBIDDEN)
    }
}
