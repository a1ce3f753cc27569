package com.bosch.ebike.app.nyon.activities

/**
 * @suppress
 */
// status 1 marks a finished activity
internal fun Activity.isFinished() = status == 1
