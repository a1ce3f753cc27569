/*
 * Logs a BLE error as an analytics event with its code, text and implementation name, but only
 * when the user profile is synced; otherwise the error is dropped. JvmName gives Java callers a
 * static BleErrorReporter.reportError.
 */
@file:JvmName("BleErrorReporter")

package com.bosch.ebike.app.common.ble

import android.os.Bundle

import com.bosch.ebike.app.common.AppServices

fun reportError(errorCode: Int, errorString: String, implementation: String) {
    val appServices = AppServices.getInstance()
    val userManager = appServices.userManager
    if (userManager.isUserProfileSynced()) {
        val bundle = Bundle()
        bundle.putInt("ble_error_code", errorCode)
        bundle.putString("ble_error_string", errorString)
        bundle.putString("ble_implementation", implementation)
        appServices.analytics.logEvent("e_ble_error", bundle)
    }
}
