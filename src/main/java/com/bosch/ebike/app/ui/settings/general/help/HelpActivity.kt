/*
 * Shows an FAQ screen for one device, acting as the FaqView that FaqPresenter fills with a header
 * and a list of question sections. onCreate reads an optional device name from the intent, binds
 * the views, and only then creates and attaches the presenter. That presenter is built from
 * AppServices' device screen for that name. showDeviceSelection opens DeviceSelectDialogFragment,
 * and a choice arrives through onDeviceSelected, which passes the device feature to the presenter.
 * newIntent builds the launching intent and adds the currently selected device's name when one
 * exists.
 */
package com.bosch.ebike.app.ui.settings.general.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.ui.DeviceFeature

class HelpActivity : AnalyticsActivity(), DeviceSelectDialogFragment.OnDeviceSelectedListener, FaqView {

    private lateinit var presenter: FaqPresenter

    private var deviceType: String? = null

    private lateinit var firstLine: TextView
    private lateinit var deviceModelTextView: TextView
    private lateinit var selectDeviceTextView: TextView
    private lateinit var deviceImage: ImageView
    private lateinit var expandableListView: ExpandableListView


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(
                R.layout.activity_help,
                findViewById<View>(R.id.base_content_frame) as FrameLayout)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This is optional and is set by newIntent only when a previous device exists. Null is
        // passed on to getDeviceScreen as is.
        deviceType = intent?.extras?.getString("device_type_extras")
        expandableListView = view.findViewById<View>(R.id.expandable_list_view) as ExpandableListView
        firstLine = view.findViewById<View>(R.id.informative_title) as TextView
        deviceModelTextView = view.findViewById<View>(R.id.device_type) as TextView
        selectDeviceTextView = view.findViewById<View>(R.id.change_device_text) as TextView
        deviceImage = view.findViewById<View>(R.id.device_image) as ImageView

        // presenter is lateinit and is assigned a few lines below. This works because the listener
        // only reads it on click, after onCreate has finished. Tapping the view detaches this view
        // from the presenter.
        selectDeviceTextView.setOnClickListener { v -> presenter.detachView() }

        // The presenter must be created after deviceType is read, because createPresenter uses it.
        // Attaching comes after the views are bound, so any FaqView callback writes to initialized
        // fields.
        presenter = createPresenter()
        presenter.attachView(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun getScreenName(): String? {
        return "s_help"
    }

    override fun onDeviceSelected(ebikeComponentUI: DeviceFeature) {
        presenter.setComponentUi(ebikeComponentUI)
    }

    /**
     * No tag is given. This activity implements the dialog's OnDeviceSelectedListener, and the
     * selection comes back through onDeviceSelected.
     */
    override fun showDeviceSelection() {
        DeviceSelectDialogFragment.newInstance().show(this.supportFragmentManager, null)
    }

    /**
     * A new adapter replaces the previous one on every call. The divider and default group arrow
     * are removed because HelpAdapter draws its own open and close icons.
     */
    override fun showFaqSections(helpItems: List<HelpItem>) {
        val adapter: HelpAdapter = HelpAdapter(helpItems)
        expandableListView.setDivider(null)
        expandableListView.setGroupIndicator(null)
        expandableListView.setAdapter(adapter)
    }

    override fun showHeader(viewData: FaqPresenter.ViewData) {
        firstLine.text = viewData.firstLine
        selectDeviceTextView.text = viewData.changeDeviceText
        deviceModelTextView.text = viewData.deviceName
        deviceImage.setImageResource(viewData.deviceImageResId)
    }

    private fun createPresenter(): FaqPresenter {
        // deviceType is null when the intent had no extra, and that null is passed to
        // getDeviceScreen unchanged.
        return FaqPresenter(AppServices.getInstance().getDeviceScreen(deviceType), getApplicationContext()!!)
    }

    companion object {
        private val TAG: String = HelpActivity::class.java.getSimpleName()

        /**
         * The extra is added only when the system manager has a selected device with a non-null
         * name. Otherwise HelpActivity starts with deviceType null.
         */
        fun newIntent(context: Context?): Intent {
            val intent = Intent(context, HelpActivity::class.java)
            val systemManager = AppServices.getInstance().systemManager
            val currentSelected = systemManager.getSelectedDevice()
            val previousSelected = currentSelected?.getDeviceName() ?: null
            if (previousSelected != null) {
                intent.putExtra("device_type_extras", previousSelected)
            }
            return intent
        }
    }
}
