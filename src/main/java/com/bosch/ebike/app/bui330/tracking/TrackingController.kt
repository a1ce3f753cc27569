/*
 * Contract for a tracking source that can be started, stopped and identified by a tag string.
 */
package com.bosch.ebike.app.bui330.tracking

interface TrackingController {

    val tag: String

    fun start()

    fun stop()

}
