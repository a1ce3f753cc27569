/*
 * Hosts a four-step Bluetooth troubleshooting screen for the currently selected device and draws
 * whichever step the presenter reports. onCreate resolves the selected device and its
 * DeviceFeature, inflates the layout and prepares the two switchers. It then attaches a
 * TroubleshootingPresenter, which at once calls showState with its current step. Each step
 * rewrites the title, description, overlay icon and the single button, and rebinds that button's
 * click to the presenter action for the step. The presenter drives the rest through showProgress,
 * close and navigateToAddDevice, and is detached when the screen finishes or is destroyed.
 */
package com.bosch.ebike.app.common.ui.troubleshooting

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.R
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.system.BikeInfo
import com.bosch.ebike.app.common.ui.DeviceFeature
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity
import org.greenrobot.eventbus.EventBus

class TroubleshootingActivity : AnalyticsActivity(), TroubleshootingView {

    /**
     * All three are assigned in onCreate before anything reads them; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: TroubleshootingPresenter
    private lateinit var selectedDevice: BikeInfo
    private lateinit var ebikeComponentUI: DeviceFeature

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedDevice = AppServices.getInstance().systemManager.selectedDevice
        // The screen cannot be built without a DeviceFeature for the device, so a null lookup
        // stops creation with UnsupportedOperationException.
        ebikeComponentUI = AppServices.getInstance()
            .getDeviceScreen(selectedDevice.deviceName)
            ?: throw UnsupportedOperationException("Failed to load EbikeComponentUI using '${selectedDevice}.type'")

        val baseContentFrame = findViewById<FrameLayout>(R.id.base_content_frame)!!
        // The troubleshooting layout is attached as a child of base_content_frame; the !! above
        // makes a missing frame fail right here.
        layoutInflater.inflate(R.layout.activity_troubleshoot_connection_flow, baseContentFrame)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The switchers must be ready before attach, because attach immediately calls showState,
        // which writes into them.
        setupDescriptionSwitcher()
        setupImageSwitcher()
        // Missing extras and a missing key both give false, so the Bluetooth-toggle path is the
        // default.
        presenter = createPresenter(intent.extras?.getBoolean(LOST_BONDING_EXTRA, false) ?: false)
        loadDeviceImage()
        presenter.attach(this)
    }

    override fun finish() {
        super.finish()
        // Detaching as soon as the screen starts closing drops the view reference, so the
        // presenter's delayed posts no longer reach this activity.
        presenter.detach()
    }

    /**
     * A TextSwitcher alternates between exactly two children; here they are added by hand instead
     * of through a factory, both centred horizontally, and setText slides between them.
     */
    private fun setupDescriptionSwitcher() {
        findViewById<TextSwitcher>(R.id.troubleshootDescription)!!.apply {
            setInAnimation(this@TroubleshootingActivity, R.anim.slide_in_right)
            setOutAnimation(this@TroubleshootingActivity, R.anim.slide_out_left)
        }

        val view1 = TextView(this)
        val view2 = TextView(this)
        view1.gravity = Gravity.CENTER_HORIZONTAL
        view2.gravity = Gravity.CENTER_HORIZONTAL

        findViewById<TextSwitcher>(R.id.troubleshootDescription)!!.addView(view1)
        findViewById<TextSwitcher>(R.id.troubleshootDescription)!!.addView(view2)
    }

    /**
     * The switcher calls the factory to build its ImageViews; each call also adds CENTER_IN_PARENT
     * to the switcher's own layout params, whose cast needs the switcher's parent to be a
     * RelativeLayout or it throws ClassCastException.
     */
    private fun setupImageSwitcher() {
        findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.apply {
            setFactory(object : ViewSwitcher.ViewFactory {
                override fun makeView(): View {
                    return ImageView(this@TroubleshootingActivity).also {
                        val params = (findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.layoutParams as RelativeLayout.LayoutParams)
                            .apply {
                                addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                            }
                        findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.layoutParams = params
                    }
                }
            })
            setInAnimation(this@TroubleshootingActivity, android.R.anim.fade_in)
            setOutAnimation(this@TroubleshootingActivity, android.R.anim.fade_out)
        }
    }

    /**
     * The base device picture comes from the DeviceFeature's presenter; the overlay switcher draws
     * each step's icon on top of it.
     */
    private fun loadDeviceImage() {
        findViewById<ImageView>(R.id.troubleshootDeviceImage)!!.apply {
            setImageResource(ebikeComponentUI.presenter.imageRes)
        }
    }

