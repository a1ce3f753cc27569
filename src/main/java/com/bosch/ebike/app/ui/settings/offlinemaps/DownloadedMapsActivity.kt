/*
 * Shows the downloaded offline map packages, their total size and a remove-all button, acting as
 * the MapsView of a DownloadedMapsPresenter built from the license manager and the default
 * EventBus. Taps on a row's delete icon and on remove-all go to the presenter. Its callbacks fill
 * the list, set the size text and the button's visibility, or open confirmation dialogs whose
 * positive buttons call back into the presenter.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.download.model.PackageDownload
import com.bosch.ebike.app.common.util.AppUtils
import org.greenrobot.eventbus.EventBus

class DownloadedMapsActivity : AnalyticsActivity(), View.OnClickListener, MapsView {
    override fun getScreenName(): String {
        return "s_downloaded_maps"
    }

    private lateinit var presenter : DownloadedMapsPresenter
    private lateinit var adapter: MapListAdapter
    private lateinit var totalSizeTextView: TextView
    private lateinit var removeAllButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = findViewById<FrameLayout>(R.id.base_content_frame)
        // Inflating with root as parent attaches the layout to the frame and returns the frame
        // itself, so the lookups below search the whole content.
        val contentView = layoutInflater.inflate(R.layout.activity_downloaded_maps, root)

        val downloadedMapsRecyclerView = contentView.findViewById<RecyclerView>(R.id.downloaded_maps_list)!!

        removeAllButton = contentView.findViewById(R.id.remove_all_maps)!!
        totalSizeTextView = contentView.findViewById(R.id.total_size_text_view)!!
        // The listener reads presenter only when clicked, so it can be set before presenter is
        // assigned.
        removeAllButton.setOnClickListener(createRemoveAllListener())

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        presenter = createPresenter()

        val units = resources.getStringArray(R.array.offline_maps_byte_units)
        adapter = MapListAdapter(units, this)

        downloadedMapsRecyclerView.adapter = adapter

        // Comes last because callbacks such as showPackages use the lateinit adapter and text
        // views, which are all set by now.
        presenter.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        // Only the rows' delete icons use this listener, and bind stores the package code in their
        // tag; a view without a String tag would fail the cast.
        presenter.showTranslation(v?.tag as String)
    }

    override fun showPackages(mapPackages: List<PackageDownload>, flagsResourceIds: HashMap<String, Int>) {
        adapter.setMaps(mapPackages, flagsResourceIds)
    }

    /**
     * Asks before removing one package; only the positive button removes it, by code.
     */
    override fun showPackageName(packageCode: String, packageName: String) {
            val title = getResources().getString(R.string.ebike_variable_bui_details_remove_question_title, packageName)
            AlertDialog.Builder(this, R.style.LightDialogTheme).setTitle(title)
                    .setMessage(R.string.settings_offline_maps_remove_map_alert_description)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_remove,
                    { dialog, which -> presenter.removePackage(packageCode) })
                    .show()
    }

    /**
     * Confirming calls cancelAllDownloads on the presenter; cancel does nothing.
     */
    override fun onAllPackagesRemoved() {
        AlertDialog.Builder(this, R.style.LightDialogTheme).setTitle(R.string.settings_offline_maps_remove_all_maps_alert_title)
                .setMessage(R.string.settings_offline_maps_remove_all_maps_alert_description)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_remove,
                { dialog, which -> presenter.cancelAllDownloads() })
                .show()
    }

    override fun removePackageView(packageCode: String) {
        adapter.removePackage(packageCode)
    }

    fun createRemoveAllListener(): View.OnClickListener {
        return View.OnClickListener { presenter.clearView() }
    }

    fun createPresenter(): DownloadedMapsPresenter {
        val offlinePackageManager = AppServices.getInstance().licenseManager
        val eventBus = EventBus.getDefault()
        val context: Context = this
        return DownloadedMapsPresenter(offlinePackageManager, eventBus, context)
    }

    override fun setStorageUsed(size: Long) {
        // size is in bytes and is formatted with the same unit labels the adapter uses.
        val units = resources.getStringArray(R.array.offline_maps_byte_units)
        val sizeString = resources.getString(
                R.string.settings_variable_offline_maps_totalSize,
                AppUtils.formatFileSize(size, units))
        totalSizeTextView.setText(sizeString)
    }

    override fun setVisibility(visibility: Int) {
        // Only the remove-all button is affected; visibility is a View constant such as View.GONE.
        removeAllButton.visibility = visibility
    }
}
