/*
 * Builds the profile editing screen and hands each user action to UserEditPresenter, which calls
 * back through the UserEditView methods to fill fields, switch controls and report errors. Profile
 * data comes in through showUser and bindUser and goes out through getEditedUser on save; height
 * lives in the height field rather than in a view. A password change takes one of two paths: the
 * inline fields, where a button tap sets passwordChangeRequested and the change is sent only from
 * setEditing, or ChangePasswordDialog, whose onPasswordsChosen calls the presenter directly.
 * Errors from a password request go to the open dialog first and fall back to inline field errors.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.SecureString;
import com.bosch.ebike.app.common.util.UnitConverter;

import java.util.Locale;

/**
 * Profile screen: edits name, gender and height of the user and changes the password, either in
 * the inline password fields or through {@link ChangePasswordDialog}. Driven by
 * {@link UserEditPresenter}.
 */
public class ProfileActivity extends AnalyticsActivity implements UserEditView, HeightSelectedListener,
        ChangePasswordDialog.Listener, UnsavedChangesDialog.Listener {

    /**
     * Tag under which showSaveProgress adds the progress dialog and hideSaveProgress finds it
     * again, so both lookups depend on this one value.
     */
    private static final String PROGRESS_TAG = "profile_progress";
    /**
     * Used both to show ChangePasswordDialog and to find it again in findPasswordDialog when a
     * password request finishes or fails.
     */
    private static final String PASSWORD_DIALOG_TAG = "profile_change_password";

    private UserEditPresenter presenter;
    private GenderMapper genderMapper;

    private TextView emailText;
    private EditText firstNameField;
    private EditText lastNameField;
    private Spinner genderSpinner;
    private TextView heightText;
    private Button saveButton;
    private Switch passwordSwitch;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private Button passwordButton;

    /** True from a tap on the password button until the entered passwords were checked. */
    private boolean passwordChangeRequested;

    /** Height in centimeters as currently entered; null while none is known. */
    private Double height;

    /**
     * Revalidates both passwords after every edit of either field; it is attached and detached
     * only through addTextWatchers and removeTextWatchers.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            presenter.validatePasswords(currentPasswordField.getText().toString(),
                    newPasswordField.getText().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        View view = getLayoutInflater().inflate(R.layout.activity_profile, frameLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        genderMapper = new GenderMapper(this);

        emailText = view.findViewById(R.id.profile_email_text);
        firstNameField = view.findViewById(R.id.profile_first_name);
        lastNameField = view.findViewById(R.id.profile_last_name);
        genderSpinner = view.findViewById(R.id.profile_gender_spinner);
        heightText = view.findViewById(R.id.profile_height_text);
        saveButton = view.findViewById(R.id.profile_save_button);
        passwordSwitch = view.findViewById(R.id.profile_password_switch);
        currentPasswordField = view.findViewById(R.id.user_profile_current_password);
        newPasswordField = view.findViewById(R.id.user_profile_new_password);
        currentPasswordLayout = view.findViewById(R.id.user_profile_current_password_layout);
        newPasswordLayout = view.findViewById(R.id.user_profile_new_password_layout);
        passwordButton = view.findViewById(R.id.profile_password_button);

        // The label order fixes the spinner positions, but bindUser and getEditedUser go through
        // GenderMapper by label text, so each label must match what GenderMapper produces and
        // accepts.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.user_profile_gender_unspecified),
                        getString(R.string.user_profile_gender_male),
                        getString(R.string.user_profile_gender_female)});
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        heightText.setOnClickListener(v -> showHeightDialog());
        saveButton.setOnClickListener(v -> presenter.saveChanges(getApplicationContext(), this));
        passwordSwitch.setOnCheckedChangeListener(this::onPasswordSwitchToggled);
        passwordButton.setOnClickListener(v -> onPasswordButtonClicked());
        view.findViewById(R.id.profile_change_password_text).setOnClickListener(v -> showChangePasswordDialog());

        // Runs before the presenter is created; clearing the fields here works only because no
        // password watcher is attached yet, since the watcher calls the presenter.
        setPasswordsEnabled(false);

        // The click listeners above read presenter only when tapped, so assigning it after they
        // are set is enough.
        presenter = new UserEditPresenter(AppServices.getInstance().getEventBus(),
                AppServices.getInstance().getUserManager(), AppServices.getInstance().getSystemSync());
        presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            presenter.onResumeCheck();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed is never called, so Back alone does not finish the activity; in this
     * class the screen closes through closeScreen.
     */
    @Override
    public void onBackPressed() {
        // Asks before unsaved changes are dropped.
        presenter.onResumeCheck();
    }

    @Override
    public String getScreenName() {
        return "s_user_edit";
    }

    private void onPasswordSwitchToggled(CompoundButton button, boolean checked) {
        presenter.onPasswordEditToggled(checked);
    }

    /**
     * The flag marks this validation as a real request, so only the setEditing call that follows
     * it sends the change.
     */
    private void onPasswordButtonClicked() {
        passwordChangeRequested = true;
        presenter.validatePasswords(currentPasswordField.getText().toString(),
                newPasswordField.getText().toString());
    }

    private void showHeightDialog() {
        DialogFragment dialog = AppUtils.isMetricUnits() ? new MetricHeightDialog() : new ImperialHeightDialog();
        Bundle args = new Bundle();
        // With no known height the dialogs receive 0, the same value showHeight treats as no
        // height.
        args.putDouble("HEIGHT_ARG", height == null ? 0 : height);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "profile_height");
    }

    private void showChangePasswordDialog() {
        new ChangePasswordDialog().show(getSupportFragmentManager(), PASSWORD_DIALOG_TAG);
    }

    /**
     * Values of zero or below show an empty field. For example, 180.4 cm shows as "180 cm" in
     * metric, and a converted pair of 5 and 11 shows as 5' 11" in imperial.
     */
    private void showHeight() {
        if (height == null || height <= 0) {
            heightText.setText("");
        } else if (AppUtils.isMetricUnits()) {
            heightText.setText(String.format(Locale.getDefault(), "%d cm", Math.round(height)));
        } else {
            Pair<Integer, Integer> feetAndInches = UnitConverter.centimetersToFeetAndInches(height);
            heightText.setText(String.format(Locale.getDefault(), "%d' %d\"", feetAndInches.first, feetAndInches.second));
        }
    }

    /**
     * Returns null while the dialog is not shown; the cast requires the fragment under this tag to
     * implement RequestErrorHandler.
     */
    private RequestErrorHandler findPasswordDialog() {
        return (RequestErrorHandler) getSupportFragmentManager().findFragmentByTag(PASSWORD_DIALOG_TAG);
    }

    @Override
    public void onHeightSelected(double heightInCm) {
        height = heightInCm;
        showHeight();
    }

    @Override
    public void onPasswordsChosen(SecureString currentPassword, SecureString newPassword) {
        presenter.changePassword(currentPassword, newPassword);
    }

    @Override
    public void onUnsavedChoice(boolean saveAndExit) {
        if (saveAndExit) {
            presenter.saveChanges(getApplicationContext(), this);
        } else {
            closeScreen();
        }
    }

    @Override
    public void showUser(User user) {
        emailText.setText(user.getEmail());
    }

    @Override
    public void bindUser(User user) {
        firstNameField.setText(user.getFirstName());
        lastNameField.setText(user.getLastName());
        String genderLabel = genderMapper.toLabel(user.getGender());
        // The loop has no break, so the last matching label wins; if none matches, the previous
        // selection stays.
        for (int i = 0; i < genderSpinner.getCount(); i++) {
            if (genderSpinner.getItemAtPosition(i).equals(genderLabel)) {
                genderSpinner.setSelection(i);
            }
        }
        // May be null, which showHeight shows as an empty field and showHeightDialog passes on as
        // 0.
        height = user.getHeight();
        showHeight();
    }

    @Override
    public void setSaveEnabled(boolean isLicensed) {
        saveButton.setEnabled(isLicensed);
    }

    @Override
    public void showPasswordUpdated() {
        Toast.makeText(this, R.string.user_profile_password_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disabling also clears both fields; if the watchers are attached at that moment, each clear
     * runs validatePasswords again.
     */
    @Override
    public void setPasswordsEnabled(boolean checked) {
        currentPasswordField.setEnabled(checked);
        newPasswordField.setEnabled(checked);
        passwordButton.setEnabled(checked);
        if (!checked) {
            currentPasswordField.setText("");
            newPasswordField.setText("");
        }
    }

    @Override
    public void setPasswordFieldsLocked(boolean checked) {
        // While locked, the profile fields cannot be edited, so only the password is being changed.
        firstNameField.setEnabled(!checked);
        lastNameField.setEnabled(!checked);
        genderSpinner.setEnabled(!checked);
        heightText.setEnabled(!checked);
    }

    @Override
    public void hideSaveProgress() {
        // The cast requires ProgressDialogFragment to implement RequestErrorHandler; nothing
        // happens when no progress dialog is shown.
        RequestErrorHandler progress = (RequestErrorHandler) getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            progress.onRequestFinished();
        }
    }

    @Override
    public void showPasswordUpdateError(ErrorCode errorCode) {
        RequestErrorHandler passwordDialog = findPasswordDialog();
        // The open dialog gets the first chance; when it reports the error as handled, no inline
        // error or dialog is shown.
        if (passwordDialog != null && passwordDialog.handleError(errorCode)) {
            return;
        }
        // Inline errors appear only when the dialog is not open or declined the code; any other
        // code ends in the generic save error.
        if (ErrorCode.INCORRECT_PASSWORD == errorCode) {
            currentPasswordLayout.setError(getString(R.string.general_error_incorrect_password));
        } else if (ErrorCode.PASSWORD_NOT_CHANGED == errorCode) {
            newPasswordLayout.setError(getString(R.string.user_profile_error_password_not_changed_description));
        } else {
            showGenericError(errorCode);
        }
    }

    @Override
    public void setEditing(boolean isOkay) {
        // Both passwords passed the checks: a requested change is sent now.
        if (isOkay && passwordChangeRequested) {
            // The SecureStrings are built from the Editables directly, so no String copy of the
            // passwords is made here.
            presenter.changePassword(new SecureString(currentPasswordField.getText()),
                    new SecureString(newPasswordField.getText()));
        }
        // Reset in every case, so a later validation started by typing cannot send a change.
        passwordChangeRequested = false;
    }

    @Override
    public void showSaveProgress() {
        ProgressDialogFragment.newInstance(R.string.general_saving).show(getSupportFragmentManager(), PROGRESS_TAG);
    }

    @Override
    public void onPasswordUpdated() {
        // Closes the password dialog if it is open; the toast appears on both paths.
        RequestErrorHandler passwordDialog = findPasswordDialog();
        if (passwordDialog != null) {
            passwordDialog.onRequestFinished();
        }
        showPasswordUpdated();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public User getEditedUser(User user) {
        // Copies the given user and overrides only the edited fields; names are trimmed and height
        // may be null.
        return new User.UserBuilder(user)
                .setFirstName(firstNameField.getText().toString().trim())
                .setLastName(lastNameField.getText().toString().trim())
                .setGender(genderMapper.toBackendId((String) genderSpinner.getSelectedItem()))
                .setHeight(height)
                .build();
    }

    @Override
    public void showNetworkError(ErrorCode errorCode) {
        // The fallback dialog appears only when handleRestError did not handle the code; it
        // differs from showGenericError only in its messages.
        if (!DialogHelper.handleRestError(this, errorCode, true)) {
            DialogHelper.showDialog(this, R.string.general_error_connection_title,
                    R.string.general_error_no_network_save_description);
        }
    }

    @Override
    public void showInvalidInput() {
        DialogHelper.showDialog(this, R.string.general_error_save_title, R.string.user_profile_error_invalid_input);
    }

    @Override
    public void showUnsavedChangesDialog() {
        UnsavedChangesDialog.newInstance().show(getSupportFragmentManager(), "profile_unsaved_changes");
    }

    @Override
    public void addTextWatchers() {
        currentPasswordField.addTextChangedListener(passwordWatcher);
        newPasswordField.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void removeTextWatchers() {
        currentPasswordField.removeTextChangedListener(passwordWatcher);
        newPasswordField.removeTextChangedListener(passwordWatcher);
    }

    @Override
    public void showCurrentPasswordEmpty() {
        currentPasswordLayout.setError(getString(R.string.general_error_empty_password));
    }

    @Override
    public void showNewPasswordEmpty() {
        newPasswordLayout.setError(getString(R.string.general_error_empty_password));
    }

    @Override
    public void showCurrentPasswordInvalid() {
        currentPasswordLayout.setError(getString(R.string.user_profile_error_password_invalid));
    }

    @Override
    public void showNewPasswordInvalid() {
        newPasswordLayout.setError(getString(R.string.user_profile_error_password_invalid));
    }

    @Override
    public void clearCurrentPasswordError() {
        // Turning the error off removes both the message and the space kept for it, unlike setting
        // an empty error.
        currentPasswordLayout.setErrorEnabled(false);
    }

    @Override
    public void clearNewPasswordError() {
        newPasswordLayout.setErrorEnabled(false);
    }

    @Override
    public void showGenericError(ErrorCode errorCode) {
        if (!DialogHelper.handleRestError(this, errorCode, true)) {
            DialogHelper.showDialog(this, R.string.general_error_save_title, R.string.general_error_save_description);
        }
    }
}
