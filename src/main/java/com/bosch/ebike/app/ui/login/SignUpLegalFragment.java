/*
 * Full-screen dialog that repeats the user's sign-up details beside the legal texts and holds back
 * an accept button until consent boxes are checked. newInstance stores the three user strings as
 * arguments, onCreate reads them back, and onCreateView fills every section, most of them through
 * CountryFlags.setClickableText with a list of link text and span pairs. Accept is enabled only
 * when the terms box is checked and, if the Italian clause box is shown, that box too. Pressing it
 * dismisses the dialog and then calls the listener given to setListener.
 */
package com.bosch.ebike.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.CommonFlags;
import com.bosch.ebike.app.common.util.ExternalLinks;
import com.bosch.ebike.app.ui.legal.ImprintActivity;
import com.bosch.ebike.app.util.CountryFlags;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides an interface to show SIGN UP registration details.
 */
public class SignUpLegalFragment extends android.support.v4.app.DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreate. Android restores fragment arguments when it
     * recreates the fragment, so the user details survive recreation without a custom constructor.
     */
    private static final String EMAIL_ARG = "email_arg";
    private static final String LAST_NAME_ARG = "last_name_arg";
    private static final String FIRST_NAME_ARG = "first_name_arg";
    private String firstName;
    private String lastName;
    private String email;
    private LegalAcceptListener legalAcceptListener;
    /**
     * termsAccepted and unfairClausesAccepted mirror their checkboxes. italyRequired is set only
     * when the Italian box is shown, and isAcceptEnabled combines all three.
     */
    private boolean termsAccepted;
    private boolean italyRequired;
    private boolean unfairClausesAccepted;

    /**
     * Gets setup of fragment argument.
     * @param firstname user entered first name
     * @param lastname user entered last name
     * @param email email entered by user
     * @return created fragment object.
     */
    public static SignUpLegalFragment newInstance(String firstname, String lastname, String email) {
        // The user details go into the arguments Bundle rather than fields, so onCreate can read
        // them back after any recreation.
        SignUpLegalFragment signUpLegalFragment = new SignUpLegalFragment();
        Bundle bundle = new Bundle();
        bundle.putString(FIRST_NAME_ARG, firstname);
        bundle.putString(LAST_NAME_ARG, lastname);
        bundle.putString(EMAIL_ARG, email);
        signUpLegalFragment.setArguments(bundle);
        return signUpLegalFragment;
    }

    /**
     * Sets listener to the fragment.
     */
    public void setListener(LegalAcceptListener legalAcceptListener) {
        this.legalAcceptListener = legalAcceptListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so the dialog keeps its normal frame and takes
        // the app theme.
        setStyle(0,R.style.AppTheme);
        // getArguments() is only filled when the fragment comes from newInstance; a fragment built
        // another way has no arguments and fails here.
        firstName = getArguments().getString(FIRST_NAME_ARG);
        lastName = getArguments().getString(LAST_NAME_ARG);
        email = getArguments().getString(EMAIL_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.signup_legal_dialog, container, false);
        String ruleTitle = getString(R.string.general_sign_up);
        Toolbar toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        // Closing through the toolbar only dismisses; the accept listener is not called.
        toolbar.setNavigationOnClickListener(v -> onCloseClicked(v));
        toolbar.setTitle(ruleTitle);

        bindUserDetails(contentView);
        bindServiceDescription(contentView);
        bindProviderInfo(contentView);
        bindCharges(contentView);
        bindDurationTermination(contentView);
        bindPrivacyPolicy(contentView);
        // Both branches fill the same terms TextView. With CommonFlags.debugEnabled set it gets a
        // single terms link; otherwise it gets terms, cancellation policy and consumer information
        // links.
        if (CommonFlags.debugEnabled) {
            bindTermsAndConditions(contentView);
        } else {
            bindTermsCancellationConsumer(contentView);
        }

        Button acceptButton = (Button) contentView.findViewById(R.id.signup_legal_button);
        acceptButton.setOnClickListener(v -> onAcceptClicked(v));
        // Starts disabled. Only the checkbox listeners below change it, and each one asks
        // isAcceptEnabled.
        acceptButton.setEnabled(false);

        // The country comes from the device's default locale. For example, it_IT gives "IT", which
        // adds the Italian clause checkbox, but only when CommonFlags.debugEnabled is also true.
        Locale phoneLocale = Locale.getDefault();
        String country = phoneLocale.getCountry();

        if (CommonFlags.debugEnabled) {
            if (country.equals("IT")) {
                this.italyRequired = true;
                bindItalyUnfairClauses(contentView);
                CheckBox itallyCheckBox =
                        (CheckBox) contentView
                                .findViewById(R.id.signup_legal_italy_unfair_clauses_checkbox);
                // The lambda captures acceptButton so a change to the box can recompute the button
                // state at once.
                itallyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                        onItalyCheckChanged(acceptButton, buttonView, isChecked));
            }
        }

        CheckBox termsCheckbox = (CheckBox) contentView
                .findViewById(R.id.signup_legal_termsconditions_cancellationpolicy_consumerinfo_checkbox);
        // The listener is attached before the reset below. If the inflated box is already checked,
        // unchecking it also clears termsAccepted and disables the button.
        termsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTermsCheckChanged(acceptButton, buttonView, isChecked));
        // CompoundButton fires its listener only on an actual state change, so on an unchecked box
        // this call does nothing.
        termsCheckbox.setChecked(false);

        return contentView;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * The dialog is dismissed before the listener is told. The listener is called without a null
     * check, so setListener must run before the user can accept.
     */
    private void onAcceptClicked(View v) {
        dismiss();
        legalAcceptListener.onAccepted();
    }


    private void onItalyCheckChanged(Button acceptButton, CompoundButton buttonView,
                                     boolean isChecked) {
        this.unfairClausesAccepted = isChecked;
        acceptButton.setEnabled(isAcceptEnabled());
    }

    private void onTermsCheckChanged(Button acceptButton, CompoundButton buttonView,
                                     boolean isChecked) {
        this.termsAccepted = isChecked;
        acceptButton.setEnabled(isAcceptEnabled());
    }

    /**
     * validates if Accept button can be enabled or not.
     * @return true if all conditions are valid
     *          false otherwise
     */
    private boolean isAcceptEnabled() {
        // Terms are always required; the unfair clauses are required only when italyRequired is
        // set. Traces: terms true and italyRequired false gives true; terms true, italyRequired
        // true and clauses false gives false; terms false gives false whatever the rest.
        return this.termsAccepted && !(this.italyRequired && !this.unfairClausesAccepted);
    }

    /**
     * sets the text view with user information provided in the sign up screen.
     */
    private void bindUserDetails(View contentView) {
        // Fills three plain labels with the values read from the arguments in onCreate, so it must
        // run after onCreate.
        TextView userFirstName = (TextView) contentView.findViewById(R.id.signup_legal_first_name);
        TextView userLastName = (TextView) contentView.findViewById(R.id.signup_legal_last_name);
        TextView userEmail = (TextView) contentView.findViewById(R.id.signup_legal_email);
        userFirstName.setText(firstName);
        userLastName.setText(lastName);
        userEmail.setText(email);
    }

    private void bindServiceDescription(View contentView) {
        TextView serviceDescriptionLink =
                (TextView) contentView
                        .findViewById(R.id.signup_legal_key_features_features_text);
        // The span opens the service description URL, which ExternalLinks builds from the current
        // context, in an external viewer.
        ClickableSpan serviceDescession = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getServiceDescriptionUrl(getContext()));
            }
        };
        // Each pair joins the visible link text to the span run when it is tapped. The list goes
        // to CountryFlags.setClickableText together with the string resource for this label.
        List<Pair<String, ClickableSpan>> spans = new ArrayList<>();
        spans.add(Pair.create(getString(R.string.general_service_description),
                serviceDescession));
        CountryFlags.setClickableText(getContext(), serviceDescriptionLink, spans,
                R.string.legal_variable_service_description);
    }

    private void bindProviderInfo(View contentView) {
        TextView providerInfoLink =
                (TextView) contentView
                        .findViewById(R.id.signup_legal_key_features_provider_text);
        ClickableSpan providerTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Unlike the other links, this one stays in the app and starts ImprintActivity.
                Intent intent = new Intent(getContext(), ImprintActivity.class);
                startActivity(intent);
            }
        };
        List<Pair<String, ClickableSpan>> spans = new ArrayList<>();
        spans.add(Pair.create(getString(R.string.general_corporate_information_bosch_gmbh),
                providerTerms));
        CountryFlags.setClickableText(getContext(), providerInfoLink, spans,
                R.string.legal_variable_corporate_information);
    }

    private void bindCharges(View contentView) {
        TextView chargesLinks =
                (TextView) contentView
                        .findViewById(R.id.signup_legal_key_features_charges_text);
        // Charges and duration are plain text with no links, set straight from string resources.
        chargesLinks.setText(getString(R.string.legal_service_charges));

    }

    private void bindDurationTermination(View contentView) {
        TextView durationTermination =
                (TextView) contentView
                        .findViewById(R.id.signup_legal_key_features_duration_termination_text);
        durationTermination.setText(getString(R.string.legal_signup_duration_termination));
    }

    private void bindPrivacyPolicy(View contentView) {
        TextView privacyPolicyLink =
                (TextView) contentView
                        .findViewById(R.id.signup_legal_privacy_policy_text);
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getPrivacyPolicyUrl(getContext()));
            }
        };
        List<Pair<String, ClickableSpan>> spans = new ArrayList<>();
        spans.add(Pair.create(getString(R.string.account_privacy_policy),
                privacyPolicy));
        CountryFlags.setClickableText(getContext(), privacyPolicyLink, spans,
                R.string.legal_variable_privacypolicy);
    }


    private void bindTermsAndConditions(View contentView) {
        TextView termsAndConditionsLabel = (TextView) contentView.
                findViewById(R.id.signup_legal_terms_of_conditions_textview);
        ClickableSpan termsAndConditions = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getTermsAndConditionsUrl(getContext()));
            }
        };
        List<Pair<String, ClickableSpan>> spans = new ArrayList<>();
        spans.add(Pair.create(getString(R.string.general_terms_and_conditions),
                termsAndConditions));
        CountryFlags.setClickableText(getContext(), termsAndConditionsLabel, spans,
                R.string.account_variable_agree_terms_conditions_description);
    }

    private void bindTermsCancellationConsumer(View contentView) {
        TextView  termsLabel = (TextView) contentView.
                findViewById(R.id.signup_legal_terms_of_conditions_textview);
        // The three spans below are added to the list in the order terms, cancellation policy,
        // consumer information, each paired with its own link text.
        ClickableSpan termsAndConditions = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getTermsAndConditionsUrl(getContext()));
            }
        };
        // This span opens the terms and conditions URL, the same URL as the first span.
        ClickableSpan cancellationPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getTermsAndConditionsUrl(getContext()));
            }
        };
        ClickableSpan consumerInformation = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getConsumerInformationUrl(getContext()));
            }
        };
        List<Pair<String, ClickableSpan>> spans = new ArrayList<>();
        spans.add(Pair.create(getString(R.string.general_terms_and_conditions),
                termsAndConditions));
        spans.add(Pair.create(getString(R.string.general_cancellation_policy),
                cancellationPolicy));
        spans.add(Pair.create(getString(R.string.general_consumer_information),
                consumerInformation));
        CountryFlags.setClickableText(getContext(), termsLabel, spans,
                R.string.legal_variable_termsconditions_cancellationpolicy_consumerinfo);

    }



    private void bindItalyUnfairClauses(View contentView) {
        // The Italian clause section is made visible only here. When this method is not called,
        // the section keeps the visibility its layout gives it.
        contentView
                .findViewById(R.id.signup_legal_italy_unfair_clauses_checkbox_layout).setVisibility(View.VISIBLE);
        TextView bindItalyUnfairClausesLink = (TextView) contentView.
                findViewById(R.id.signup_legal_italy_unfair_clauses_text_view);
        ClickableSpan italyUnfairClauses = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ExternalLinks.openUrl(getContext(),
                        ExternalLinks.getUnfairClausesUrl(getContext()));
            }
        };
        List<Pair<String, ClickableSpan>> spansForItaly = new ArrayList<>();
        spansForItaly.add(Pair.create(getString(R.string.legal_careful_reading),
                italyUnfairClauses));
        CountryFlags.setClickableText(getContext(), bindItalyUnfairClausesLink, spansForItaly,
                R.string.legal_variable_unfair_clauses);
    }

    /**
     * Represents basic interface that user can implement to perform action on accept button.
     */
    public interface LegalAcceptListener {
        /**
         * Called once, after the dialog has been dismissed through the accept button.
         */
        public void onAccepted();
    }

}
