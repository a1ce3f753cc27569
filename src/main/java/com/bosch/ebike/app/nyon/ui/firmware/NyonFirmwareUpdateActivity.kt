/*
 * Shows the Nyon firmware update screen inside the base activity's content frame, sending
 * reconnect-button clicks and Up navigation to a presenter, which calls back into closeScreen or
 * openTroubleshooting. The presenter is created and attached at the end of onCreate and detached
 * in onDestroy.
 */
package com.bosch.ebike.app.nyon.ui.firmware

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity
import com.bosch.ebike.app.nyon.ResourceIds.LayoutIds
import com.bosch.ebike.app.nyon.ResourceIds.ViewIds

class NyonFirmwareUpdateActivity : AnalyticsActivity(), FirmwareUpdateView {

    private lateinit var presenter: FirmwareUpdatePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentFrame = findViewById<FrameLayout>(ViewIds.base_content_frame)
        layoutInflater.inflate(LayoutIds.activity_update_nyon, contentFrame)

        val reconnectButton = findViewById<Button>(ViewIds.reconnect_button)!!
        // The lambda reads presenter only when clicked, so assigning it later in onCreate is
        // enough.
        reconnectButton.setOnClickListener { presenter.openTroubleshooting() }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        presenter = createPresenter()
        presenter.attachView(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // With Up enabled on the action bar, its arrow arrives here as android.R.id.home.
        if (item.itemId == android.R.id.home) {
            presenter.closeScreen()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun closeScreen() {
        finish()
    }

    override fun openTroubleshooting() {
        startActivity(Intent(this, TroubleshootingActivity::class.java))
        // Finishing this screen means Back from troubleshooting does not return to it.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the presenter's reference to this activity once it is destroyed.
        presenter.detachView()
    }

    // region Presenter Factory

    private fun createPresenter(): FirmwareUpdatePresenter = FirmwareUpdatePresenter()

    // endregion

    //region AnalyticsActivity

    override fun getScreenName(): String = "s_my_bikes_firmware_update_nyon"

    //endregion
}
