/*
 * Event reporting how troubleshooting a device connection ended; the private device still counts
 * in equality.
 */
package com.bosch.ebike.app.common.ui.adddevice.events

import com.bosch.ebike.app.common.system.BikeInfo

data class DeviceConnectionTroubleshootingFinishedEvent(private val device: BikeInfo, val result: DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult) {
    enum class TroubleshootingResult {
        SUCCESS,
        FAILURE,
        CANCELLED
    }
}
