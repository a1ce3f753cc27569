/*
 * Copies three model file paths out of a PackageFiles once, at construction, and exposes them
 * through read-only getters.
 */
package com.bosch.ebike.app.common.download.model

import com.bosch.ebike.app.common.download.store.PackageFiles
import java.io.Serializable

/**
 * Serializable, so the copied path fields are written out with the object.
 */
class ModelFiles(originalFiles: PackageFiles) : Serializable {

    private var skmFilePath = originalFiles.skmFile
    private var nbZipFilePath = originalFiles.nbZipFile
    private var textureBigFilePath = originalFiles.textureBigFile
    private var auxiliaryFile = originalFiles.elevationZipFile

    val skmFile: String?
        get() = skmFilePath

    val nbZipFile: String?
        get() = nbZipFilePath

    val textureBigFile: String?
        get() = textureBigFilePath

}
