/*
 * Immutable holder for a serial number and a part number, created only through create, whose
 * toString prints both.
 */
package com.bosch.ebike.app.common.system;

public final class SerialPartNumber {
    public final String partNumber;
    public final String serialNumber;

    /**
     * Takes the serial number first and the part number second, the reverse of the field order.
     */
    public static SerialPartNumber create(String serialNumber, String partNumber) {
        return new SerialPartNumber(serialNumber, partNumber);
    }

    private SerialPartNumber(String serialNumber, String partNumber) {
        this.serialNumber = serialNumber;
        this.partNumber = partNumber;
    }

    @Override
    public String toString() {
        return "SerialPartNumber{serialNumber='" + this.serialNumber + '\'' + ", partNumber='" + this.partNumber + '\'' + '}';
    }
}
