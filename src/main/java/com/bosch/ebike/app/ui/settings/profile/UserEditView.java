/*
 * Operations the profile edit presenter calls on its screen. They cover rendering and binding
 * users, building the edited copy used for change detection, toggling password fields and
 * watchers, and showing progress, errors and the unsaved-changes prompt.
 */
package com.bosch.ebike.app.ui.settings.profile;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.User;

interface UserEditView {

    void showUser(User user);

    void bindUser(User user);

    void setSaveEnabled(boolean isLicensed);

    void showPasswordUpdated();

    void setPasswordsEnabled(boolean checked);

    void setPasswordFieldsLocked(boolean checked);

    void hideSaveProgress();

    void showPasswordUpdateError(ErrorCode errorCode);

    void setEditing(boolean isOkay);

    void showSaveProgress();

    void onPasswordUpdated();

    void closeScreen();

    /**
     * Given the stored user, returns the copy that the presenter compares against it to detect
     * unsaved edits.
     */
    User getEditedUser(User user);

    void showNetworkError(ErrorCode errorCode);

    void showInvalidInput();

    void showUnsavedChangesDialog();

    void addTextWatchers();

    void removeTextWatchers();

    void showCurrentPasswordEmpty();

    void showNewPasswordEmpty();

    void showCurrentPasswordInvalid();

    void showNewPasswordInvalid();

    void clearCurrentPasswordError();

    void clearNewPasswordError();

    void showGenericError(ErrorCode errorCode);
}
