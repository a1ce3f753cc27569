/*
 * Holds one location sample with a millisecond timestamp and coordinates; accuracy, altitude,
 * vertical accuracy, speed and bearing are nullable and are copied as the source gives them.
 */
package com.bosch.ebike.app.bui330.tracking

data class TrackingData(val timestamp: Long,
                        val latitude: Double,
                        val longitude: Double,
                        val accuracy: Float?,
                        val altitude: Double?,
                        val verticalAccuracy: Float?,
                        val speed: Float?,
                        val bearing: Float?)
