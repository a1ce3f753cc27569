/*
 * Acts as the view of a ConsentPresenter, which is created in onCreate with the user manager and
 * the default EventBus, and detached in onDestroy. The presenter calls back through ConsentView to
 * set the boxes, open consent dialogs, show saving progress, warnings or errors, and finally
 * onConsentCompleted, which replaces this screen with LaunchActivity. User actions flow the other
 * way: checkbox clicks, consent dialog results and the finish button each map to presenter
 * methods. A box gets the shared click listener only once it is set as consented, and loses it on
 * its first click, which the presenter receives as a decline.
 */
package com.bosch.ebike.app.ui.legal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.ExternalLinks;
import com.bosch.ebike.app.ui.LaunchActivity;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * This activity is displayed during the IOT activation process, to gain permissions for different
 * IOT services. It leads the user through a series of confirmation steps and saves the result.
 */
public class IotSettingsActivity extends AnalyticsActivity
    implements ConsentDialogFragment.ConsentDialogListener, ConsentView {

  private static final String TAG = IotSettingsActivity.class.getSimpleName();
  /**
   * Set by showConsentSaved and null until then, so hideLoading does nothing before the first
   * save.
   */
  private RequestErrorHandler savingDialog;
  private ConsentPresenter presenter;


  /**
   * Attached to a checkbox only when its consent is set to true. A click passes the box itself to
   * the matching on*SettingClicked method, which therefore takes the decline path.
   */
  public View.OnClickListener checkboxClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.activation_service_geo_checkbox:
          onGeolocationSettingClicked(v);
          break;
        case R.id.activation_service_fitness_checkbox:
          onFitnessSettingClicked(v);
          break;
        case R.id.activation_service_diagnose_checkbox:
          onDiagnoseSettingClicked(v);
          break;
      }
    }
  };
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
    getLayoutInflater().inflate(R.layout.iot_settings_activity, baseContent);

    // Runs after the layout is inflated, because it looks up the description TextView.
    setupPrivacyLink();

    UserManager userManager = AppServices.getInstance().getUserManager();
    EventBus eventBus = EventBus.getDefault();
    presenter = new ConsentPresenter(userManager, eventBus);
    presenter.attach(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    presenter.detach();
  }

  @Override
  public String getScreenName() {
    return "s_privacy_settings";
  }

  @Override
  public void onConsentCompleted() {
    Intent intent = new Intent(this, LaunchActivity.class);
    finish();
    startActivity(intent);
  }

  /**
   * The dialog is shown with an empty tag and has this activity as its listener, so its result
   * arrives in onServiceEnabled or onServiceDisabled.
   */
  @Override
  public void showConsentDialog(String dialogTag) {
    ConsentDialogFragment dialog = ConsentDialogFragment.newInstance(dialogTag);
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), "");
  }

  // region ConsentDialog Callbacks

  @Override
  public void onServiceEnabled(String dialogTag) {
    // The tag strings must equal the ones passed to showConsentDialog. Any other tag falls through
    // and does nothing.
    switch (dialogTag) {
      case "SERVICE_TYPE_GEOLOCATION":
        presenter.onGeolocationAccepted();
        break;
      case "SERVICE_TYPE_FITNESS":
        presenter.onFitnessAccepted();
        break;
      case "SERVICE_TYPE_DIAGNOSE":
        presenter.onDiagnoseAccepted();
        break;
    }
  }

  @Override
  public void onServiceDisabled(String rejectedDialogTag) {
    // A declined geolocation dialog only clears the loading state. The fitness and diagnose cases
    // call separate presenter steps.
    switch (rejectedDialogTag) {
      case "SERVICE_TYPE_GEOLOCATION":
        presenter.hideLoading();
        break;
      case "SERVICE_TYPE_FITNESS":
        presenter.onDiagnoseDeclinedStep();
        break;
      case "SERVICE_TYPE_DIAGNOSE":
        presenter.onDiagnoseDeclinedFinal();
        break;
    }
  }

  // endregion

  private void setupPrivacyLink() {
    // The link is found by searching the formatted body for the link text. If the body does not
    // contain it, a warning is logged and the text view keeps its layout text.
    final String privacyPolicyLinkText =
        getString(R.string.privacy_activate_services_description_privacy_policy_link_text);
    String body =
        getString(R.string.privacy_variable_activate_services_description, privacyPolicyLinkText);

    int linkStartPosition = body.indexOf(privacyPolicyLinkText);
    if (linkStartPosition == -1) {
      AppLog.warn(TAG, "Link text '" + privacyPolicyLinkText + "' not found in body '" + body
          + "'");
      return;
    }
    // The span covers exactly the link text: a 14-character link found at index 20 spans 20 to 34.
    // Its exclusive ends keep text inserted at either edge out of the span.
    int linkEndPosition = linkStartPosition + privacyPolicyLinkText.length();
    SpannableString spannableBody = new SpannableString(body);
    spannableBody.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        ExternalLinks.openUrl(getApplicationContext(),
            ExternalLinks.getPrivacyPolicyUrl(getApplicationContext()));
      }
    }, linkStartPosition, linkEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView descriptionTextView = (TextView) findViewById(R.id.activation_service_text_first);
    descriptionTextView.setText(spannableBody);
    // Without LinkMovementMethod the ClickableSpan would not receive clicks.
    descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  // region on*SettingClicked() methods

  public void onGeolocationSettingClicked(View view) {
    // A call from the geolocation checkbox itself, which has just toggled it, counts as a decline.
    // The listener is removed and the box made unclickable, so the decline is sent only once. A
    // call from any other view starts the consent step, and only while the box is unchecked.
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_geo_checkbox);
    if (view.getId() == R.id.activation_service_geo_checkbox) {
      checkBox.setOnClickListener(null);
      checkBox.setClickable(false);
      presenter.onGeolocationDeclined();
    } else if (!checkBox.isChecked()) {
      presenter.onGeolocationClicked();
    }
  }

  /**
   * Same decline-or-request rule as onGeolocationSettingClicked, applied to the fitness box.
   */
  public void onFitnessSettingClicked(View view) {
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_fitness_checkbox);
    if (view.getId() == R.id.activation_service_fitness_checkbox) {
      checkBox.setOnClickListener(null);
      checkBox.setClickable(false);
      presenter.onFitnessDeclined();
    } else if (!checkBox.isChecked()) {
      presenter.onFitnessClicked();
    }
  }

  /**
   * Same rule again, applied to the diagnose box.
   */
  public void onDiagnoseSettingClicked(View view) {
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_diagnose_checkbox);
    if (view.getId() == R.id.activation_service_diagnose_checkbox) {
      checkBox.setOnClickListener(null);
      checkBox.setClickable(false);
      presenter.onDiagnoseDeclined();
    } else if (!checkBox.isChecked()) {
      presenter.onDiagnoseClicked();
    }
  }

  // endregion

  // region ConsentView Callbacks

  @Override
  public User getConsents() {
    // Reads the current state of the three boxes into a User. The diagnose box fills the analytics
    // flag, and the acknowledged version is always 1.
    return new User.UserBuilder()
        .setGeoDataAllowed(
            ((CheckBox) findViewById(R.id.activation_service_geo_checkbox)).isChecked())
        .setFitnessDataAllowed(
            ((CheckBox) findViewById(R.id.activation_service_fitness_checkbox)).isChecked())
        .setAnalyticsAllowed(
            ((CheckBox) findViewById(R.id.activation_service_diagnose_checkbox)).isChecked())
        .setAcknowledgedIotpVersion(1)
        .build();
  }

  @Override
  public void setGeolocationConsent(boolean hasConsent) {
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_geo_checkbox);
    checkBox.setChecked(hasConsent);
    // Only a consented box gets the click listener. A false value unchecks the box but leaves any
    // listener already set.
    if (hasConsent) {
      checkBox.setOnClickListener(checkboxClickListener);
    }
  }

  @Override
  public void setFitnessConsent(boolean hasConsent) {
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_fitness_checkbox);
    checkBox.setChecked(hasConsent);
    if (hasConsent) {
      checkBox.setOnClickListener(checkboxClickListener);
    }
  }

  @Override
  public void setDiagnoseConsent(boolean hasConsent) {
    CheckBox checkBox = (CheckBox) findViewById(R.id.activation_service_diagnose_checkbox);
    checkBox.setChecked(hasConsent);
    if (hasConsent) {
      checkBox.setOnClickListener(checkboxClickListener);
    }
  }

  /**
   * Forwards to the presenter's consent step without reading any view state here.
   */
  public void onFinishButtonClicked(View view) {
    presenter.onConsentStepRequested();
  }

  @Override
  public void showConsentSaved() {
    DialogFragment dialog =
        ProgressDialogFragment.newInstance(R.string.privacy_saving_privacy_settings);
    // The progress fragment is also kept as a RequestErrorHandler, so hideLoading can end it. The
    // cast requires the fragment to implement that interface.
    savingDialog = (RequestErrorHandler) dialog;
    dialog.show(getSupportFragmentManager(), "iot_settings__tag");
  }

  @Override
  public void hideLoading() {
    if (savingDialog != null) {
      savingDialog.onRequestFinished();
    }
  }

  @Override
  public void showConsentRequired() {
    // Both warnings are joined with a blank line, and showWarningDialog then adds its question.
    String warningMessage = String.format(
        Locale.getDefault(),
        "%s\n\n%s",
        getString(R.string.iot_no_geolocation_warning),
        getString(R.string.iot_no_fitness_warning));
    showWarningDialog(warningMessage);
  }

  @Override
  public void showFitnessRequired() {
    showWarningDialog(getString(R.string.iot_no_geolocation_warning));
  }

  @Override
  public void showDiagnoseRequired() {
    showWarningDialog(getString(R.string.iot_no_fitness_warning));
  }

  /**
   * The error code is not read: every error shows the same no-network save message with a plain OK
   * button.
   */
  @Override
  public void showError(ErrorCode errorCode) {
    new AlertDialog
        .Builder(this, R.style.LightDialogTheme)
        .setTitle(R.string.general_error_connection_title)
        .setMessage(R.string.general_error_no_network_save_description)
        .setPositiveButton(R.string.general_ok, null)
        .create()
        .show();
  }

  /**
   * Appends the continue-anyway question after a blank line. Yes saves and continues through the
   * presenter; No only closes the dialog and keeps the user on this screen.
   */
  private void showWarningDialog(String leadingMessage) {
    String message = String.format(
        Locale.getDefault(),
        "%s\n\n%s",
        leadingMessage,
        getString(R.string.iot_continue_anyway_question));
    new AlertDialog
        .Builder(this, R.style.LightDialogTheme)
        .setTitle(R.string.iot_please_note)
        .setMessage(message)
        .setNegativeButton(R.string.general_no, null)
        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            presenter.saveConsentAndContinue();
          }
        })
        .show();
  }
  // endregion
}
