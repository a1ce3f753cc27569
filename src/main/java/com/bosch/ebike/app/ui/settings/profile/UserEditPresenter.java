/*
 * Drives the profile edit screen by comparing the user loaded from the user manager with the copy
 * the view builds from its inputs. From that comparison it decides whether to send an update, ask
 * about unsaved changes or close the screen. attachView registers on the EventBus and requests a
 * refresh; results come back as subscribed main-thread events that update the stored user or the
 * view. Password changes also go through the user manager, and the view shows their success or
 * failure events. Methods that use the view must run between attachView and detachView, because
 * detachView unregisters and drops the view.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.base.AnalyticsHelper;
import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UpdatePasswordCompletedEvent;
import com.bosch.ebike.app.common.user.events.UpdatePasswordFailedEvent;
import com.bosch.ebike.app.common.user.events.UpdateUserRequest;
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.SecureString;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserEditPresenter implements PresenterBase<UserEditView> {
    private final static String TAG = "h";

    private final UserManager userRepository;
    /**
     * Consulted only for the licence check in onDeleteAccountClicked.
     */
    private final BikeLicenseChecker preferences;
    private UserEditView view;
    private final EventBus eventBus;

    /**
     * Baseline for change detection, replaced on each UserLoginCompletedEvent.
     */
    private User user;

    UserEditPresenter(EventBus eventBus, UserManager userRepository,
                      BikeLicenseChecker preferences) {
        this.eventBus = eventBus;
        this.userRepository = userRepository;
        this.preferences = preferences;
        user = new User.UserBuilder().build(); // Edited user -- initializing to dummy value
    }

    @Override
    public void attachView(UserEditView view) {
        this.view = view;
        // The guard avoids registering a second time when attachView runs again without
        // detachView, which EventBus would reject.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // The refresh is requested after registering so that its completion event reaches
        // onUserLoadedEvent.
        userRepository.refreshUser();
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        view = null;
    }

    void onDeleteAccountClicked() {
        // Saving is enabled only when the bike licence check passes.
        view.setSaveEnabled(preferences.isBikeLicensed());
    }

    void onPasswordUpdateRequested() {
        User editedUser = view.getEditedUser(user);
        view.bindUser(editedUser); // Pass changed user fields to the view
    }

    void saveChanges(Context context, AnalyticsActivity activity) {
        // The network check comes first, so nothing is compared or sent while offline.
        if (!AppUtils.isNetworkConnected(context)) {
            view.showNetworkError(ErrorCode.NO_NETWORK);
            return;
        }

        User editedUser = view.getEditedUser(user);
        // Equality decides the path: a changed user triggers the update and an analytics event,
        // and an unchanged one closes the screen at once.
        if (!user.equals(editedUser)) {
            // Send user update only if there are any changes
            sendUserUpdate();
            String oldLanguage = user.getLanguage();
            String newLanguage = editedUser.getLanguage();
            Bundle bundle = new Bundle();
            bundle.putString("language", AnalyticsHelper.joinWithArrow(oldLanguage, newLanguage));
            // Case-insensitive comparison, e.g. "en" to "EN" logs language_updated 0 and "en" to
            // "de" logs 1.
            if (oldLanguage.toLowerCase().equals(newLanguage.toLowerCase())) {
                bundle.putInt("language_updated", 0);
            } else {
                bundle.putInt("language_updated", 1);
            }
            activity.logEvent("s_user_edit", bundle);
        } else {
            // Otherwise just leave the screen
            view.closeScreen();
        }
    }

    void onResumeCheck() {
        User editedUser = view.getEditedUser(user);
        // Same comparison as saveChanges: pending edits open the unsaved-changes prompt, otherwise
        // the screen closes.
        if (!user.equals(editedUser)) {
            view.showUnsavedChangesDialog();
        } else {
            view.closeScreen();
        }
    }

    /**
     * True shows the password-updated state; false unlocks the password fields and re-adds the
     * text watchers.
     */
    void setPasswordEditing(boolean isEditing) {
        if (isEditing) {
            view.showPasswordUpdated();
        } else {
            view.setPasswordFieldsLocked(false);
            view.addTextWatchers();
        }
    }

    /**
     * When checked, this enables and locks the password fields and removes the watchers; when
     * unchecked, it adds the watchers back.
     */
    void onPasswordEditToggled(boolean checked) {
        view.setPasswordsEnabled(checked);
        view.setPasswordFieldsLocked(checked);
        if (checked) {
            view.removeTextWatchers();
        } else {
            view.addTextWatchers();
        }
    }

    /**
     * Both passwords go through the same checks. An empty value or one failing hasAtLeastTwoChars
     * gives the empty error, and a failed hasMinLengthMatching gives the invalid error; otherwise
     * the error is cleared. Each field gets its own message, and editing is enabled only when both
     * pass.
     */
    void validatePasswords(String currentPassword, String newPassword) {
        boolean isCurrentOkay = true;
        boolean isNewOkay = true;
        if (TextUtils.isEmpty(currentPassword) || !AppUtils.hasAtLeastTwoChars(currentPassword)) {
            isCurrentOkay = false;
            view.showCurrentPasswordEmpty();
        } else if (!AppUtils.hasMinLengthMatching(currentPassword)) {
            isCurrentOkay = false;
            view.showCurrentPasswordInvalid();
        } else {
            view.clearCurrentPasswordError();
        }

        if (TextUtils.isEmpty(newPassword) || !AppUtils.hasAtLeastTwoChars(newPassword)) {
            isNewOkay = false;
            view.showNewPasswordEmpty();
        } else if (!AppUtils.hasMinLengthMatching(newPassword)) {
            isNewOkay = false;
            view.showNewPasswordInvalid();
        } else {
            view.clearNewPasswordError();
        }

        view.setEditing(isCurrentOkay && isNewOkay);
    }

    private void sendUserUpdate() {
        // Takes a fresh edited copy, shows progress and hands the copy to the user manager's
        // handleAuthError. The outcome arrives as one of the subscribed events below, which hide
        // the progress or close the screen.
        User editedUser = view.getEditedUser(user);
        view.showSaveProgress();
        userRepository.handleAuthError(editedUser);
    }

    void changePassword(SecureString currentPassword, SecureString newPassword) {
        User editedUser = view.getEditedUser(user);
        view.bindUser(editedUser); // Pass changed user fields to the view
        // The edited profile fields are sent along with the password request.
        userRepository.changePassword(editedUser, currentPassword, newPassword);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoadedEvent(UserLoginCompletedEvent event) {
        // The stored user becomes the new comparison baseline before the view is refreshed.
        user = event.getUser();
        view.showUser(user);
        view.bindUser(user);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateRequestFailedEvent(UserUpdateRequestFailedEvent event) {
        AppLog.warn(TAG, "Send user update request failed: " + event.getErrorCode());
        view.hideSaveProgress();
        // INVALID_INPUT_DATA gets its own message, NO_NETWORK and ENDPOINT_NOT_FOUND share the
        // network message, and any other code shows a generic error.
        switch (event.getErrorCode()) {
            case INVALID_INPUT_DATA:
                view.showInvalidInput();
                break;
            case NO_NETWORK:
            case ENDPOINT_NOT_FOUND:
                view.showNetworkError(event.getErrorCode());
                break;
            default:
                view.showGenericError(event.getErrorCode());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFetchUserRequestFailedEvent(UpdateUserRequest event) {
        AppLog.info(TAG, "User update was successful, but fetch/refresh of user data failed.");
        view.closeScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateCompletedEvent(UserUpdateCompletedEvent event) {
        AppLog.info(TAG, "User update completed successfully");
        view.closeScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePasswordFailedEvent(UpdatePasswordFailedEvent event) {
        AppLog.warn(TAG, "Failed to update user password: " + event.getErrorCode());
        view.showPasswordUpdateError(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePasswordCompletedEvent(UpdatePasswordCompletedEvent event) {
        AppLog.info(TAG, "User password update completed successfully");
        // The view is notified of the new password before the screen closes.
        view.onPasswordUpdated();
        view.closeScreen();
    }

    /**
     * Nothing to do on resume.
     */
    @Override
    public void onResume() {}
}
