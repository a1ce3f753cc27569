/*
 * Gson-mapped file names of one map package: the skm file, a zip file, a large texture file and an
 * elevation zip; each stays null when absent from the JSON.
 */
package com.bosch.ebike.app.common.download.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PackageFiles {

    @SerializedName("skm_file")
    @Expose
    public String skmFile;
    @SerializedName("nb_zip_file")
    @Expose
    public String nbZipFile;
    @SerializedName("texture_big_file")
    @Expose
    public String textureBigFile;
    @SerializedName("elevation_zip_file")
    @Expose
    public String elevationZipFile;
}
