/*
 * Event pairing the battery whose removal failed with its error code.
 */
package com.bosch.ebike.app.common.system.event

import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.system.Battery

data class BatteryDeletionFailedEvent(val battery: Battery, val errorCode: ErrorCode)
