/*
 * Shows a drive unit's lock service and lets the user turn it and its lock sound on or off. The
 * arguments built by create are read into fields in onAttach. Each onResume then calls updateView,
 * which shows one of three panels: the about instructions until the user acknowledges them, the
 * connection instructions while the device is not connected, or otherwise the lock controls.
 * Toggling a switch sends a request through a handler and opens a saving dialog. The result comes
 * back on the EventBus as LockStatus or LockServiceInfo, which resets the switches and may show an
 * error dialog; onDestroyView logs an analytics event comparing the starting and final states.
 */
package com.bosch.ebike.app.ui.myebike

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.base.AnalyticsFragment
import com.bosch.ebike.app.common.base.AnalyticsHelper
import com.bosch.ebike.app.common.billing.BikeLicenseChecker
import com.bosch.ebike.app.common.location.LockServiceInfo
import com.bosch.ebike.app.common.location.LockStatus
import com.bosch.ebike.app.common.system.DeviceSelector
import com.bosch.ebike.app.common.system.DeviceSyncManager
import com.bosch.ebike.app.common.system.LockErrorType
import com.bosch.ebike.app.common.system.LockServiceStatus
import com.bosch.ebike.app.common.ui.DeviceFeature
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.common.util.DialogHelper
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.ui.SettingsItem
import com.bosch.ebike.app.ui.ToggleSettingsItem
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the last lock state the fragment knows of and keeps the two switches in line with it.
 */
class LockServiceFragment : AnalyticsFragment() {
    /**
     * Host callback, given the title resource and an enabled flag on every onResume.
     */
    private var fragmentUpdatedListener: LockServiceFragment.OnFragmentUpdatedListener? = null
    /**
     * Falls back to the generic name string in onAttach when the argument is missing.
     */
    private var buiName: String? = null
    private var bikeName: String? = null
    /**
     * Set only in onAttach when arguments exist; the encoded serial is sent with lock requests,
     * and the plain one is compared with the selected device's owner.
     */
    private lateinit var driveUnitEncodedSerialNumber: String
    private lateinit var driveUnitSerialNumber: String
    private var dialogFeedbackListener: RequestErrorHandler? = null
    private var errorDialog: Dialog? = null
    private var lockSwitch: Switch? = null
    private var lockSoundSwitch: Switch? = null
    /**
     * Updated only from the arguments and from LockStatus events, never directly by a switch
     * toggle, so it stays the last confirmed state.
     */
    private var lockServiceActive: Boolean = false
    private var lockSoundActive: Boolean = false
    private var deviceConnected: Boolean = false
    /**
     * Set to the lock switch's new value on each toggle and cleared after a status event while a
     * saving dialog is open; isStatusSynced treats a pending toggle as in sync.
     */
    private var statusPending: Boolean = false
    /**
     * Snapshots taken in onAttach and compared with the final state in trackLockServiceStatus.
     */
    private var initialLockServiceActive: Boolean = false
    private var initialLockSoundActive: Boolean = false
    /**
     * Resolved once at construction from the AppServices singleton.
     */
    private val eventBus: EventBus
    private val serviceManager: AppServices
    private val selectedDeviceManager: DeviceSelector
    private val lockServiceProvider: DeviceSyncManager

    /**
     * Lets the host update its title and enabled state when this fragment resumes.
     */
    interface OnFragmentUpdatedListener {
        fun onFragmentUpdated(titleResId: Int, isEnabled: Boolean)
    }

    init {
        this.eventBus = EventBus.getDefault();
        this.serviceManager = AppServices.getInstance();
        this.selectedDeviceManager = AppServices.getInstance().getSystemManager();
        this.lockServiceProvider = AppServices.getInstance().getSettingsStore();
    }

