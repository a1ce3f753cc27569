/*
 * @Keep preserves the constant names, which Gson matches when mapping enums.
 */
package com.bosch.ebike.app.nyon.activities

import android.support.annotation.Keep

/**
 * @suppress
 */
enum class ActivityType {

    @Keep BIKE_RIDE,

    @Keep DAY,

    @Keep NORMAL_TRIP

}
