/*
 * Decides whether a Nyon's BUI software needs an update. It takes the higher of two version
 * strings reported by the device and compares it with a minimum version for the family given by
 * its leading digit.
 */
package com.bosch.ebike.app.nyon.version

import android.text.TextUtils
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.nyon.NyonDevice

object BuiVersionCheck {

    @JvmStatic
    fun isUpdateRequired(nyon: NyonDevice): Boolean {
        val legalBuiVersion = nyon.imageUrl
        val realBuiVersion = nyon.swVersionFromSystemSet

        // The higher of the two versions is used. If compareVersions returns anything other than
        // -1, 0 or 1, no update is required.
        val currentBuiVersion = when (AppUtils.compareVersions(realBuiVersion, legalBuiVersion)) {
            -1, 0 -> legalBuiVersion
            1 -> realBuiVersion
            else -> return false
        }

        if (TextUtils.isEmpty(currentBuiVersion)) return false

        when (detectFamily(currentBuiVersion)) {
            VersionFamily.NYON_270 -> return AppUtils.compareVersions("1.7.1.0", currentBuiVersion) > 0
            VersionFamily.NYON_275 -> return AppUtils.compareVersions("2.7.1.0", currentBuiVersion) > 0
            else -> return false
        }
    }

    private enum class VersionFamily {
        NYON_270, NYON_275, UNKNOWN
    }

    /**
     * Only the first character is checked: "1.x" maps to NYON_270, "2.x" to NYON_275, and anything
     * else, such as "3.0", is UNKNOWN and never requires an update.
     */
    private fun detectFamily(nyonVersion: String): VersionFamily {
        if (nyonVersion.startsWith("1")) {
            return VersionFamily.NYON_270
        } else if (nyonVersion.startsWith("2")) {
            return VersionFamily.NYON_275
        }
        return VersionFamily.UNKNOWN
    }
}
