/*
 * Chooses which BleCommunicationManager implementation to build and maps an existing instance back
 * to its type.
 */
package com.bosch.ebike.app.common.ble

import android.content.Context
import com.bosch.ebike.app.common.ble.connection.StandardBleCommunication
import com.bosch.ebike.app.common.ble.connection2.NordicBleConnection

object BleManagerFactory {

    enum class BleManagerType {
        STANDARD_ANDROID,
        NORDIC_SEMICONDUCTOR
    }

    /**
     * Read on each createManager call, so a change affects only managers created afterwards; it
     * defaults to the Nordic implementation.
     */
    var managerType: BleManagerType = BleManagerType.NORDIC_SEMICONDUCTOR
        private set

    /**
     * Event telling connected managers that the implementation to use has changed.
     */
    class Holder

    fun typeOf(bleCommunicationManager: BleCommunicationManager): BleManagerFactory.BleManagerType {
        // Any implementation besides the two listed throws IllegalArgumentException.
        return when (bleCommunicationManager) {
            is StandardBleCommunication -> BleManagerType.STANDARD_ANDROID
            is NordicBleConnection -> BleManagerType.NORDIC_SEMICONDUCTOR
            else -> throw IllegalArgumentException("Unknown manager: $bleCommunicationManager")
        }
    }

    fun createManager(context: Context, callbacks: BleCommunicationManager.BleCommunicationCallbacks): BleCommunicationManager {
        // Each call builds a new instance with the given context and callbacks; nothing is cached.
        val manager: BleCommunicationManager = when (managerType) {
            BleManagerType.STANDARD_ANDROID -> StandardBleCommunication(context, callbacks)
            BleManagerType.NORDIC_SEMICONDUCTOR -> NordicBleConnection(context, callbacks)
        }
        return manager
    }

}