    /**
     * Registration is guarded because onCreateView registers too, and EventBus rejects a second
     * registration of the same subscriber.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.lock_service_fragment, container, false);
        // Registers again when the view is rebuilt, since onDestroyView unregisters while the
        // fragment instance, and so onCreate, may not run again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Both layout items must be ToggleSettingsItem; their inner switches are cached for the
        // handlers below.
        this.lockSwitch = (view.findViewById<View>(R.id.lock_service_lock_item) as ToggleSettingsItem).switch
        this.lockSoundSwitch = (view.findViewById<View>(R.id.lock_service_lock_sound_item) as ToggleSettingsItem).switch
        return view;
    }

    /**
     * Runs before onCreateView, so the state is ready when onResume renders; without arguments the
     * lateinit serial numbers stay unset and any later read of them throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context);
        val arg = this.arguments
        if (arg != null) {
            this.bikeName = arg.getString("bike_name_arg");
            this.buiName = arg.getString("lock_service_bui_name");
            if (this.buiName == null) {
                this.buiName = this.getString(R.string.general_bui_name);
            }

            // Both serial numbers must be in the arguments; the cast to String fails on a missing
            // key.
            this.driveUnitEncodedSerialNumber = arg.getString("drive_unit_encoded_serial_number") as String;
            this.driveUnitSerialNumber = arg.getString("drive_unit_serial_number") as String;
            // Only connected when the selected device belongs to this drive unit
            val isSelectedDriveUnit: Boolean =
                this.driveUnitSerialNumber == this.selectedDeviceManager.getSelectedDevice()?.getOwner()
            // For example, with owner "A" and serial "B" this is false even when the device
            // manager is ready.
            this.deviceConnected = this.selectedDeviceManager.isReady() && isSelectedDriveUnit;

            // ACTIVATED_WITH_SOUND sets both flags, ACTIVATED_WITHOUT_SOUND sets only the service
            // flag, and any other code leaves both false.
            val lockServiceStatus: Int = arg.getInt("lock_service_status");
            if (lockServiceStatus == LockServiceStatus.ACTIVATED_WITHOUT_SOUND.code
                || lockServiceStatus == LockServiceStatus.ACTIVATED_WITH_SOUND.code
            ) {
                this.lockServiceActive = true;
            }
            if (lockServiceStatus == LockServiceStatus.ACTIVATED_WITH_SOUND.code) {
                this.lockSoundActive = true;
            }

            this.initialLockServiceActive = this.lockServiceActive;
            this.initialLockSoundActive = this.lockSoundActive;
        }

    }

    /**
     * Re-renders on every resume, so a change of connection or of the instructions preference made
     * elsewhere is picked up.
     */
    override fun onResume() {
        super.onResume();
        this.updateView();
        this.fragmentUpdatedListener?.onFragmentUpdated(R.string.driveunit_lock_service, true);

    }

    /**
     * The order of checks gates the panels: the about text wins until acknowledged, then
     * connection, then controls; the wrong-device item is updated on every call regardless.
     */
    private fun updateView() {
        AppLog.debug("LockServiceFragment", "isLockServiceEnabled: " + this.lockServiceActive);
        this.updateWrongBuiItem();
        if (!PreferenceStorage.isLockServiceInstructionsShown(this.context)) {
            this.showAboutInstructions();
        } else if (!this.deviceConnected) {
            this.showConnectionInstructions();
        } else {
            this.showLockControls();
        }

    }

