/*
 * Per-device record of one firmware update: action id, md5 hash, download href, version, size,
 * name and a FirmwareUpdateState. An instance is built from a server FirmwareUpdateInfo (starting
 * in UPDATE_AVAILABLE), from a database Cursor, or through the builder. toContentValues writes the
 * same columns the Cursor constructor reads, so a record round-trips through SQLite. The fields
 * have no setters, so a new state is produced by copying through FirmwareUpdateMetadataBuilder and
 * calling setState.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.Serializable;
import java.util.Objects;

public class FirmwareUpdateMetadata implements Serializable {

    /**
     * Taken from BUI330Device.getDescription(). It is the only field that equals compares, so two
     * records for the same device are equal even when every other field differs.
     */
    private final String buiSerialNumber;
    private final String actionId;
    private final String md5Hash;
    private final String downloadHref;
    private final String firmwareVersion;
    private final int size;
    private final String name;

    /**
     * Not final, but only assigned in the constructors; a changed state means building a new
     * instance through the builder.
     */
    private FirmwareUpdateState state;

    public static FirmwareUpdateMetadata fromUpdateInfo(BUI330Device bui330, FirmwareUpdateInfo response) {
        return new FirmwareUpdateMetadata(bui330, response);
    }

    public static FirmwareUpdateMetadata fromCursor(Cursor cursor) {
        return new FirmwareUpdateMetadata(cursor);
    }

    /**
     * The column names must match those read in the Cursor constructor. The state is stored by its
     * enum name, which fromString turns back into the constant, and a null state throws
     * NullPointerException here.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("state", state.toString());
        values.put("action_id", actionId);
        values.put("bui_serial_number", buiSerialNumber);
        values.put("download_href", downloadHref);
        values.put("md5_hash", md5Hash);
        values.put("name", name);
        values.put("size", size);
        values.put("firmware_version", firmwareVersion);
        return values;
    }

    private FirmwareUpdateMetadata(Cursor cursor) {
        // A null or unknown stored state falls back to INACTIVE instead of failing the read.
        state = FirmwareUpdateState.fromString(SqliteTableUtil.getString(cursor, "state"));
        buiSerialNumber = SqliteTableUtil.getString(cursor, "bui_serial_number");
        actionId = SqliteTableUtil.getString(cursor, "action_id");

        md5Hash = SqliteTableUtil.getString(cursor, "md5_hash");
        downloadHref = SqliteTableUtil.getString(cursor, "download_href");
        firmwareVersion = SqliteTableUtil.getString(cursor, "firmware_version");
        size = SqliteTableUtil.getInt(cursor, "size");
        name = SqliteTableUtil.getString(cursor, "name");

    }

    private FirmwareUpdateMetadata(BUI330Device bui330, FirmwareUpdateInfo response) {
        //getting the first chunk and first artifact only
        FirmwareUpdateInfo.FirmwareDeployment.FirmwareDeploymentChunk firmwareDeploymentChunk = response.getDeployment().getChunks().get(0);
        // The deployment needs at least one chunk that has at least one artifact: an empty list
        // throws IndexOutOfBoundsException, and a missing list, hashes or links object throws
        // NullPointerException.
        FirmwareUpdateInfo.FirmwareDeployment.FirmwareDeploymentChunk.FirmwareChunkArtifact artifact = firmwareDeploymentChunk.getArtifacts().get(0);

        state = FirmwareUpdateState.UPDATE_AVAILABLE;
        // The device description serves as the serial number, and therefore as the identity that
        // equals uses.
        buiSerialNumber = bui330.getDescription();
        actionId = response.getId();
        md5Hash = artifact.getHashes().getMd5();
        downloadHref = artifact.getLinks().getDownload().getHref();
        firmwareVersion = firmwareDeploymentChunk.getVersion();
        // Auto-unboxing means a null size in the JSON throws NullPointerException here.
        size = artifact.getSize();
        name = firmwareDeploymentChunk.getName();

    }

    /**
     * Copies every builder field as-is without validation, so a builder made with the no-argument
     * constructor yields null strings, size 0 and whatever state was set.
     */
    private FirmwareUpdateMetadata(FirmwareUpdateMetadataBuilder builder) {
        state = builder.state;
        buiSerialNumber = builder.buiSerialNumber;
        actionId = builder.actionId;
        md5Hash = builder.md5Hash;
        downloadHref = builder.downloadHref;
        firmwareVersion = builder.firmwareVersion;
        size = builder.size;
        name = builder.name;
    }


    public FirmwareUpdateState getState() {
        return state;
    }

    public String getBuiSerialNumber() {
        return buiSerialNumber;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public String getDownloadHref() {
        return downloadHref;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateMetadata{" +
                "actionId='" + actionId +
                "', buiSerialNumber='" + buiSerialNumber +
                "', md5Hash='" + md5Hash +
                "', downloadHref='" + downloadHref +
                "', version='" + firmwareVersion +
                "', size='" + size +
                "', name='" + name +
                "'}";
    }

    /**
     * Identity is the serial number alone; for example, an UPDATE_AVAILABLE record and a
     * DOWNLOADING record for the same device are equal, so use isChangedFrom to detect any
     * difference. A null buiSerialNumber on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof FirmwareUpdateMetadata)) {
            return false;
        }

        FirmwareUpdateMetadata other = (FirmwareUpdateMetadata) obj;
        return this.buiSerialNumber.equals(other.buiSerialNumber);
    }

    /**
     * Compares every field, including state and size, with Objects.equals tolerating nulls. It
     * returns false for the same instance and true at the first field that differs. The other
     * record must not be null.
     */
    public boolean isChangedFrom(FirmwareUpdateMetadata other) {
        if (this == other) {
            return false;
        }

        return !Objects.equals(state, other.state) ||
                !Objects.equals(buiSerialNumber, other.buiSerialNumber) ||
                !Objects.equals(actionId, other.actionId) ||
                !Objects.equals(md5Hash, other.md5Hash) ||
                !Objects.equals(downloadHref, other.downloadHref) ||
                !Objects.equals(firmwareVersion, other.firmwareVersion) ||
                size != other.size ||
                !Objects.equals(name, other.name);
    }

    /**
     * Copy-and-modify helper: the copy constructor takes every field from an existing record and
     * only state has a setter, so build() returns the same record with a new state.
     */
    public static class FirmwareUpdateMetadataBuilder {

        private FirmwareUpdateState state;
        private String buiSerialNumber;
        private String actionId;
        private String md5Hash;
        private String downloadHref;
        private String firmwareVersion;
        private int size;
        private String name;

        public FirmwareUpdateMetadataBuilder() {

        }

        public FirmwareUpdateMetadataBuilder(FirmwareUpdateMetadata firmwareUpdateMetadata) {
            state = firmwareUpdateMetadata.state;
            buiSerialNumber = firmwareUpdateMetadata.buiSerialNumber;
            actionId = firmwareUpdateMetadata.actionId;
            md5Hash = firmwareUpdateMetadata.md5Hash;
            downloadHref = firmwareUpdateMetadata.downloadHref;
            firmwareVersion = firmwareUpdateMetadata.firmwareVersion;
            size = firmwareUpdateMetadata.size;
            name = firmwareUpdateMetadata.name;
        }

        public FirmwareUpdateMetadataBuilder setState(FirmwareUpdateState state) {
            this.state = state;
            return this;
        }

        public FirmwareUpdateMetadata build() {
            return new FirmwareUpdateMetadata(this);
        }
    }


    public enum FirmwareUpdateState {
        UPDATE_AVAILABLE,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        UPDATING,
        COMPLETE,
        FAILED,
        INACTIVE;

        private static final String tag = FirmwareUpdateState.class.getSimpleName();

        /**
         * Reverses toContentValues. valueOf is case-sensitive on the enum name, so "DOWNLOADING"
         * maps to DOWNLOADING, while "downloading" logs a warning and yields INACTIVE; null also
         * yields INACTIVE, without a warning.
         */
        public static FirmwareUpdateState fromString(String state) {
            if (state == null) { return INACTIVE; }
            try {
                return valueOf(state);
            } catch (IllegalArgumentException ex) {
                AppLog.warn(tag, "Unknown firmware update state: " + state);
            }
            return INACTIVE;
        }
    }
}