    /**
     * Loading blanks and disables the button and shows the spinner. Turning it off only re-enables
     * the button and hides the spinner without restoring the label, so every branch that clears
     * loading sets the button text itself afterwards.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            findViewById<Button>(R.id.troubleshootButton)!!.apply {
                text = ""
                isEnabled = false
            }
            findViewById<ProgressBar>(R.id.troubleshootProgressBar)!!.apply {
                visibility = View.VISIBLE
            }
        } else {
            findViewById<Button>(R.id.troubleshootButton)!!.apply {
                isEnabled = true
            }
            findViewById<ProgressBar>(R.id.troubleshootProgressBar)!!.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * The name and summary are read again on each call. Every branch replaces the button's click
     * listener, so only the current step's action stays live.
     */
    override fun showState(state: TroubleshootingState) {
        val deviceName = selectedDevice.title
        val deviceSummary = ebikeComponentUI.getSummary(this)

        when (state) {
            TroubleshootingState.START -> {
                findViewById<TextView>(R.id.troubleshootTitle)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_start_title)
                }
                // setCurrentText swaps the text without the slide animation, so the first step
                // appears without motion; later steps use setText and slide. The format string
                // receives the device name twice.
                findViewById<TextSwitcher>(R.id.troubleshootDescription)!!
                    .setCurrentText(
                        getString(
                            R.string.device_troubleshoot_flow_start_description,
                            deviceName,
                            deviceName
                        )
                    )
                findViewById<Button>(R.id.troubleshootButton)!!.apply {
                    text = getString(R.string.general_continue)
                }

                //overlay
                findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.apply {
                    setImageResource(R.drawable.ic_icon_power_symbol)
                }

                // The presenter either jumps straight to Add Device when bonding was lost or
                // advances to BLUETOOTH_TOGGLE.
                findViewById<Button>(R.id.troubleshootButton)!!.setOnClickListener {
                    presenter.onPrimaryAction()
                }
            }

            TroubleshootingState.BLUETOOTH_TOGGLE -> {
                findViewById<TextView>(R.id.troubleshootTitle)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_bluetooth_title)
                }
                findViewById<TextSwitcher>(R.id.troubleshootDescription)!!
                    .setText(getString(R.string.device_troubleshoot_flow_bluetooth_description))
                findViewById<Button>(R.id.troubleshootButton)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_bluetooth_title)
                }

                findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.apply {
                    // Resource id 0 leaves the overlay empty while the phone Bluetooth picture
                    // below is shown instead.
                    setImageResource(0)
                }

                findViewById<ImageView>(R.id.troubleshootPhoneBluetooth)!!.apply {
                    visibility = View.VISIBLE
                }

                findViewById<Button>(R.id.troubleshootButton)!!.setOnClickListener {
                    // The spinner stays until the presenter reaches CHECK_DEVICE, whose branch
                    // clears it; in between, Bluetooth state events may also call showProgress.
                    setLoading(true)
                    presenter.toggleBluetooth()
                }
            }

            TroubleshootingState.CHECK_DEVICE -> {
                // Clears the loading that the toggle button set before this step relabels the
                // button.
                setLoading(false)
                findViewById<TextView>(R.id.troubleshootTitle)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_check_device_title, deviceName)
                }
                findViewById<TextSwitcher>(R.id.troubleshootDescription)!!
                    .setText(getString(R.string.device_troubleshoot_flow_check_device_description, deviceName))
                findViewById<Button>(R.id.troubleshootButton)!!.apply {
                    text = getString(R.string.general_done)
                }

                findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.apply {
                    setImageResource(R.drawable.ic_icon_bluetooth_settings)
                }

                // Hides the phone picture from the toggle step; START_ADD_DEVICE never touches it,
                // so it stays hidden there too.
                findViewById<ImageView>(R.id.troubleshootPhoneBluetooth)!!.apply {
                    visibility = View.GONE
                }

                findViewById<Button>(R.id.troubleshootButton)!!.setOnClickListener {
                    // The spinner remains until the presenter, after its delay, switches to
                    // START_ADD_DEVICE, whose branch clears it.
                    setLoading(true)
                    presenter.scheduleAddDevice()
                }
            }

            TroubleshootingState.START_ADD_DEVICE -> {
                setLoading(false)
                findViewById<TextView>(R.id.troubleshootTitle)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_add_device_title, deviceSummary)
                }
                findViewById<TextSwitcher>(R.id.troubleshootDescription)!!
                    .setText(getString(R.string.device_troubleshoot_flow_add_device_description, deviceName))
                findViewById<Button>(R.id.troubleshootButton)!!.apply {
                    text = getString(R.string.device_troubleshoot_flow_add_device_button, deviceName)
                }

                findViewById<ImageSwitcher>(R.id.troubleshootDeviceImageOverlay)!!.apply {
                    setImageResource(R.drawable.ic_icon_troubleshooting)
                }

                findViewById<Button>(R.id.troubleshootButton)!!.setOnClickListener {
                    presenter.onAddDeviceClicked()
                }
            }
        }
    }

    override fun showProgress() {
        setLoading(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow goes through the presenter, which calls close and so finish.
        if (item.itemId == android.R.id.home) {
            presenter.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getScreenName(): String {
        // The analytics screen name is the DeviceFeature title of the selected device.
        return ebikeComponentUI.title
    }

    override fun close() {
        finish()
    }

    override fun navigateToAddDevice() {
        // The selected device is read again from the system manager rather than taken from the
        // field. Finishing after starting AddDeviceActivity keeps this screen off the back stack.
        val selectedDevice = AppServices.getInstance().systemManager.selectedDevice
        val mode = AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE
        startActivity(AddDeviceActivity.createIntent(this, mode, selectedDevice.deviceName))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    private fun createPresenter(lostBonding: Boolean): TroubleshootingPresenter =
        TroubleshootingPresenter(
            EventBus.getDefault(),
            AppServices.getInstance().systemManager,
            lostBonding
        )

    /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    companion object {
        const val LOST_BONDING_EXTRA = "LOST_BONDING_EXTRA"
    }
}
