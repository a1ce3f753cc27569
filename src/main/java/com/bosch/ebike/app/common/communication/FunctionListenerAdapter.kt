/*
 * Lets a Kotlin lambda act as a DeviceRegistrationClient registration callback.
 */
package com.bosch.ebike.app.common.communication

import com.bosch.ebike.app.common.communication.token.DeviceRegistrationClient

/**
 * Adapts a function to [DeviceRegistrationClient.RegistrationCallback]
 *
 */
internal class FunctionListenerAdapter(private val callback: (String, Boolean) -> Unit) : DeviceRegistrationClient.RegistrationCallback {

    override fun onResult(value: String?, flag: Boolean) {
        // A null value makes this cast throw before the lambda runs.
        callback(value as String, flag)
    }
}
