/*
 * Asks the user to confirm or change the app language before continuing, starting from the device
 * locale. The chosen language and country are kept in two fields that the language picker result
 * overwrites. On Continue they are joined into a tag, an updated User is built and, if it differs
 * from the current one, a progress dialog is shown and the user is handed to the user manager. The
 * screen then waits on the EventBus: a completion event stores the tag as the app language and
 * closes the activity, while a failure event dismisses the dialog and shows an error. Registration
 * starts in onCreate and ends in onDestroy.
 */
package com.bosch.ebike.app.ui.legal

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.base.AnalyticsHelper
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.common.util.DialogHelper
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.ui.settings.LanguageSelectorActivity
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment
import com.bosch.ebike.app.util.CountryFlags
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LanguageConfirmActivity : AnalyticsActivity() {
    private lateinit var selectedCountryText: TextView
    /**
     * Seeded from the device locale when the activity is constructed, overwritten by the picker
     * result, and read again on Continue and when the update completes.
     */
    private var language: String? = Locale.getDefault().language
    private var country: String? = Locale.getDefault().country
    /**
     * Set only by showSavingDialog, so it stays null until the first save is started.
     */
    private var feedbackDialog: RequestErrorHandler? = null
    private var eventBus = EventBus.getDefault()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInflater.inflate(R.layout.activity_language_confirm, findViewById<FrameLayout>(R.id.base_content_frame))

        // An empty default locale part is only logged; the screen still opens, and the tag built
        // later would contain an empty part, e.g. "en-".
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(language)) {
            AppLog.error(TAG, "LanguageConfirmActivity.onCreate warning! no country: $country or language: $language")
        }

        val preferredLocale = Locale.getDefault()
        val flagResId = CountryFlags.getDisplayName(preferredLocale)

        selectedCountryText = findViewById<TextView>(R.id.selected_country_text)!!
        selectedCountryText.text = flagResId

        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    override fun getScreenName(): String = "s_language_confirm"

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        eventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * show an alert dialog indicating to the user that the request is pending
     */
    fun showSavingDialog() {
        val dialogFragment = ProgressDialogFragment.newInstance(R.string.legal_saving)
        // The cast throws if ProgressDialogFragment does not implement RequestErrorHandler.
        feedbackDialog = dialogFragment as RequestErrorHandler
        dialogFragment.show(supportFragmentManager, "language_confirm_tag")
    }

    /**
     * dismiss the pending dialog
     */
    fun dismissSavingDialog() {
        // Does nothing when no saving dialog has been shown yet.
        feedbackDialog?.onRequestFinished()
    }

    /**
     * Not calling super keeps the user on this screen until an update completes and the activity
     * finishes itself.
     */
    override fun onBackPressed() {
        // back navigation is disabled on this screen
    }

    fun onSelectLanguageClicked(view: View) {
        val languageSelector = Intent(this, LanguageSelectorActivity::class.java)
        startActivityForResult(languageSelector, LANGUAGE_REQUEST_CODE)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or a missing intent leaves the previous selection and the shown text
        // unchanged.
        if (requestCode == LANGUAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            country = data.getStringExtra("result_country")
            language = data.getStringExtra("result_language")

            // show current selection in activity view
            val preferredLocale = Locale(language, country)
            selectedCountryText.text = CountryFlags.getDisplayName(preferredLocale)
        }
    }

    /**
     * user has decided on selecting a language, so send it to the backend if it changed;
     * the activity finishes once the update has completed
     * @param view the clicked view
     */
    fun onContinueClicked(view: View) {
        val userManager = AppServices.getInstance().userManager
        if (!AppUtils.isNetworkConnected(applicationContext)) {
            DialogHelper.showDialog(this, R.string.general_no_internet, R.string.general_error_no_network_save_description)
            return
        }

        val currentUser = userManager.currentUser
        // Joined as language-country, e.g. "de" and "DE" give "de-DE"; the same format is stored
        // as the app language once the update completes.
        val pickedLanguage = "$language-$country"

        // The built user also carries the confirmed flag 1, so it can differ from the current user
        // even when the language is unchanged.
        val updateUser = User.UserBuilder(currentUser).setLanguage(pickedLanguage).setLanguageConfirmed(1).build()

        // only if there is a change perform the backend call...
        if (!updateUser.equals(currentUser)) {
            // The dialog is shown before the request, so a completion or failure event arriving
            // afterwards finds a dialog to dismiss.
            showSavingDialog()
            userManager.handleAuthError(updateUser)
        }

        // log user action of confirming the language
        val data = Bundle()
        val currentUserLanguage = currentUser.language.lowercase(Locale.getDefault())
        val updatedUserLanguage = pickedLanguage.lowercase(Locale.getDefault())
        // Compared without regard to case, so a current "de-de" against a picked "de-DE" is logged
        // as unchanged (0).
        if (currentUserLanguage != updatedUserLanguage) {
            data.putInt("language_updated", 1)
        } else {
            data.putInt("language_updated", 0)
        }

        // Logs the old and new language tags, joined by AnalyticsHelper.joinWithArrow.
        data.putString("language", AnalyticsHelper.joinWithArrow(currentUser.language, pickedLanguage))
        logEvent("s_language_confirm", data)
    }

    /**
     * handle the user updated event and dismiss the activity on UI thread
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserUpdateCompletedEvent(event: UserUpdateCompletedEvent) {
        AppLog.info(TAG, "User update completed successfully")
        // also update app language property
        PreferenceStorage.setCurrentAppLanguage(applicationContext, "$language-$country")

        dismissSavingDialog()
        finish()
    }

    /**
     * @param event contains details why the user could not be updated
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserUpdateRequestFailedEvent(event: UserUpdateRequestFailedEvent) {
        dismissSavingDialog()

        // When handleRestError returns false, a generic save-failed dialog with only an OK button
        // is shown instead.
        if (!DialogHelper.handleRestError(this, event.errorCode, true)) {
            AlertDialog.Builder(this, R.style.LightDialogTheme)
                    .setTitle(R.string.user_profile_error_title)
                    .setMessage(R.string.general_error_no_network_save_description)
                    .setPositiveButton(R.string.general_ok, null)
                    .show()
        }
    }

    companion object {
        private val TAG = LanguageConfirmActivity::class.java.simpleName

        /**
         * Matched in onActivityResult to recognise the result of the language picker.
         */
        private const val LANGUAGE_REQUEST_CODE = 872
    }

}
