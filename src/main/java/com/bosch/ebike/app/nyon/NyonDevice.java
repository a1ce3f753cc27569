package com.bosch.ebike.app.nyon;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.BuiDeviceInfo;
import com.bosch.ebike.app.common.rest.dto.Bui27xDevice;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeInfoFilter;

import java.util.Objects;

/**
 * Represents Nyon system information. To contain information fetched from various
 * sources.
 */
public class NyonDevice implements BikeInfo, BikeInfoFilter {

    /**
     * nyon app version.
     */
    private final String applicationVersion;

    /**
     * nyon map version.
     */
    private final String mapVersion;

    /**
     * nyon gss version.
     */
    private final String gssVersion;

    /**
     * nyon kss version.
     */
    private final String kssVersion;

    /**
     * part number of the device.
     */
    private final String typePartNumber;

    /**
     * serial number of the device.
     */
    private final String serialNumber;

    /**
     * encoded serial number of the device.
     */
    private final String encodedSerialNumber;

    /**
     * software version of the device.
     */
    private final String softwareVersion;

    /**
     * Whether nyon device is paired.
     */
    private final boolean paired;

    /**
     * Nyon Bluetooth address.
     */
    private final String bluetoothAddress;

    /**
     * Nyon device line name.
     */
    private final String deviceLineName;

    /**
     * Nyon device name.
     */
    private final String deviceName;

    /**
     * Battery capacity.
     */
    private final String capacity;

    /**
     * Date of when activities were uploaded last.
     */
    private final String activitiesUploadedUntil;

    /**
     * Date of when nyon was synced last.
     */
    private final String lastSynced;

    /**
     * Drive Unit serial number.
     */
    private final String driveUnitSerialNumber;

    /**
     * Drive Unit part number.
     */
    private final String driveUnitPartNumber;
    /**
     * Software version from the system set.
     */
    private String swVersionFromSystemSet = null;
    /**
     * token for wifi
     */
    private String wifiToken = null;

    /**
     * Create a Nyon device that wraps the device information as received by the Nyon API.
     *
     * @param deviceInfo Device information received from Nyon API {@link BuiDeviceInfo}.
     */
    private NyonDevice(BuiDeviceInfo deviceInfo) {
        this.applicationVersion = deviceInfo.getApplicationVersion();
        this.mapVersion = deviceInfo.getMapVersion();
        this.gssVersion = deviceInfo.getGssVersion();
        this.kssVersion = deviceInfo.getKssVersion();
        this.typePartNumber = deviceInfo.getTypePartNumber();
        // The decoded form goes to serialNumber, which is what isAccepted compares. The raw API
        // value is kept beside it as encodedSerialNumber.
        this.serialNumber = decodeSerialNumber(deviceInfo.getSerialNumber());
        this.encodedSerialNumber = deviceInfo.getSerialNumber();
        // The API response has no separate software version, so the kss version fills both fields.
        this.softwareVersion = deviceInfo.getKssVersion();
        this.bluetoothAddress = deviceInfo.getBtMacAddress();
        this.deviceLineName = null;
        this.deviceName = deviceInfo.getBuiName();
        this.capacity = null;
        this.activitiesUploadedUntil = null;
        this.lastSynced = null;
        this.driveUnitSerialNumber = null;
        this.driveUnitPartNumber = null;
        // Only the Builder can set paired. All other constructors leave it false.
        this.paired = false;
    }

