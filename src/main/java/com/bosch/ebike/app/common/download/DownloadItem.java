package com.bosch.ebike.app.common.download;

import java.io.File;

/**
 * Used to represent the file to be downloaded with its location on the device, its download id and the
 * title shown for the download.
 */
public class DownloadItem {

    /**
     * Where the download comes from and the local file it is meant to be stored in.
     */
    private String url;
    private File file;
    /**
     * Zero until setId is given the download manager id after enqueueing.
     */
    private long id;
    /**
     * Used as the download's notification title, not as a package key.
     */
    private String packageCode;

    public DownloadItem(final String url, final File file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public void setPackageCode(String code) {
        this.packageCode = code;
    }
}
