/*
 * Keeps a MapsView in step with the installed offline map packages. attachView stores the view,
 * pushes the package list, an icon id per package and the byte count from the manager, then
 * subscribes to the event bus. Three main-thread handlers react to install, single-delete and
 * delete-all events. removePackage and cancelAllDownloads only forward to the manager, so the view
 * changes only when the matching event comes back. The view is null outside attach/detach, which
 * is why every view call uses a safe call.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps

import android.content.Context
import android.view.View
import com.bosch.ebike.app.common.download.OfflinePackageManager
import com.bosch.ebike.app.common.download.event.AllPackagesDeletedEvent
import com.bosch.ebike.app.common.download.event.PackageDeletedEvent
import com.bosch.ebike.app.common.download.event.PackageInstalledEvent
import com.bosch.ebike.app.common.download.model.PackageDownload
import com.bosch.ebike.app.common.ui.PresenterBase
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadedMapsPresenter(

        private val mapManager: OfflinePackageManager,
        private val eventBus: EventBus,
        private val context: Context

) : PresenterBase<MapsView> {

    /**
     * Null before attachView and after detachView, so events or calls arriving then touch no UI.
     */
    private var view: MapsView? = null

    override fun attachView(view: MapsView) {
        this.view = view
        refreshPackages()
        // greenrobot EventBus throws if the same subscriber registers twice, so a repeated attach
        // without a detach must skip registration.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    /**
     * Unsubscribes before dropping the view so no handler runs against a view that is being torn
     * down.
     */
    override fun detachView() {
        eventBus.unregister(this)
        this.view = null
    }

    /**
     * Does nothing when the code is not among the installed packages.
     */
    fun showTranslation(packageCode: String) {
        val mapPackage = findPackage(packageCode)
        if (mapPackage != null) {
            view?.showPackageName(packageCode, mapPackage.names.localizedName)
        }
    }

    /**
     * The list is not updated here; the row disappears only when onMapPackageRemovedEvent receives
     * the deletion event.
     */
    fun removePackage(packageCode: String) {
        mapManager.deletePackage(packageCode)

    }

    fun clearView(){
        view?.onAllPackagesRemoved()
    }

    fun cancelAllDownloads() {
        mapManager.deleteAllPackages()
    }

    /**
     * Keys are package codes; a later package with the same code overwrites the earlier entry.
     */
    private fun buildIconMap(packages: List<PackageDownload>): HashMap<String, Int> {
        val drawableMap = HashMap<String, Int>()
        for (packageBase in packages) {
            drawableMap.put(packageBase.code, getDrawableResId(packageBase.code))
        }
        return drawableMap
    }

    private fun getDrawableResId(packageCode: String): Int {
        // Looks up a drawable named after the lower-cased code, e.g. "DE" gives "de"; Android
        // returns 0 when no such resource exists, and that 0 is stored as the icon id.
        return context.resources.getIdentifier(packageCode.lowercase(), "drawable", context.packageName)
    }

    /**
     * Linear scan of the installed list; returns the first match or null.
     */
    private fun findPackage(packageCode: String): PackageDownload? {
        for (map in mapManager.installedPackages) {
            if (map.code == packageCode) {
                return map
            }
        }
        return null
    }

    private fun refreshPackages() {
        view?.let {
            val packages = mapManager.installedPackages
            it.showPackages(packages, buildIconMap(mapManager.installedPackages))
        }

        // Runs even when the view is null; the safe call then skips it.
        view?.setStorageUsed(mapManager.remainingBytes)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMapDownloadedEvent(event: PackageInstalledEvent) {
        refreshPackages()
        view?.setVisibility(View.VISIBLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMapPackageRemovedEvent(event: PackageDeletedEvent) {
        view?.removePackageView(event.packageName)
        view?.setStorageUsed(mapManager.remainingBytes)
        // Hides the whole section once the last package is gone instead of leaving an empty list.
        val isVisible = if (mapManager.hasInstalledPackages()) View.VISIBLE else View.GONE
        view?.setVisibility(isVisible)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMapPackageRemoveAllEvent(event: AllPackagesDeletedEvent) {
        refreshPackages()
        view?.setVisibility(View.GONE)
    }

}