    /**
     * Creates a Nyon device wrapper.
     *
     * @param builder Builder object which contains Nyon device details.
     */
    private NyonDevice(Builder builder) {
        this.applicationVersion = builder.softwareVersion;
        this.mapVersion = builder.mapVersion;
        this.gssVersion = builder.gssVersion;
        this.kssVersion = builder.kssVersion;
        this.typePartNumber = builder.typePartNumber;
        this.serialNumber = builder.serialNumber;
        this.encodedSerialNumber = builder.encodedSerialNumber;
        this.softwareVersion = builder.softwareVersion;
        this.bluetoothAddress = builder.bluetoothAddress;
        this.deviceLineName = builder.deviceLineName;
        this.deviceName = builder.deviceName;
        this.capacity = builder.capacity;
        this.activitiesUploadedUntil = builder.activitiesUploadedUntil;
        this.lastSynced = builder.lastSynced;
        this.driveUnitSerialNumber = builder.driveUnitSerialNumber;
        this.driveUnitPartNumber = builder.driveUnitPartNumber;
        this.paired = builder.paired;
        this.swVersionFromSystemSet = builder.swVersionFromSystemSet;
        this.wifiToken = builder.wifiToken;
    }

    /**
     * Creates a Nyon device from cursor.
     *
     * @param cursor a SQLite cursor positioned at the row to read from.
     */
    private NyonDevice(Cursor cursor) {
        // The version fields have no column, so they are always null after a database round trip.
        this.applicationVersion = null;
        this.mapVersion = null;
        this.gssVersion = null;
        this.kssVersion = null;
        this.typePartNumber = SqliteTableUtil.getString(cursor, "type_part_number");
        this.serialNumber = SqliteTableUtil.getString(cursor, "serial_number");
        this.encodedSerialNumber = SqliteTableUtil.getString(cursor, "encoded_serial_number");
        this.softwareVersion = SqliteTableUtil.getString(cursor, "software_version");
        this.bluetoothAddress = SqliteTableUtil.getString(cursor, "bluetooth_address");
        this.deviceLineName = null;
        this.deviceName = SqliteTableUtil.getString(cursor, "device_name");
        this.capacity = SqliteTableUtil.getString(cursor, "capacity");
        this.activitiesUploadedUntil = SqliteTableUtil.getString(cursor, "activities_uploaded_until");
        this.lastSynced = SqliteTableUtil.getString(cursor, "last_synced");
        this.driveUnitSerialNumber = SqliteTableUtil.getString(cursor, "drive_unit_serial_number");
        this.driveUnitPartNumber = SqliteTableUtil.getString(cursor, "drive_unit_part_number");
        // paired has no column, so a device read from the database is never paired.
        this.paired = false;
        this.swVersionFromSystemSet = SqliteTableUtil.getString(cursor, "sw_version_from_system_set");
        this.wifiToken = SqliteTableUtil.getString(cursor, "wifi_token");
    }

    /**
     * Create {@link NyonDevice} by reading values from a given database cursor, which has been
     * positioned to the correct record already.
     *
     * @param cursor database cursor, which has been already correctly positioned.
     * @return correctly initialized {@link NyonDevice}.
     */
    public static NyonDevice fromCursor(Cursor cursor) {
        return new NyonDevice(cursor);
    }

    /**
     * Creates Nyon device from received Nyon device information.
     *
     * @param deviceInfo Device information received from Nyon API.
     * @return Nyon device.
     */
    public static NyonDevice fromApiResponse(BuiDeviceInfo deviceInfo) {
        return new NyonDevice(deviceInfo);
    }

    /**
     * Creates a NyonDevice as it returned from the remote.
     *
     * @param deviceInfo the NyonDevice as it is represented in the remote
     * @return Nyon device.
     */
    public static NyonDevice fromRemoteDevice(Bui27xDevice deviceInfo, String bluetoothAddress, String swVerFromSystemSet) {
        return new NyonDevice(deviceInfo, bluetoothAddress, swVerFromSystemSet);
    }

