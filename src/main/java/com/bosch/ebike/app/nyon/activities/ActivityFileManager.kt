/*
 * Keeps raw activity data as one file per timestamp in an ActivitiesData folder under the app's
 * private files directory. ActivityUploadTask loads a file by its sync request's timestamp and
 * deletes it after a successful upload.
 */
package com.bosch.ebike.app.nyon.activities

import android.content.Context
import com.bosch.ebike.app.nyon.sync.runner.FileUtil

import java.io.File
import java.io.IOException

/**
 * @suppress
 */
class ActivityFileManager(private val context: Context) {

    companion object {
        private const val ACTIVITY_DATA_FOLDER_NAME = "ActivitiesData"
    }

    /**
     * Writes only into a new file. If a file for this timestamp already exists, createNewFile
     * returns false and nothing is overwritten; an IOException also gives false.
     */
    fun saveActivityData(timestamp: String, data: String): Boolean {

        val activitiesDirectory = File(context.filesDir, ACTIVITY_DATA_FOLDER_NAME)
        FileUtil.ensureDirectory(activitiesDirectory.absolutePath)


        val activityFile = File(activitiesDirectory, timestamp)

        return try {
            if (activityFile.createNewFile()) {
                FileUtil.writeFile(data, activityFile.absolutePath, false)

            } else {
                false
            }

        } catch (e: IOException) {
            false
        }
    }

    /**
     * Gives null when either the folder or the timestamp's file is missing.
     */
    fun loadActivityData(timestamp: String): String? {
        val cacheDir = File(context.filesDir, ACTIVITY_DATA_FOLDER_NAME)

        return if (cacheDir.exists()) {
            val chunkFile = File(cacheDir, timestamp)

            if (chunkFile.exists()) {
                FileUtil.readFile(chunkFile.absolutePath)

            } else {
                null
            }

        } else {
            null
        }
    }

    fun deleteActivityData(timestamp: String): Boolean {
        val cacheDir = File(context.filesDir, ACTIVITY_DATA_FOLDER_NAME)

        // Returns File.delete's result, so a missing file gives false.
        return File(cacheDir, timestamp).delete()
    }

}
