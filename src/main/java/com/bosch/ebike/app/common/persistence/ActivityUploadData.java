/*
 * Immutable row of the activity upload queue: row id, time, payload bytes, retry count and retry
 * time, with getters for all but time.
 */
package com.bosch.ebike.app.common.persistence;

/**
 * Activity data row for upload
 */
public class ActivityUploadData {
    private final long id;
    private final long time;
    private final byte[] data;
    private final int retryCount;
    private final long retryTime;

    public ActivityUploadData(final long id, final long time, final byte[] data, final int retryCount, final long retryTime) {
        this.id = id;
        this.time = time;
        this.retryTime = retryTime;
        this.data = data;
        this.retryCount = retryCount;
    }

    public long getId() {
        return id;
    }

    public long getRetryTime() {
        return retryTime;
    }

    /**
     * Returns the stored array itself, so a caller that writes to it changes this row's data.
     */
    public byte[] getData() {
        return data;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * The payload bytes are left out of the text.
     */
    @Override
    public String toString() {
        return "ActivityUploadData{" +
                "id=" + id +
                ", time=" + time +
                ", retryTime=" + retryTime +
                ", retryCount=" + retryCount +
                '}';
    }
}
