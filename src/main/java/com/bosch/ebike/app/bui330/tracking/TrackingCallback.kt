/*
 * Receives stop notices and location data of type T from a TrackingController; since T is
 * contravariant, a callback for a supertype also fits.
 */
package com.bosch.ebike.app.bui330.tracking

interface TrackingCallback<in T> {

    fun onStopped(source: TrackingController)

    fun onLocation(source: TrackingController, data: T): Unit

}