    private fun showLockControls() {
        // Attached before setLockSwitchChecked, so a programmatic change also fires it;
        // changeLockServiceStatus then sends nothing because the value equals lockServiceActive.
        this.lockSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                this@LockServiceFragment.statusPending = isChecked;
                // The sound switch follows the lock switch at once, before the request is
                // confirmed.
                this@LockServiceFragment.setSoundSwitchEnabled(isChecked);
                this@LockServiceFragment.changeLockServiceStatus(
                    isChecked,
                    this@LockServiceFragment.driveUnitEncodedSerialNumber
                );
            }
        });

        this.setLockSwitchChecked(this.lockServiceActive);
        var item: View? = this.view?.findViewById(R.id.lock_service_lock_item)
        if (item != null) {
            val lockItem: ToggleSettingsItem = item as ToggleSettingsItem;
            // Fills the item's second line with the display name and the bike name.
            lockItem.setSecondaryText(this.getString(R.string.driveunit_variable_lock_info_text, this.buiName, this.bikeName));
        }

        item = this.view?.findViewById(R.id.lock_service_list)
        if (item != null) {
            // 0 is View.VISIBLE and 8 is View.GONE; only the lock list is shown here.
            item.setVisibility(0);
        }

        this.setupInfoItem();
        item = this.view?.findViewById(R.id.lock_service_connection_instructions)
        if (item != null) {
            item.setVisibility(8);
        }

        item = this.view?.findViewById(R.id.lock_service_about_instructions)
        if (item != null) {
            item.setVisibility(8);
        }

    }

    /**
     * Lets the user reopen the about panel from the controls or the connection panel; each call
     * replaces the previous click listener.
     */
    private fun setupInfoItem() {
        var infoItem: View? = this.view?.findViewById(R.id.lock_service_info_item)
        if (infoItem != null) {
            (infoItem as SettingsItem).setClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View?) {
                    this@LockServiceFragment.showAboutInstructions();
                }
            });
        }

        infoItem = this.view?.findViewById(R.id.lock_service_info_item)
        if (infoItem != null) {
            infoItem.setVisibility(0);
        }

    }

    /**
     * Shows the wrong-device item while the selected device is not connected; when no
     * DeviceFeature is found, it is shown with the icon it already had.
     */
    private fun updateWrongBuiItem() {
        if (!this.selectedDeviceManager.getSelectedDevice().isConnected()) {
            var wrongBuiItem: View? = this.view?.findViewById(R.id.lock_service_wrong_bui_item)
            if (wrongBuiItem != null) {
                wrongBuiItem.setVisibility(0);
            }

            val deviceScreen: DeviceFeature? = this.serviceManager.getDeviceScreen(
                this.selectedDeviceManager.getSelectedDevice().getDeviceName()
            );
            if (deviceScreen != null) {
                wrongBuiItem = this.view?.findViewById(R.id.lock_service_wrong_bui_item)
                if (wrongBuiItem != null) {
                    (wrongBuiItem as SettingsItem).setStartIcon(deviceScreen.getPresenter().icon);
                }
            }
        } else {
            val wrongBuiItem: View? = this.view?.findViewById(R.id.lock_service_wrong_bui_item)
            if (wrongBuiItem != null) {
                wrongBuiItem.setVisibility(8);
            }
        }

    }

    /**
     * Uses the generic name unless the selected device is connected, then its title.
     */
    private fun showConnectionInstructions() {
        AppLog.debug("LockServiceFragment", "showConnectionInstructions");
        var buiName: String = this.getString(R.string.general_bui_name);
        if (this.selectedDeviceManager.getSelectedDevice().isConnected()) {
            buiName = this.selectedDeviceManager.getSelectedDevice().getTitle();
        }

        // The prefix string is prepended to the HTML, which is loaded with a null base URL.
        val webViewPrefix = this.resources.getString(R.string.driveunit_webview_prefix);
        val instruction: String = this.getString(R.string.driveunit_variable_lock_connection_instruction, buiName);
        var instructionView: View? = this.view?.findViewById(R.id.lock_service_connection_instructions_text)
        if (instructionView != null) {
            (instructionView as WebView).loadDataWithBaseURL(null, webViewPrefix + instruction, "text/html", "utf-8", null);
        }

        instructionView = this.view?.findViewById(R.id.lock_service_connection_instructions)
        if (instructionView != null) {
            instructionView.setVisibility(0);
        }

        this.setupInfoItem();
        instructionView = this.view?.findViewById(R.id.lock_service_list)
        if (instructionView != null) {
            instructionView.setVisibility(8);
        }

    }

    /**
     * The device screen's summary, when one exists, replaces the device title in the text.
     */
    private fun showAboutInstructions() {
        var buiTypeName: String? = this.selectedDeviceManager.getSelectedDevice().getTitle();
        val deviceScreen: DeviceFeature? = this.serviceManager.getDeviceScreen(
            this.selectedDeviceManager.getSelectedDevice().getDeviceName()
        );
        if (deviceScreen != null) {
            buiTypeName = deviceScreen.getSummary(this.context);
        }

        val webViewPrefix = this.resources.getString(R.string.driveunit_webview_prefix);
        val instruction: String = this.getString(R.string.driveunit_variable_lock_about_instruction, buiTypeName);
        var item: View? = this.view?.findViewById(R.id.lock_service_about_instructions_text)
        if (item != null) {
            (item as WebView).loadDataWithBaseURL(null, webViewPrefix + instruction, "text/html", "utf-8", null);
        }

        // The tap stores the acknowledgment and re-runs updateView, which moves on to the
        // connection or controls panel; afterwards only the info item brings this panel back.
        item = this.view?.findViewById(R.id.lock_service_about_instructions_button)
        if (item != null) {
            (item as Button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View?) {
                    PreferenceStorage.setLockServiceInstructionsShown(this@LockServiceFragment.context, true);
                    val aboutInstructions: View? =
                        this@LockServiceFragment.view?.findViewById(R.id.lock_service_about_instructions)
                    if (aboutInstructions != null) {
                        aboutInstructions.setVisibility(8);
                    }

                    this@LockServiceFragment.updateView();
                }
            });
        }

        item = this.view?.findViewById(R.id.lock_service_about_instructions)
        if (item != null) {
            item.setVisibility(0);
        }

        item = this.view?.findViewById(R.id.lock_service_list)
        if (item != null) {
            item.setVisibility(8);
        }

        // The info item is hidden here because its only action is to open this same panel.
        item = this.view?.findViewById(R.id.lock_service_info_item)
        if (item != null) {
            item.setVisibility(8);
        }

        item = this.view?.findViewById(R.id.lock_service_connection_instructions)
        if (item != null) {
            item.setVisibility(8);
        }

    }

    /**
     * Enabling replaces the sound listener and restores full opacity; disabling dims the item to
     * half opacity and disables the switch but keeps its listener.
     */
    private fun setSoundSwitchEnabled(enabled: Boolean) {
        if (enabled) {
            val soundItem: View? = this.view?.findViewById(R.id.lock_service_lock_sound_item)
            if (soundItem != null) {
                soundItem.setAlpha(1.0F);
            }

            this.lockSoundSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    AppLog.debug("LockServiceFragment", "enableSoundSwitch clicked: " + isChecked);
                    this@LockServiceFragment.changeLockServiceSound(isChecked);
                }
            });

            this.lockSoundSwitch?.setEnabled(true);
        } else {
            val soundItem: View? = this.view?.findViewById(R.id.lock_service_lock_sound_item)
            if (soundItem != null) {
                soundItem.setAlpha(0.5F);
            }

            this.lockSoundSwitch?.setEnabled(false);
        }

    }

    /**
     * Unregistering first stops events from reaching a torn-down view; analytics is logged each
     * time the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView();
        // Pairs with the isRegistered-guarded register in onCreate and onCreateView.
        this.eventBus.unregister(this);
        this.dismissFeedbackDialog();
        this.trackLockServiceStatus();
    }

    /**
     * Sends only when the requested value differs from the confirmed state; lockServiceActive is
     * not changed here but waits for the LockStatus event.
     */
    private fun changeLockServiceStatus(enabled: Boolean, encodedSerialNumber: String) {
        AppLog.debug("LockServiceFragment", "changeLockServiceStatus " + this.lockServiceActive + " -> " + enabled);
        if (this.lockServiceActive != enabled) {
            this.showSavingDialog();
            val handler = this.lockServiceProvider.getHandler(
                this.selectedDeviceManager.getSelectedDevice().getDeviceName()
            );
            handler.setItemWithMessage(enabled, this.selectedDeviceManager.getSelectedDevice(), encodedSerialNumber);
        }

    }

    /**
     * Same guard as for the lock switch; the sound request carries no serial number.
     */
    private fun changeLockServiceSound(withSound: Boolean) {
        AppLog.debug("LockServiceFragment", "changeLockServiceSound " + this.lockSoundActive + " -> " + withSound);
        if (this.lockSoundActive != withSound) {
            this.showSavingDialog();
            val handler = this.lockServiceProvider.getHandler(
                this.selectedDeviceManager.getSelectedDevice().getDeviceName()
            );
            handler.setItem(withSound, this.selectedDeviceManager.getSelectedDevice());
        }

    }

    /**
     * Delivered on the main thread. isStatusSynced runs after the fields take the reported state
     * but before the switches are reset, so it compares the user's switch positions with the
     * result. Example: the user turns the lock on and the event reports deactivated; the checked
     * switch differs from false, so an update error is shown if a saving dialog is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLockServiceStatusChangedEvent(event: LockStatus) {
        AppLog.debug(
            "LockServiceFragment",
            "onServiceStatusChangedEvent  new status: " + event.lockServiceState + " old status: " + this
                .lockServiceActive
        )
        this.errorDialog?.dismiss();

        this.lockServiceActive = BikeLicenseChecker.isActivated(event.lockServiceState);
        // A null state or any other state gives false.
        this.lockSoundActive = event.lockServiceState == LockServiceStatus.ACTIVATED_WITH_SOUND;
        val statusSynced: Boolean = this.isStatusSynced();
        this.setLockSwitchChecked(this.lockServiceActive);
        this.setSoundSwitchFromStatus(event.lockServiceState);
        // The connection flag follows event.locked. The panel is rebuilt only when that flag
        // changes.
        if (this.deviceConnected != event.locked) {
            this.deviceConnected = event.locked;
            this.updateView();
        }

        // A non-null listener means a saving dialog from showSavingDialog is open, so errors are
        // reported only while a request from this fragment is waiting.
        if (this.dialogFeedbackListener != null) {
            AppLog.debug("LockServiceFragment", "onServiceStatusChangedEvent failed: " + statusSynced);
            // A missing state is reported as a save error rather than as a mismatch.
            if (event.lockServiceState == null) {
                this.errorDialog = DialogHelper.showDialog(
                    this.context,
                    R.string.driveunit_lock_error_title,
                    R.string.driveunit_lock_error_description_save
                );
            } else if (!statusSynced) {
                this.errorDialog = DialogHelper.showDialog(
                    this.context,
                    R.string.driveunit_lock_error_update_title,
                    R.string.driveunit_lock_error_update_description
                );
            }

            this.statusPending = false;
            this.dismissFeedbackDialog();
        }

    }

    /**
     * Any other status, including null, leaves the sound switch unchanged.
     */
    private fun setSoundSwitchFromStatus(status: LockServiceStatus?) {
        if (status == LockServiceStatus.ACTIVATED_WITH_SOUND) {
            this.lockSoundSwitch?.setChecked(true);
        } else if (status == LockServiceStatus.ACTIVATED_WITHOUT_SOUND) {
            this.lockSoundSwitch?.setChecked(false);
        }

    }

    /** Whether the switches show the current lock service state. */
    private fun isStatusSynced(): Boolean {
        val lockSwitch: Switch? = this.lockSwitch
        if (lockSwitch != null && lockSwitch.isChecked() == this.lockServiceActive) {
            // A pending toggle or an inactive service skips the sound check. Example: lock checked
            // and active, no pending toggle, sound switch off but WITH_SOUND reported, so false is
            // returned.
            if (this.statusPending || !this.lockServiceActive) {
                return true;
            }

            val lockSoundSwitch: Switch? = this.lockSoundSwitch
            if (lockSoundSwitch != null && lockSoundSwitch.isChecked() == this.lockSoundActive) {
                return true;
            }
        }

        return false;
    }

    /**
     * Also enables or dims the sound switch; changing the checked value may fire the lock
     * listener.
     */
    private fun setLockSwitchChecked(checked: Boolean) {
        this.lockSwitch?.setChecked(checked);

        this.setSoundSwitchEnabled(checked);
    }

    /**
     * Tells the open dialog the request finished and drops it; with no dialog open it does
     * nothing.
     */
    private fun dismissFeedbackDialog() {
        this.dialogFeedbackListener?.onRequestFinished();

        this.dialogFeedbackListener = null;
    }

    /**
     * Checks run in order: network, Bluetooth, the two known error types, then a generic save
     * error. Example: with no network and TOO_MANY_LOCKS, the no-internet dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLockServiceStatusChangedFailedEvent(event: LockServiceInfo) {
        AppLog.debug(
            "LockServiceFragment",
            "onLockServiceStatusChangedFailedEvent  new status: " + event.state + " old status: " + this
                .lockServiceActive
        )
        this.dismissFeedbackDialog();
        this.errorDialog?.dismiss();

        if (!AppUtils.isNetworkConnected(this.context)) {
            this.errorDialog = DialogHelper.showDialog(
                this.context,
                R.string.general_no_internet,
                R.string.general_error_no_network_description
            );
        } else if (!AppUtils.isBluetoothEnabled(this.context)) {
            this.errorDialog = DialogHelper.showDialog(
                this.context,
                R.string.feed_bluetooth_is_off_title,
                R.string.general_error_no_bluetooth_description
            );
        } else if (event.lockServiceErrorType === LockErrorType.INVALID_LOCK_ACTIVATION_TIME) {
            this.errorDialog = DialogHelper.showDialog(
                this.context,
                R.string.driveunit_lock_error_title,
                R.string.driveunit_disabler_service_activation_within_less_than_two_hours_error
            );
        } else if (event.lockServiceErrorType === LockErrorType.TOO_MANY_LOCKS) {
            this.errorDialog = DialogHelper.showDialog(
                this.context,
                R.string.driveunit_lock_error_title,
                R.string.driveunit_disabler_service_maximum_device_count_reached_error
            );
        } else {
            this.errorDialog = DialogHelper.showDialog(
                this.context,
                R.string.driveunit_lock_error_title,
                R.string.driveunit_lock_error_description_save
            );
        }

        // Puts both switches back to the confirmed state; the listeners they fire send nothing
        // because the values now match the fields.
        this.setLockSwitchChecked(this.lockServiceActive);
        this.lockSoundSwitch?.setChecked(this.lockSoundActive);

    }

    /**
     * Closes any earlier saving dialog first, so only one is tracked; the fragment must implement
     * RequestErrorHandler or the cast fails.
     */
    fun showSavingDialog() {
        this.dismissFeedbackDialog();
        val savingDialog = ProgressDialogFragment.newInstance(R.string.driveunit_lock_saving);
        this.dialogFeedbackListener = savingDialog as RequestErrorHandler;
        savingDialog.show(this.fragmentManager, "disabler_service_tag");
    }

    fun setOnFragmentUpdatedListener(onFragmentUpdatedListener: LockServiceFragment.OnFragmentUpdatedListener?) {
        this.fragmentUpdatedListener = onFragmentUpdatedListener;
    }

    /**
     * Logs only when the user profile is synced. Example: starting active without sound and ending
     * active with sound gives is_updated 1 and joins "activatedWithoutSound" and
     * "activatedWithSound" with joinWithArrow.
     */
    private fun trackLockServiceStatus() {
        if (AppServices.getInstance().getUserManager().isUserProfileSynced()) {
            val bundle: Bundle = Bundle();
            if (this.initialLockServiceActive == this.lockServiceActive
                && this.initialLockSoundActive == this.lockSoundActive
            ) {
                bundle.putInt("is_updated", 0);
            } else {
                bundle.putInt("is_updated", 1);
            }

            val oldStatus: String;
            if (this.initialLockServiceActive) {
                oldStatus = "activated";
            } else {
                oldStatus = "deactivated";
            }

            val oldSound: String;
            if (this.initialLockSoundActive) {
                oldSound = "WithSound";
            } else {
                oldSound = "WithoutSound";
            }

            val newStatus: String;
            if (this.lockServiceActive) {
                newStatus = "activated";
            } else {
                newStatus = "deactivated";
            }

            val newSound: String;
            if (this.lockSoundActive) {
                newSound = "WithSound";
            } else {
                newSound = "WithoutSound";
            }

            bundle.putString(
                "old_to_new_status", AnalyticsHelper.joinWithArrow(
                    oldStatus + oldSound,
                    newStatus + newSound
                )
            );
            this.logEvent("s_my_bikes_lock_service", bundle);
        }

    }

    /**
     * Builds the bundle whose keys onAttach reads back; the status is stored as its integer code.
     */
    companion object Factory {
        @JvmStatic
        fun create(
            bikeName: String,
            lockServiceStatus: LockServiceStatus,
            buiName: String?,
            driveUnitEncodedSerialNumber: String,
            driveUnitSerialNumber: String
        ): LockServiceFragment {
            val fragment = LockServiceFragment();
            val bundle = Bundle();
            bundle.putString("bike_name_arg", bikeName);
            // May be null, in which case onAttach uses the generic name string.
            bundle.putString("lock_service_bui_name", buiName);
            bundle.putString("drive_unit_encoded_serial_number", driveUnitEncodedSerialNumber);
            bundle.putString("drive_unit_serial_number", driveUnitSerialNumber);
            bundle.putInt("lock_service_status", lockServiceStatus.code);
            fragment.arguments = bundle;
            return fragment;
        }
    }
}
