/*
 * Wraps one ConnectionStatus value for the eBike link, a sealed set of states running from
 * disconnected through searching and establishing to connected, plus a state for a connection
 * without bonding. Each state except Disconnected carries the BLE address it concerns. Only the
 * connected state carries the device information, metadata and both channels, so code must match
 * on the state before it can use them.
 */
package com.bosch.ebike.app.common.ble.status

import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.ble.McspMetaData
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel

/**
 * Holds information about if there is a current connection to the eBike
 */
data class ConnectionStatusHolder(
        val connectionStatus: ConnectionStatus
) {

    /**
     * Describes connection status to the eBike
     */
    sealed class ConnectionStatus {

        /**
         * Being an object, every Disconnected value is the same instance and compares equal.
         */
        object Disconnected : ConnectionStatus()

        /**
         * This toString gives the same text a data class would generate by default.
         */
        data class SearchingForDevice(val bleAddress: String) : ConnectionStatus() {
            override fun toString(): String {
                return "SearchingForDevice(bleAddress=$bleAddress)"
            }
        }

        /**
         * The printed label, EstablishingConnectionToDevice, differs from the class name, so a log
         * search by class name will not find it.
         */
        data class EstablishingConnection(val bleAddress: String) : ConnectionStatus() {
            override fun toString(): String {
                return "EstablishingConnectionToDevice(bleAddress=$bleAddress)"
            }
        }

        data class ConnectedToDevice(
                val bleAddress: String,
                val deviceInformation: BoschBleDeviceInformation,
                val mcspMetaData: McspMetaData,
                val mcspCommunicationChannel: McspCommunicationChannel,
                val bssCommunicationChannel: BssCommunicationChannel
        ) : ConnectionStatus() {

            override fun toString(): String {
                return "ConnectedToDevice(" +
                    "bleAddress=$bleAddress, " +
                    "deviceInformation=$deviceInformation, " +
                    "mcspMetaData=$mcspMetaData, " +
                    "mcspCommunicationChannel=$mcspCommunicationChannel, " +
                    "bssCommunicationChannel=$bssCommunicationChannel" +
                    ")"
            }
        }

        /**
         * Prints as NoBondingToDevice, not under its class name.
         */
        data class NoBondingConnection(val bleAddress: String) : ConnectionStatus() {
            override fun toString(): String {
                return "NoBondingToDevice(bleAddress=$bleAddress)"
            }
        }
    }

}
