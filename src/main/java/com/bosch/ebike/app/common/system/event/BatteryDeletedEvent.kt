/*
 * Event naming the one battery that was removed; equality compares that battery.
 */
package com.bosch.ebike.app.common.system.event

import com.bosch.ebike.app.common.system.Battery

data class BatteryDeletedEvent(val battery: Battery)
