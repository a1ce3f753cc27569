package com.bosch.ebike.nyon.internal.user;

import java.io.FileInputStream;

/**
 * Mutable result of a file load; the stream is expected only when the status is OK.
 */
public class FileLoadResult {
    public enum LoadStatus {
        /** The file was loaded without problems */
        OK,

        /** The file was not found */
        NOT_FOUND,

        /** An internal error occurred during the load */
        INTERNAL_ERROR
    }

    private String name;
    private FileInputStream stream;
    private LoadStatus status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FileInputStream getStream() {
        return stream;
    }

    public void setStream(FileInputStream stream) {
        this.stream = stream;
    }

    public LoadStatus getStatus() {
        return status;
    }

    public void setStatus(LoadStatus status) {
        this.status = status;
    }
}