    /**
     * Creates a NyonDevice as it returned from the remote.
     *
     * @param deviceInfo the NyonDevice as it is represented in the remote
     */
    private NyonDevice(Bui27xDevice deviceInfo, String bluetoothAddress, String swVersionFromSystemSet) {
        this.applicationVersion = deviceInfo.getSoftwareVersion();
        this.mapVersion = deviceInfo.getMapVersion();
        this.gssVersion = null;
        this.kssVersion = null;
        this.typePartNumber = deviceInfo.getTypePartNumber();
        this.serialNumber = deviceInfo.getSerialNumber();
        this.encodedSerialNumber = deviceInfo.getEncodedSerialNumber();
        this.softwareVersion = deviceInfo.getSoftwareVersion();
        this.bluetoothAddress = bluetoothAddress;
        this.swVersionFromSystemSet = swVersionFromSystemSet;
        this.deviceLineName = deviceInfo.getDeviceLineName();
        this.deviceName = deviceInfo.getDeviceName();
        this.capacity = deviceInfo.getCapacity();
        this.activitiesUploadedUntil = deviceInfo.getActivitiesUploadedUntil();
        this.lastSynced = deviceInfo.getLastSynced();
        this.driveUnitSerialNumber = null;
        this.driveUnitPartNumber = null;
        this.paired = false;
    }

    /**
     * Returns a {@link android.content.ContentValues} object populated
     * with the contents of this device.
     *
     * @return a {@link android.content.ContentValues} object filled
     * with the values of all stored attributes.
     */
    public ContentValues toContentValues() {
        // Each column is filled through the BikeInfo getter that returns that field. For example,
        // getStatus() returns typePartNumber. Keep this mapping in step with the getters and with
        // the column names read in the Cursor constructor.
        ContentValues values = new ContentValues();
        values.put("type_part_number", getStatus());
        values.put("serial_number", getDescription());
        values.put("encoded_serial_number", getEncodedSerialNumber());
        values.put("software_version", getImageUrl());
        values.put("bluetooth_address", getId());
        values.put("device_name", getColor());
        values.put("capacity", getLabel());
        values.put("activities_uploaded_until", getCategory());
        values.put("last_synced", getType());
        values.put("drive_unit_serial_number", getOwner());
        values.put("drive_unit_part_number", getSummary());
        values.put("sw_version_from_system_set", getSwVersionFromSystemSet());
        values.put("wifi_token", getWifiToken());
        return values;
    }

    /**
     * Returns String representation of device details.
     *
     * @return String representing device details.
     */
    @Override
    public String toString() {
        return "Nyon{" +
                "applicationVersion='" + applicationVersion + '\'' +
                ", mapVersion='" + mapVersion + '\'' +
                ", gssVersion='" + gssVersion + '\'' +
                ", kssVersion='" + kssVersion + '\'' +
                ", typePartNumber='" + typePartNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", encodedSerialNumber='" + encodedSerialNumber + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", deviceLineName='" + deviceLineName + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", capacity='" + capacity + '\'' +
                ", activitiesUploadedUntil='" + activitiesUploadedUntil + '\'' +
                ", lastSynced='" + lastSynced + '\'' +
                ", paired=" + paired + '\'' +
                ", driveUnitSerialNumber=" + driveUnitSerialNumber + '\'' +
                ", driveUnitPartNumber=" + driveUnitPartNumber + '\'' +
                ", swVersionFromSystemSet='" + swVersionFromSystemSet + '\'' +
                '}';
    }

    /**
     * Nyon devices' serial numbers needs to be decoded.
     *
     * @param nyonSerialNumber Encoded serial number of Nyon device.
     * @return Decoded serial number.
     */
    public static String decodeSerialNumber(String nyonSerialNumber) {
        StringBuilder decodeNyonSerialNumber = new StringBuilder();
        // Keeps the characters at odd indices 1, 3, 5 and so on. For example, "0102030A" gives
        // "123A". A null input throws, and an empty input gives "".
        for (int i = 1; i < nyonSerialNumber.length(); i += 2) {
            decodeNyonSerialNumber.append(nyonSerialNumber.charAt(i));
        }
        // Strips leading zeros but leaves one character if all are zeros. For example, odd
        // characters "0042" become "42", and "000" becomes "0".
        return decodeNyonSerialNumber.toString().replaceFirst("^0+(?!$)", "");
    }

    @Override
    public String getId() {
        return bluetoothAddress;
    }

