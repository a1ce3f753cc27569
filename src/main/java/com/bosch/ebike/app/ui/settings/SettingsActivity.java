/*
 * Settings screen built in code: sections for profile, privacy toggles, app options and logout are
 * filled into layout containers and wired to SettingsPresenter or to local preferences. The
 * presenter is attached after the sections exist. It calls back through SettingsView to open
 * screens, set toggle states, show a progress dialog while saving and report errors. Consent
 * dialogs opened by the privacy toggles get this activity as their listener, and onServiceEnabled
 * and onServiceDisabled update the toggles for a service key. The mobile data option is stored
 * directly in PreferenceStorage without going through the presenter.
 */
package com.bosch.ebike.app.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.ui.legal.ConsentDialogFragment;
import com.bosch.ebike.app.ui.settings.offlinemaps.OfflineMapsActivity;
import com.bosch.ebike.app.ui.settings.profile.ProfileActivity;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AnalyticsActivity implements ConsentDialogFragment.ConsentDialogListener,
        SettingsView {

    private static final String TAG = "SettingsActivity";

    private SettingsPresenter settingsPresenter;

    /**
     * The toggles are kept as fields so that later callbacks can change their checked state.
     */
    private ToggleSettingsItem2 geolocationToggle;

    private ToggleSettingsItem2 diagnoseToggle;

    private ToggleSettingsItem2 komootToggle;

    /**
     * The progress dialog currently shown, typed as RequestErrorHandler so hideProgress can end
     * it.
     */
    private RequestErrorHandler profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        // Must run before the section setups, which find their containers in this layout.
        getLayoutInflater().inflate(R.layout.activity_settings, frameLayout);

        // enable back
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        UserManager userManager = AppServices.getInstance().getUserManager();
        settingsPresenter = new SettingsPresenter(EventBus.getDefault(), userManager);

        // These run before attach, so the toggle fields used by the view callbacks already exist
        // when the presenter is connected.
        setupProfileSection();
        setupPrivacySection();
        setupPlaceholder();
        setupAppSection();
        setupLogoutSection();

        // Finds a progress dialog that survived recreation under the same tag trackAction uses; it
        // is null when there is none.
        profileFragment = (RequestErrorHandler) getSupportFragmentManager().findFragmentByTag("settings_fragment_tag");

        // start Presenter by connecting view
        settingsPresenter.attach(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupProfileSection() {
        LinearLayout myProfileLayout = findViewById(R.id.my_profile_layout);
        // removeAllViews empties the container, so each section is built from scratch.
        myProfileLayout.removeAllViews();

        DetailsListItem common = new DetailsListItem(this, 0);

        common.setPrimaryText(R.string.settings_my_profile);
        common.setSecondaryText(R.string.settings_edit_account_description);
        common.setEndAction(R.drawable.icon_arrow_right, this::onProfileClicked);

        myProfileLayout.addView(common.getView());
    }

    /**
     * Forwards the tap to the presenter instead of opening a screen here.
     */
    private void onProfileClicked(View view) {
        settingsPresenter.onDeleteAccountRequested();
    }

    private void setupPrivacySection() {
        LinearLayout privacyLayout = findViewById(R.id.privacy_settings_layout);
        privacyLayout.removeAllViews();

        // This activity is passed both as context and as consent listener, so the consent dialogs
        // the factory opens report back here.
        ToggleItemFactory itemFactory = new ToggleItemFactory(this, settingsPresenter, getSupportFragmentManager(), this);
        // The type also serves as the row position, so the geolocation row (0) has no divider and
        // the diagnose row (1) keeps one.
        geolocationToggle = itemFactory.createToggleItem(ToggleItemFactory.GEOLOCATION);
        diagnoseToggle = itemFactory.createToggleItem(ToggleItemFactory.DIAGNOSE);

        privacyLayout.addView(geolocationToggle.getView());
        privacyLayout.addView(diagnoseToggle.getView());

    }

    private void setupAppSection() {
        LinearLayout appSettingsLayout = findViewById(R.id.app_settings_layout);
        appSettingsLayout.removeAllViews();

        ToggleSettingsItem2 mobileDataToggle = new ToggleSettingsItem2(this, 0);
        mobileDataToggle.setPrimaryText(R.string.settings_use_mobile_data_title);
        mobileDataToggle.setSecondaryText(R.string.settings_use_mobile_data_description);
        mobileDataToggle.setCheckChangeListener(this::onMobileDataToggled);
        // Shows the stored preference; later toggles write it back through onMobileDataToggled.
        mobileDataToggle.setChecked(PreferenceStorage.isMobileDataAllowed(this));

        appSettingsLayout.addView(mobileDataToggle.getView());

        // The offline maps row is added only when MapSdk reports success.
        if (MapSdk.isSuccessful()) {
            DetailsListItem offlineMaps = new DetailsListItem(this, 1);
            offlineMaps.setPrimaryText(R.string.general_offline_maps);
            offlineMaps.setSecondaryText(R.string.offline_maps_description);
            offlineMaps.setEndAction(R.drawable.icon_arrow_right, this::onOfflineMapsClicked);

            appSettingsLayout.addView(offlineMaps.getView());
        }
    }

    private void onMobileDataToggled(CompoundButton button, boolean isChecked) {
        PreferenceStorage.setMobileDataAllowed(getApplicationContext(), isChecked);
    }

    private void onOfflineMapsClicked(View view) {
        settingsPresenter.onAboutClicked();
    }

    private void setupLogoutSection() {
        LinearLayout logoutLayout = findViewById(R.id.log_out_layout);
        logoutLayout.removeAllViews();

        DetailsListItem logout = new DetailsListItem(this, 0);
        logout.setPrimaryText(R.string.settings_logout);
        logout.setActionListener(this::onLogoutClicked);

        logoutLayout.addView(logout.getView());
    }

    /**
     * Logout happens only after confirmation; Cancel has no listener and just closes the dialog.
     */
    private void onLogoutClicked(View button) {
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setMessage(R.string.settings_logout_confirmation)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_ok, this::onLogoutConfirmed)
                .show();
    }

    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {
        settingsPresenter.logout(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsPresenter.detach();
    }

    private void setupPlaceholder() {
    }

    @Override
    public void showDeleteAccount() {
        // Opens ProfileActivity.
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void showAbout() {
        // Opens OfflineMapsActivity.
        Intent offlineMap = new Intent(this, OfflineMapsActivity.class);
        startActivity(offlineMap);
    }

    /**
     * @param checked determines, whether check button will be switched on, or off
     */
    @Override
    public void setDiagnoseChecked(boolean checked) {
        geolocationToggle.setChecked(checked);
    }

    /**
     * @param checked determines, whether check button will be switched on, or off
     */
    @Override
    public void setGeolocationChecked(boolean checked) {
        diagnoseToggle.setChecked(checked);
    }

    private void setKomootEnabled(boolean checked) {
        komootToggle.setChecked(checked);
    }

    @Override
    public void onServiceEnabled(String service) {
        // The service keys are the same strings that ToggleItemFactory passes to
        // ConsentDialogFragment.newInstance. setGeolocationChecked writes to diagnoseToggle, so
        // the diagnose case ends up checking the diagnose switch, and the geolocation case reaches
        // geolocationToggle the same way before the presenter is told.
        switch (service) {
            case "SERVICE_TYPE_DIAGNOSE":
                setGeolocationChecked(true);
                settingsPresenter.setDiagnoseEnabled(getApplicationContext(), true);
                break;
            case "SERVICE_TYPE_GEOLOCATION":
                setDiagnoseChecked(true);
                settingsPresenter.setGeolocationEnabled(true);
                break;
            case "SERVICE_TYPE_KOMOOT":
                Toast.makeText(getApplicationContext(), "[NOT IMPLEMENTED]", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onServiceDisabled(String service) {
        // Only the switch is reset here; no presenter call is made.
        switch (service) {
            case "SERVICE_TYPE_DIAGNOSE":
                setGeolocationChecked(false);
                break;
            case "SERVICE_TYPE_GEOLOCATION":
                setDiagnoseChecked(false);
                break;
            case "SERVICE_TYPE_KOMOOT":
                setKomootEnabled(false);
        }
    }

    @Override
    public void trackAction(String action) {
        // Any action other than the logout and geolocation keys, including the diagnose key, gets
        // the diagnose saving text.
        int infoText;
        if ("ACTION_USER_PRESSED_LOGOUT".equals(action)) {
            infoText = R.string.settings_logging_out;
        } else if ("SERVICE_TYPE_GEOLOCATION".equals(action)) {
            infoText = R.string.general_saving_geo_setting;
        } else {
            infoText = R.string.settings_saving_diagnose_setting;
        }

        DialogFragment dialog = ProgressDialogFragment.newInstance(infoText);
        // The dialog is stored so hideProgress can end it, and its tag matches the lookup in
        // onCreate.
        profileFragment = (RequestErrorHandler) dialog;
        dialog.show(getSupportFragmentManager(), "settings_fragment_tag");
    }

    @Override
    public void hideProgress() {
        // When no progress dialog was shown or found, nothing happens.
        if (profileFragment != null) {
            profileFragment.onRequestFinished();
        }
    }

    @Override
    public void showError(ErrorCode error) {
        // A generic save error dialog is shown when DialogHelper does not display one for this
        // code.
        boolean displayed = DialogHelper.handleRestError(this, error);
        if (!displayed) {
            DialogHelper.showDialog(this, R.string.general_error_save_title, R.string.general_error_save_description);
        }
    }

    @Override
    public String getScreenName() {
        return "s_settings";
    }
}
