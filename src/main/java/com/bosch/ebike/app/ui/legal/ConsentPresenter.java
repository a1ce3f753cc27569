/*
 * Drives the consent screen for geolocation, fitness and diagnose data. attach registers with the
 * EventBus and fills the switches from the current user. Clicks open a consent dialog, and the
 * dialog answers set the matching switch on the view. Finishing reads the consents back from the
 * view, warns when geolocation or fitness is off, and otherwise saves them. The saving flag ties
 * the later user-update events to that save.
 */
package com.bosch.ebike.app.ui.legal;

import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Leads the user through the consents for the IoT services (geolocation, fitness and diagnose
 * data) and saves them on the user profile.
 */
public class ConsentPresenter implements PresenterBase<ConsentView> {

    /**
     * These strings match the service types handled by ConsentDialogFragment.
     */
    private static final String GEOLOCATION = "SERVICE_TYPE_GEOLOCATION";
    private static final String FITNESS = "SERVICE_TYPE_FITNESS";
    private static final String DIAGNOSE = "SERVICE_TYPE_DIAGNOSE";

    private final UserManager userManager;
    private final EventBus eventBus;
    private ConsentView view;
    /**
     * True only between starting a save and receiving its completed or failed event, so update
     * events from elsewhere are ignored.
     */
    private boolean saving;

    public ConsentPresenter(UserManager userManager, EventBus eventBus) {
        this.userManager = userManager;
        this.eventBus = eventBus;
    }

    @Override
    public void attach(ConsentView view) {
        this.view = view;
        // EventBus throws when an object registers twice, so a repeated attach is guarded.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // The screen starts from the consents the user already gave.
        User user = userManager.getCurrentUser();
        // Without a current user, the switches keep whatever state the view already has.
        if (user != null) {
            view.setGeolocationConsent(user.isGeoDataAllowed());
            view.setFitnessConsent(user.isFitnessDataAllowed());
            view.setDiagnoseConsent(user.isAnalyticsAllowed());
        }
    }

    @Override
    public void detach() {
        // The view is cleared here, which is why the event handlers check it for null.
        eventBus.unregister(this);
        view = null;
    }

    public void onGeolocationClicked() {
        view.showConsentDialog(GEOLOCATION);
    }

    public void onFitnessClicked() {
        view.showConsentDialog(FITNESS);
    }

    public void onDiagnoseClicked() {
        view.showConsentDialog(DIAGNOSE);
    }

    public void onGeolocationAccepted() {
        view.setGeolocationConsent(true);
    }

    public void onFitnessAccepted() {
        view.setFitnessConsent(true);
    }

    public void onDiagnoseAccepted() {
        view.setDiagnoseConsent(true);
    }

    public void onGeolocationDeclined() {
        view.setGeolocationConsent(false);
    }

    public void onFitnessDeclined() {
        view.setFitnessConsent(false);
    }

    public void onDiagnoseDeclined() {
        view.setDiagnoseConsent(false);
    }

    /**
     * The fitness consent dialog was declined.
     */
    public void onDiagnoseDeclinedStep() {
        // Sets the fitness consent, as the comment above states.
        view.setFitnessConsent(false);
    }

    /**
     * The diagnose consent dialog was declined.
     */
    public void onDiagnoseDeclinedFinal() {
        view.setDiagnoseConsent(false);
    }

    public void hideLoading() {
        view.hideLoading();
    }

    /**
     * The user wants to finish: missing geolocation or fitness consents are warned about first,
     * otherwise the consents are saved.
     */
    public void onConsentStepRequested() {
        User consents = view.getConsents();
        boolean geolocation = consents.isGeoDataAllowed();
        boolean fitness = consents.isFitnessDataAllowed();
        // Only the geolocation and fitness values are checked here, so the diagnose value is not
        // needed to reach the save.
        if (!geolocation && !fitness) {
            view.showConsentRequired();
        } else if (!geolocation) {
            view.showFitnessRequired();
        } else if (!fitness) {
            view.showDiagnoseRequired();
        } else {
            saveConsentAndContinue();
        }
    }

    /**
     * Saves the consents shown on the screen on the current user.
     */
    public void saveConsentAndContinue() {
        User consents = view.getConsents();
        // Starts from the current user so that profile fields other than the consents and the
        // acknowledged version stay as they are.
        User updated = new User.UserBuilder(userManager.getCurrentUser())
                .setGeoDataAllowed(consents.isGeoDataAllowed())
                .setFitnessDataAllowed(consents.isFitnessDataAllowed())
                .setAnalyticsAllowed(consents.isAnalyticsAllowed())
                .setAcknowledgedIotpVersion(consents.getAcknowledgedIotpVersion())
                .build();
        // Set before the request starts, so an answer arriving quickly is still matched to this
        // save.
        saving = true;
        view.showConsentSaved();
        // Answered by UserUpdateCompletedEvent or UserUpdateRequestFailedEvent.
        userManager.handleAuthError(updated);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateCompletedEvent(UserUpdateCompletedEvent event) {
        // Both handlers clear saving first, so only the first answer to a save reaches the view.
        if (saving && view != null) {
            saving = false;
            view.hideLoading();
            view.onConsentCompleted();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateRequestFailedEvent(UserUpdateRequestFailedEvent event) {
        if (saving && view != null) {
            saving = false;
            view.hideLoading();
            view.showError(event.getErrorCode());
        }
    }
}
