/*
 * Fills a pairing view with an icon and texts built from a device feature's resource ids, then
 * controls whether the view's description is visible. attach must be called first, because it
 * stores the lateinit view that every later call writes to and that throws if used earlier.
 * startScanning and stopScanning only flip the visibility flag, and the lifecycle hooks do
 * nothing.
 */
package com.bosch.ebike.app.common.ui.adddevice

import android.content.Context

import com.bosch.ebike.app.common.AppResources
import com.bosch.ebike.app.common.ui.DeviceFeature
import com.bosch.ebike.app.common.ui.PresenterBase

class AddDevicePresenter(private val uic: DeviceFeature, private val context: Context) : PresenterBase<PairingView> {

    private lateinit var view: PairingView
    private var scanning: Boolean = true

    override fun attach(view: PairingView) {
        this.view = view
        updateViewData()
    }

    private fun updateViewData() {
        val resources = context.resources
        // Destructuring is positional, so only the first and sixth components of the presenter are
        // used, and reordering its fields changes which ids land here.
        val (nameResId, _, _, _, _, iconResId) = uic.presenter
        val (descriptionResId, detailsResId, detailsLinkResId, descriptionLinkResId) = uic.category
        val titleText = resources.getString(nameResId)
        // An id of -1 marks an absent text; for example, descriptionResId = -1 gives an empty
        // description instead of a resource lookup.
        val descriptionText = if (descriptionResId != -1) resources.getString(descriptionResId) else ""
        val detailsText = if (detailsResId != -1) resources.getString(detailsResId) else ""
        val descriptionLinkButtonText = if (detailsLinkResId != -1) resources.getString(detailsLinkResId) else ""
        val detailsLinkButtonText = if (descriptionLinkResId != -1) resources.getString(descriptionLinkResId) else ""
        // The resolved device name becomes the format argument of the pairing-mode string.
        val adddDeviceTitleText = resources.getString(AppResources.StringIds.device_variable_set_pairing_mode, titleText)
        val data = ViewData(iconResId, adddDeviceTitleText, descriptionText, detailsText, descriptionLinkButtonText, detailsLinkButtonText)
        view.setViewData(data)
        // Each attach ends with scanning on, so the description shows even after an earlier
        // stopScanning.
        setScanning(true)
    }

    /**
     * The description is shown exactly while scanning is true; the details otherwise.
     */
    private fun setScanning(scanning: Boolean) {
        this.scanning = scanning
        view.setDescriptionVisible(this.scanning)
    }

    fun stopScanning() {
        setScanning(false)
    }

    fun startScanning() {
        setScanning(true)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }

    data class ViewData(val iconResourceId: Int, val titleText: String, val descriptionText: String, val detailsText: String, val descriptionLinkButtonText: String, val detailsLinkButtonText: String)
}
