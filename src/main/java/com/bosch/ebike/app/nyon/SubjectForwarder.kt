/*
 * Passes every SessionController call straight through to a subject that can be replaced.
 */
package com.bosch.ebike.app.nyon

import com.bosch.ebike.nyon.api.contracts.SessionController
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * subject is a var, so holders of this forwarder keep one reference while the controller behind it
 * is swapped. Each call goes to whichever subject is set at that moment, and the return values of
 * isActive and saveSettings come back from it unchanged.
 */
class SubjectForwarder(var subject: SessionController) : SessionController {
    override fun isActive(): Boolean = subject.isActive()

    override fun connect() {
        subject.connect()
    }

    override fun disconnect() {
        subject.disconnect()
    }

    override fun login() {
        subject.login()
    }

    override fun logout() {
        subject.logout()
    }

    override fun sendPayload(payload: JsonObject?) {
        subject.sendPayload(payload)
    }

    override fun sendRequest(request: JsonArray?) {
        subject.sendRequest(request)
    }

    override fun saveSettings(payloadId: String?, settings: JsonObject?): Boolean {
        return subject.saveSettings(payloadId, settings)
    }

    override fun onCreate(savedState: JsonObject?) {
        subject.onCreate(savedState)
    }

    override fun onStatusChanged(status: Int) {
        subject.onStatusChanged(status)
    }

    override fun onSuccess(payload: JsonObject?) {
        subject.onSuccess(payload)
    }

    override fun onFailure(payload: JsonObject?) {
        subject.onFailure(payload)
    }

    override fun onUpdate(payload: JsonObject?) {
        subject.onUpdate(payload)
    }

    override fun onStatusMessage(status: Int, message: String?) {
        subject.onStatusMessage(status, message)
    }
}
