package com.bosch.ebike.app.ui.legal;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.User;

/**
 * Screen asking the consents for the IoT services, driven by {@link ConsentPresenter}.
 */
public interface ConsentView {
    /**
     * @return a user holding only the consents the screen shows now
     */
    User getConsents();

    /**
     * Updates only what the screen shows; the user's choice is read back through getConsents.
     */
    void setGeolocationConsent(boolean hasConsent);

    void setFitnessConsent(boolean hasConsent);

    void setDiagnoseConsent(boolean hasConsent);

    /**
     * Asks for the consent of one service (SERVICE_TYPE_GEOLOCATION, _FITNESS or _DIAGNOSE).
     */
    void showConsentDialog(String dialogTag);

    /** Neither geolocation nor fitness data are allowed. */
    void showConsentRequired();

    /** Geolocation data are not allowed. */
    void showFitnessRequired();

    /** Fitness data are not allowed. */
    void showDiagnoseRequired();

    /** The consents are being saved. */
    void showConsentSaved();

    void hideLoading();

    /**
     * Reports a failed request by its error code.
     */
    void showError(ErrorCode errorCode);

    /** The consents were saved: the screen moves on. */
    void onConsentCompleted();
}
