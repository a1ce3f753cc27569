/*
 * Holds the part, serial, hardware, Bluetooth stack and software version strings a BLE device
 * reports, as passed in onConnected's deviceInformation, with value equality.
 */
package com.bosch.ebike.app.common.ble

/**
 * Value type compared on all five fields, including the Bluetooth stack version.
 */
class BoschBleDeviceInformation(
    val partNumber: String,
    val serialNumber: String,
    val hardwareVersion: String,
    val bluetoothStackSoftwareVersion: String,
    val softwareVersion: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a base instance, even
        // with equal fields.
        if (javaClass != other?.javaClass) return false

        other as BoschBleDeviceInformation

        if (partNumber != other.partNumber) return false
        if (serialNumber != other.serialNumber) return false
        if (hardwareVersion != other.hardwareVersion) return false
        if (bluetoothStackSoftwareVersion != other.bluetoothStackSoftwareVersion) return false
        if (softwareVersion != other.softwareVersion) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same five fields in declaration order with the usual 31 multiplier, so equal
        // objects always share a hash code.
        var result = partNumber.hashCode()
        result = 31 * result + serialNumber.hashCode()
        result = 31 * result + hardwareVersion.hashCode()
        result = 31 * result + bluetoothStackSoftwareVersion.hashCode()
        result = 31 * result + softwareVersion.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints every field, the serial number included.
        return "BoschBleDeviceInformation(partNumber=$partNumber, serialNumber=$serialNumber, hardwareVersion=$hardwareVersion, bluetoothStackSoftwareVersion=$bluetoothStackSoftwareVersion, softwareVersion=$softwareVersion)"
    }

}