    @Override
    public String getTitle() {
        return deviceName;
    }

    @Override
    public String getDescription() {
        return serialNumber;
    }

    @Override
    public String getImageUrl() {
        return softwareVersion;
    }

    @Override
    public String getColor() {
        return deviceName;
    }

    @Override
    public String getStatus() {
        return typePartNumber;
    }

    @Override
    public String getLabel() {
        return capacity;
    }

    @Override
    public String getCategory() {
        return activitiesUploadedUntil;
    }

    @Override
    public String getType() {
        return lastSynced;
    }

    @Override
    public String getOwner() {
        return driveUnitSerialNumber;
    }

    @Override
    public String getSummary() {
        return driveUnitPartNumber;
    }

    @Override
    public String getSoftwareVersion() {
        // Returns deviceLineName, not the softwareVersion field. Callers that use the BikeInfo
        // view get the line name here.
        return deviceLineName;
    }

    public String getEncodedSerialNumber() {
        return encodedSerialNumber;
    }

    public boolean isPaired() {
        return paired;
    }

    public String getSwVersionFromSystemSet() {
        return swVersionFromSystemSet;
    }

    public String getWifiToken() {
        return wifiToken;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Subclasses pass this check because it uses isAssignableFrom.
        if (otherObject == null) {
            return false;
        } else if (!NyonDevice.class.isAssignableFrom(otherObject.getClass())) {
            return false;
        }
        NyonDevice other = (NyonDevice) otherObject;
        // Identity rests on the Bluetooth address alone. A device is not even equal to itself once
        // its address is null.
        if (this.bluetoothAddress == null || other.bluetoothAddress == null) {
            // devices without a Bluetooth address are never equal
            return false;
        }
        return this.bluetoothAddress.equals(other.bluetoothAddress);
    }

    @Override
    public String getDeviceName() {
        return "BUI_27X";
    }

    /**
     * Connection state of Nyon is not used to determine the application state.
     *
     * @return false.
     */
    @Override
    public boolean isConnected() {
        // Always false, so selection logic never treats a Nyon as connected through BikeInfo.
        // NyonConnectionTracker reports the real link.
        return false;
    }

