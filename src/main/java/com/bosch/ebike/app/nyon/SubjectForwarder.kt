package com.bosch.ebike.app.nyon

import com.bosch.ebike.nyon.api.contracts.SessionController
import com.google.gson.i
import com.google.gson.n

/**
 * Delegates every SessionController member to subject. Because subject is a var, reassigning it
 * redirects all later calls and the isActive read, while callers keep holding this same forwarder.
 */
class SubjectForwarder(var subject: SessionController) : SessionController {
    override val isActive: Boolean
        get() = subject.isActive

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

    /**
     * Null payloads and requests are passed through unchanged, so null handling is whatever the
     * current subject does.
     */
    override fun sendPayload(payload: n?) {
        subject.sendPayload(payload)
    }

    override fun sendRequest(request: i?) {
        subject.sendRequest(request)
    }

    override fun saveSettings(payloadId: String?, settings: n?): Boolean {
        return subject.saveSettings(payloadId, settings)
    }

    override fun onCreate(savedState: n?) {
        subject.onCreate(savedState)
    }

    override fun onStatusChanged(status: Int) {
        subject.onStatusChanged(status)
    }

    override fun onSuccess(payload: n?) {
        subject.onSuccess(payload)
    }

    override fun onFailure(payload: n?) {
        subject.onFailure(payload)
    }

    override fun onUpdate(payload: n?) {
        subject.onUpdate(payload)
    }

    override fun onStatusMessage(status: Int, message: String?) {
        subject.onStatusMessage(status, message)
    }
}
