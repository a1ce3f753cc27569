/*
 * Holds descriptive fields for a device and exposes them through BikeInfo, with a self-typed
 * Builder that subclasses extend to produce concrete records. Several BikeInfo getters return a
 * differently named field, so callers must go by the mapping below, not the method names. The
 * Builder collects values through chained setters. copyTo fills a record created by a subclass's
 * build, and copyFrom reloads builder fields from an existing record. Getters and builder setters
 * copy the byte arrays, while copyFrom and copyTo pass array references through unchanged.
 */
package com.bosch.ebike.app.common.model.base;

import android.text.TextUtils;

import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation;
import com.bosch.ebike.app.common.system.BikeInfo;

import java.util.Arrays;
import java.util.Objects;

/**
 * Information about a device.
 */
public abstract class DeviceRecord implements BikeInfo {

    protected String label;
    protected String modelName;
    protected String serialNumber;
    protected String displayName;
    /** The product code */
    protected String productCode;
    /** The firmware version */
    protected String firmwareVersion;
    /** The hardware identifier */
    protected String hardwareId;
    protected String manufacturer;
    protected String category;
    protected byte[] publicKey;
    protected byte[] signature;
    /** Optional timestamp; zero if not set. */
    protected long timestamp;


    @Override
    public String getId() {
        return hardwareId;
    }
    @Override
    public String getTitle() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to
        // getSoftwareVersion().
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return getSoftwareVersion();
    }
    @Override
    public String getDescription() {
        return modelName;
    }
    @Override
    public String getImageUrl() {
        return productCode;
    }
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    @Override
    public String getColor() {
        return displayName;
    }
    @Override
    public String getStatus() {
        return serialNumber;
    }
    @Override
    public String getType() {
        // A zero timestamp yields "" rather than "0". For example, 1700 yields "1700".
        return timestamp != 0 ? String.valueOf(timestamp) : "";
    }
    public byte[] getPublicKey() {
        // Returns a copy so callers cannot change the stored key bytes. A null key stays null.
        return (publicKey == null) ? null : Arrays.copyOf(publicKey, publicKey.length);
    }
    public byte[] getSignature() {
        return (signature == null) ? null : Arrays.copyOf(signature, signature.length);
    }
    @Override
    public String getOwner() {
        return manufacturer;
    }
    @Override
    public String getSummary() {
        return category;
    }
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getLabel() {
         // Always returns null; the label field is read only by isRejected and filled by the
         // builder.
         return null;
    }

    @Override
    public String getCategory() {
        // Always returns null; the category field is returned by getSummary instead.
        return null;
    }

    /**
     * Returns true only when the other record differs in a compared field. The same instance and
     * any non-DeviceRecord both give false. manufacturer and category are not compared, so records
     * that differ only there are not rejected.
     */
    @Override
    public boolean isRejected(BikeInfo other) {
        if (this == other) {
            return false;
        }
        if (!(other instanceof DeviceRecord)) {
            return false;
        }

        DeviceRecord that = (DeviceRecord) other;

        // Arrays.equals compares the byte contents and treats two null arrays as equal, so
        // separately copied keys still match.
        return (!Objects.equals(this.label, that.label)
                || !Objects.equals(this.modelName, that.modelName)
                || !Objects.equals(this.serialNumber, that.serialNumber)
                || !Objects.equals(this.displayName, that.displayName)
                || !Objects.equals(this.productCode, that.productCode)
                || !Objects.equals(this.firmwareVersion, that.firmwareVersion)
                || !Objects.equals(this.hardwareId, that.hardwareId)
                || !Arrays.equals(this.publicKey, that.publicKey)
                || !Arrays.equals(this.signature, that.signature)
                || !Objects.equals(this.timestamp, that.timestamp));
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * T is the concrete builder type, so chained setters keep returning it, and D is the record
     * type the builder produces.
     */
    abstract static public class Builder<T extends Builder<T, D>, D extends DeviceRecord> {
        protected String label;
        protected String modelName;
        protected String serialNumber;
        protected String displayName;
        protected String productCode;
        protected String firmwareVersion;
        /**
         * These three fields and the two arrays are package-private. manufacturer and category
         * have no setter here and are filled only by copyFrom, by subclasses or by classes in this
         * package.
         */
        String hardwareId;
        String manufacturer;
        String category;
        byte[] publicKey = null;
        byte[] signature = null;
        long timestamp = 0;

        /**
         * Uses a crossed mapping: BLE serial number goes to modelName, part number to
         * serialNumber, software version to productCode, and hardware version to firmwareVersion.
         * All other fields keep their current values.
         */
        public T fromBleDevice(BoschBleDeviceInformation bleDevice) {
            setModelName(bleDevice.getSerialNumber());
            setSerialNumber(bleDevice.getPartNumber());
            setProductCode(bleDevice.getSoftwareVersion());
            setFirmwareVersion(bleDevice.getHardwareVersion());
            // The unchecked cast holds only when a subclass declares itself as T.
            return (T)this;
        }

        public T setLabel(String label) {
            this.label = label;
            return (T)this;
        }

        public T setModelName(String modelName) {
            this.modelName = modelName;
            return (T)this;
        }

        public T setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return (T)this;
        }

        public T setProductCode(String productCode) {
            this.productCode = productCode;
            return (T)this;
        }

        public T setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return (T)this;
        }

        public T setDisplayName(String displayName) {
            this.displayName = displayName;
            return (T)this;
        }

        public T setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
            return (T)this;
        }

        public T setPublicKey(byte[] publicKey) {
            // Copies the array so later changes to the caller's array do not reach the built
            // record; passing null clears the key.
            if (publicKey == null) {
                this.publicKey = null;
            } else {
                this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
            }
            return (T)this;
        }

        public T setSignature(byte[] signature) {
            if (signature == null) {
                this.signature = null;
            } else {
                this.signature = Arrays.copyOf(signature, signature.length);
            }
            return (T)this;
        }

        public T setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return (T)this;
        }

        /**
         * Copies every field, including manufacturer and category. The arrays are shared by
         * reference, so the builder and the source record point to the same key and signature
         * bytes.
         */
        protected T copyFrom(DeviceRecord source) {
            label = source.label;
            modelName = source.modelName;
            serialNumber = source.serialNumber;
            displayName = source.displayName;
            productCode = source.productCode;
            firmwareVersion = source.firmwareVersion;
            hardwareId = source.hardwareId;
            manufacturer = source.manufacturer;
            category = source.category;
            publicKey = source.publicKey;
            signature = source.signature;
            timestamp = source.timestamp;
            return (T) this;
        }

        /**
         * Writes every builder field into target, so a subclass's build can create a record and
         * fill it in one step. The arrays are handed over by reference, so a builder reused after
         * build shares them with that record.
         */
        protected void copyTo(DeviceRecord target) {
            target.label = label;
            target.modelName = modelName;
            target.serialNumber = serialNumber;
            target.displayName = displayName;
            target.productCode = productCode;
            target.firmwareVersion = firmwareVersion;
            target.hardwareId = hardwareId;
            target.manufacturer = manufacturer;
            target.category = category;
            target.publicKey = publicKey;
            target.signature = signature;
            target.timestamp = timestamp;
        }

        /**
         * Subclasses implement loading from a record of type D and creating one; copyFrom and
         * copyTo provide the shared field copying.
         */
        public abstract T fromRecord(D deviceRecord);

        public abstract D build();
    }
}
