/*
 * Contract the presenter drives: package lists with icon resource ids, single-row removal, View
 * visibility constants and a byte count.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps

import com.bosch.ebike.app.common.download.model.PackageDownload

interface MapsView {

    fun showPackages(packages: List<PackageDownload>, countryFlagDrawableMap: HashMap<String, Int>)

    fun showPackageName(packageName: String, localizedName: String)

    fun onAllPackagesRemoved()

    fun removePackageView(packageName: String)

    fun setVisibility(visible: Int)

    fun setStorageUsed(remainingBytes: Long)

}
