/*
 * Fills the five LabelProvider slots with fixed key strings. Each getter returns one private
 * constant: the start, registered-fail, timed-out, rejected and registration-failed keys, in that
 * order.
 */
package com.bosch.ebike.app.nyon.deviceadd

import com.bosch.ebike.app.common.base.LabelProvider

class DeviceAddStrings : LabelProvider {

    override val primaryKey: String
        get() = startKey

    override val secondaryValue: String
        get() = registeredFailKey

    override val thirdValue: String
        get() = timedOutKey

    override val fourthValue: String
        get() = rejectedKey

    override val fifthValue: String
        get() = registrationFailedKey

    /**
     * The getters above read these values at call time, so it does not matter that they are
     * declared after the overrides.
     */
    private val startKey = "s_device_add_nyon"
    private val registeredKey = "s_device_add_nyon_registered"
    private val registeredFailKey = "s_device_add_nyon_registered_fail"
    private val timedOutKey = "e_device_add_nyon_failed_sync_timed_out"
    private val rejectedKey = "e_device_add_nyon_failed_rejected"
    private val registrationFailedKey = "e_device_add_nyon_failed_registration"
}
