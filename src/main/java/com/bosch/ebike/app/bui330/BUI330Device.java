/*
 * Holds one BUI 330 device record that round-trips through SQLite: the Cursor constructor reads
 * it, toContentValues writes it, and DeviceBuilder creates or copies it, also from a REST
 * Bui3xxDevice. Besides the inherited fields it carries a rollout security token and the time of
 * the next firmware update. Equality rests on modelName alone, while isRejected compares the full
 * state with another record.
 */
package com.bosch.ebike.app.bui330;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bosch.ebike.app.common.model.base.DeviceRecord;
import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.Bui3xxDevice;
import com.bosch.ebike.app.common.system.BikeInfo;

import java.util.Objects;

/**
 * Specific implementation of a BUI 330 device.
 */
public class BUI330Device extends DeviceRecord {

    /**
     * Fills the inherited builder fields plus the two BUI 330 fields; build and fromRecord hand
     * off to buildDevice and fromBase.
     */
    public static class DeviceBuilder extends DeviceRecord.Builder<DeviceBuilder, BUI330Device> {
        private String rolloutSecurityToken;
        /**
         * Starts at -1, so a built device reports no pending firmware update unless a positive
         * value is set.
         */
        private long firmwareUpdateNextTimestamp = -1;

        @Override
        public DeviceBuilder fromRecord(BUI330Device record) {
            return fromBase((BUI330Device) record);
        }

        @Override
        public BUI330Device build() {
            return buildDevice();
        }

        public DeviceBuilder() {
            super();
        }

        public DeviceBuilder fromBase(BUI330Device base) {
            // Copies the inherited fields through the base builder first, then the two fields this
            // class adds.
            return ((DeviceBuilder) super.copyFrom(base))
                    .setRolloutSecurityToken(base.rolloutSecurityToken)
                    .setFirmwareUpdateNextTimestamp(base.firmwareUpdateNextTimestamp);
        }

        public DeviceBuilder setRolloutSecurityToken(String rolloutSecurityToken) {
            this.rolloutSecurityToken = rolloutSecurityToken;
            return this;
        }

        public DeviceBuilder setFirmwareUpdateNextTimestamp(long firmwareUpdateNextTimestamp) {
            this.firmwareUpdateNextTimestamp = firmwareUpdateNextTimestamp;
            return this;
        }

        /**
         * Sets both productCode and firmwareVersion from the software version. Fields the DTO does
         * not supply, such as hardwareId, the keys and the update timestamp, keep their current
         * builder values.
         */
        public DeviceBuilder fromRestDevice(Bui3xxDevice device) {
            this.label = device.getDeviceLineName();
            this.modelName = device.getSerialNumber();
            this.serialNumber = device.getTypePartNumber();
            this.displayName = device.getDeviceName();
            this.productCode = device.getSoftwareVersion();
            this.firmwareVersion = device.getSoftwareVersion();
            this.rolloutSecurityToken = device.getRolloutSecurityToken();
            return this;
        }

        public BUI330Device buildDevice() {
            BUI330Device device = new BUI330Device();
            // copyTo fills the inherited fields before the two own fields are set, all taken from
            // the builder's current values.
            super.copyTo(device);
            device.rolloutSecurityToken = rolloutSecurityToken;
            device.firmwareUpdateNextTimestamp = firmwareUpdateNextTimestamp;
            return device;
        }
    }

    public static BUI330Device fromCursor(Cursor c) {
        return new BUI330Device(c);
    }

    private BUI330Device() {
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // Column names differ from the field names, and each written column must match the column
        // the Cursor constructor reads into the same field. device_line_name gets
        // getSoftwareVersion(), so an empty label is saved as BUI330.
        values.put("device_line_name", getSoftwareVersion());
        values.put("serial_number", modelName);
        values.put("type_part_number", serialNumber);
        values.put("device_name", displayName);
        values.put("address", hardwareId);
        values.put("software_version", productCode);
        values.put("hardware_version", firmwareVersion);
        values.put("firmware_update_rollout_security_token", rolloutSecurityToken);
        values.put("firmware_update_next_timestamp", firmwareUpdateNextTimestamp);
        // The byte arrays publicKey and signature are stored as blobs.
        values.put("pre_shared_key", publicKey);
        values.put("bss_device_id", signature);
        values.put("last_synced_time", timestamp);
        return values;
    }

    private String rolloutSecurityToken;
    private long firmwareUpdateNextTimestamp;

