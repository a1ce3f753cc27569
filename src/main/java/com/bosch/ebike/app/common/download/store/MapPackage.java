/*
 * Gson-mapped description of one downloadable map package: its code, names, file names, bounding
 * box, sizes, and nested sub-packages of the same shape.
 */
package com.bosch.ebike.app.common.download.store;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MapPackage implements Cloneable {

    @SerializedName("package_code")
    @Expose
    public String packageCode;
    @SerializedName("languages")
    @Expose
    public Languages languages;
    @SerializedName("files")
    @Expose
    public PackageFiles files;
    @SerializedName("bounding_box")
    @Expose
    public BoundingBox boundingBox;
    /**
     * Sizes stay as JSON strings here; PackageDownload parses size, zipped_size and both elevation
     * sizes into long values.
     */
    @SerializedName("skm_size")
    @Expose
    public String skmSize;
    @SerializedName("elevation_unzipped_size")
    @Expose
    public String elevationUnzippedSize;
    @SerializedName("elevation_zipped_size")
    @Expose
    public String elevationZippedSize;
    @SerializedName("zipped_size")
    @Expose
    public String zippedSize;
    @SerializedName("size")
    @Expose
    public String size;
    @SerializedName("sub_packages")
    @Expose
    public List<MapPackage> subPackages;

    @Override
    public String toString() {
        return "OriginalMapPackage{" +
                "packageCode='" + packageCode + '\'' +
                ", languages=" + languages +
                '}';
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares its languages, files, bounding box and
     * sub-package list with this object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