    /**
     * Selection state of Nyon.
     *
     * @return true.
     */
    @Override
    public boolean isSelected() {
        // Always true, so a Nyon always reports itself as selected.
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Accepts a new Bike Info if its serial number matches. The encoded serial number is not checked.
     *
     * @param otherBikeInfo new bike info.
     * @return {@code true} if current bike info object is same as the other bike info object.
     */
    @Override
    public boolean isAccepted(BikeInfo otherBikeInfo) {
        // This device's serialNumber must be non-null, or this throws. Only the serial number is
        // compared, so a device whose other fields changed is still accepted.
        if (!(otherBikeInfo instanceof NyonDevice)) {
            return false;
        }
        return serialNumber.equals(((NyonDevice) otherBikeInfo).serialNumber);
    }

    @Override
    public boolean isRejected(BikeInfo otherBikeInfo) {
        // The same instance is never rejected.
        if (this == otherBikeInfo) {
            return false;
        }
        if (!(otherBikeInfo instanceof NyonDevice)) {
            return false;
        }

        NyonDevice otherDevice = (NyonDevice) otherBikeInfo;

        // The other device is rejected if any of the address, name, serial, part number or
        // software version differs. Null fields count as equal only to null.
        return !(Objects.equals(bluetoothAddress, otherDevice.bluetoothAddress) &&
                Objects.equals(deviceName, otherDevice.deviceName) &&
                Objects.equals(serialNumber, otherDevice.serialNumber) &&
                Objects.equals(typePartNumber, otherDevice.typePartNumber) &&
                Objects.equals(softwareVersion, otherDevice.softwareVersion));
    }

    /**
     * Modes allowed for Nyon.
     *
     * @return Allowed modes.
     */
    @Override
    public String[] getModes() {
        // Every Nyon device unlocks these two modes, whatever its state.
        return new String[]{"com.bosch.ebike.premium.realreachview", "com.bosch.ebike.premium.custommodes"};
    }

    /**
     * All builder class to build a {@link NyonDevice}.
     */
    public static class Builder {

        /**
         * nyon app version.
         */
        private String applicationVersion;

        /**
         * nyon map version.
         */
        private String mapVersion;

        /**
         * nyon gss version.
         */
        private String gssVersion;

        /**
         * nyon kss version.
         */
        private String kssVersion;

        /**
         * part number of the device.
         */
        private String typePartNumber;

        /**
         * serial number of the device.
         */
        private String serialNumber;

        /**
         * encoded serial number of the device.
         */
        private String encodedSerialNumber;

        /**
         * software version of the device.
         */
        private String softwareVersion;

        /**
         * Whether nyon device is paired.
         */
        private boolean paired;

        /**
         * Nyon Bluetooth address.
         */
        private String bluetoothAddress;

        /**
         * Nyon device line name.
         */
        private String deviceLineName;

        /**
         * Nyon device name.
         */
        private String deviceName;

        /**
         * Battery capacity.
         */
        private String capacity;

        /**
         * Date of when activities were uploaded last.
         */
        private String activitiesUploadedUntil;

        /**
         * Date of when nyon was synced last.
         */
        private String lastSynced;

        /**
         * Drive Unit serial number.
         */
        private String driveUnitSerialNumber;

        /**
         * Drive Unit part number.
         */
        private String driveUnitPartNumber;
        /**
         * Software version from the system set.
         */
        private String swVersionFromSystemSet;
        /**
         * token for wifi
         */
        private String wifiToken;

        public Builder setEncodedSerialNumber(String encodedSerialNumber) {
            this.encodedSerialNumber = encodedSerialNumber;
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            this.bluetoothAddress = bluetoothAddress;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setSwVersionFromSystemSet(String swVersionFromSystemSet) {
            this.swVersionFromSystemSet = swVersionFromSystemSet;
            return this;
        }

        public Builder setWifiToken(String wifiToken) {
            this.wifiToken = wifiToken;
            return this;
        }

        /**
         * Copy all relevant data from the {@link NyonDevice} instance into this builder object.
         *
         * @param otherDevice source device instance.
         * @return this builder object for chaining.
         */
        public Builder copyFrom(NyonDevice otherDevice) {
            // Copies every field, including paired and wifiToken, which only this builder path can
            // set on a new instance.
            this.applicationVersion = otherDevice.applicationVersion;
            this.mapVersion = otherDevice.mapVersion;
            this.gssVersion = otherDevice.gssVersion;
            this.kssVersion = otherDevice.kssVersion;
            this.typePartNumber = otherDevice.typePartNumber;
            this.serialNumber = otherDevice.serialNumber;
            this.encodedSerialNumber = otherDevice.encodedSerialNumber;
            this.softwareVersion = otherDevice.softwareVersion;
            this.bluetoothAddress = otherDevice.bluetoothAddress;
            this.deviceLineName = otherDevice.deviceLineName;
            this.deviceName = otherDevice.deviceName;
            this.capacity = otherDevice.capacity;
            this.activitiesUploadedUntil = otherDevice.activitiesUploadedUntil;
            this.lastSynced = otherDevice.lastSynced;
            this.driveUnitSerialNumber = otherDevice.driveUnitSerialNumber;
            this.driveUnitPartNumber = otherDevice.driveUnitPartNumber;
            this.paired = otherDevice.paired;
            this.swVersionFromSystemSet = otherDevice.swVersionFromSystemSet;
            this.wifiToken = otherDevice.wifiToken;
            return this;
        }

        /**
         * Builds nyon device from the parameters set in builder.
         *
         * @return Nyon device.
         */
        public NyonDevice build() {
            // The built device takes applicationVersion from softwareVersion, not from the
            // builder's applicationVersion.
            return new NyonDevice(this);
        }
    }
}