    /**
     * Each value is read by column name. The blob columns use getColumnIndexOrThrow, so a missing
     * column throws IllegalArgumentException.
     */
    private BUI330Device(Cursor c) {
        label = SqliteTableUtil.getString(c, "device_line_name");
        modelName = SqliteTableUtil.getString(c, "serial_number");
        serialNumber = SqliteTableUtil.getString(c, "type_part_number");
        displayName = SqliteTableUtil.getString(c, "device_name");
        productCode = SqliteTableUtil.getString(c, "software_version");
        firmwareVersion = SqliteTableUtil.getString(c, "hardware_version");
        rolloutSecurityToken = SqliteTableUtil.getString(c, "firmware_update_rollout_security_token");
        hardwareId = SqliteTableUtil.getString(c, "address");
        firmwareUpdateNextTimestamp = SqliteTableUtil.getLong(c, "firmware_update_next_timestamp");
        manufacturer = SqliteTableUtil.getString(c, "drive_unit_serial_number");
        category = SqliteTableUtil.getString(c, "drive_unit_part_number");
        publicKey = c.getBlob(c.getColumnIndexOrThrow("pre_shared_key"));
        signature = c.getBlob(c.getColumnIndexOrThrow("bss_device_id"));
        timestamp = c.getLong(c.getColumnIndex("last_synced_time"));
    }

    @Override
    public String getDeviceName() {
        return "BUI_3XX";
    }

    @Override
    public String getSoftwareVersion() {
        // Example: a null or empty label gives BUI330, and a label X1 gives X1.
        return TextUtils.isEmpty(label)
                ? "BUI330"
                : label;
    }

    public String getRolloutSecurityToken() {
        return rolloutSecurityToken;
    }

    public long getFirmwareUpdateNextTimestamp() {
        return firmwareUpdateNextTimestamp;
    }

    public boolean hasFirmwareUpdatePending() {
        // The builder default of -1 and a stored 0 both count as no pending update.
        return firmwareUpdateNextTimestamp > 0;
    }

    public boolean hasDefaultSoftwareVersion() {
        // productCode holds the software_version column.
        return "1.0.0.0".equals(productCode);
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BUI330Device)) { return false; }
        // modelName holds the serial_number column, so two records with the same serial are equal
        // even if their other fields differ; hashCode uses the same field.
        return modelName.equals(((BUI330Device) o).modelName);
    }

    @Override
    public int hashCode() {
        return modelName.hashCode();
    }

    @Override
    public boolean isAccepted(BikeInfo info) {
        if (!(info instanceof BUI330Device)) { return false; }
        // A record without modelName accepts no other record.
        if (modelName == null) {
            return false;
        }

        return modelName.equals(((BUI330Device) info).modelName);
    }

    @Override
    public boolean isRejected(BikeInfo info) {
        // A record is rejected only when it is another BUI330Device whose state differs; the same
        // instance or a different type is never rejected.
        if (this == info) { return false; }
        if (!(info instanceof BUI330Device)) { return false; }

        BUI330Device device = (BUI330Device) info;
        if (super.isRejected(device)) {
            return true;
        }

        // Objects.equals treats two null tokens as equal, so that case is not a rejection.
        if (!Objects.equals(rolloutSecurityToken, device.rolloutSecurityToken)) {
            return true;
        }

        if (firmwareUpdateNextTimestamp != device.firmwareUpdateNextTimestamp) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public String[] getModes() {
        // Builds a new array on each call, so a caller that changes it affects no other caller.
        return new String[]{"com.bosch.ebike.premium.ebikelock"};
    }

    @Override
    public String toString() {
        // The byte arrays print through the default array toString, so their contents do not
        // appear.
        return "BUI330{" +
                "deviceLineName='" + label + '\'' +
                ", serialNumber='" + modelName + '\'' +
                ", typePartNumber='" + serialNumber + '\'' +
                ", deviceName='" + displayName + '\'' +
                ", softwareVersion='" + productCode + '\'' +
                ", hardwareVersion='" + firmwareVersion + '\'' +
                ", rolloutSecurityToken='" + rolloutSecurityToken + '\'' +
                ", address='" + hardwareId + '\'' +
                ", firmwareUpdateNextTimestamp=" + firmwareUpdateNextTimestamp +
                ", driveUnitSerialNumber='" + manufacturer + '\'' +
                ", driveUnitPartNumber='" + category + '\'' +
                ", encryptedPreSharedKey=" + publicKey +
                ", bssDeviceId=" + signature +
                ", lastSyncedTime=" + timestamp +
                '}';
    }
}
