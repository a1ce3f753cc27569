/*
 * Callbacks that ActivityDetailsPresenter uses to show dialogs and errors and to close the details
 * screen.
 */
package com.bosch.ebike.app.ui.activities;

import com.bosch.ebike.app.common.rest.ErrorCode;

public interface ActivityDetailsView {
    void dismissProfileDialog();

    void showRenameDialog(ActivityListItem activity);

    void showDeleteDialog(ActivityListItem activity);

    void showRenameError(ErrorCode errorCode);

    void showProfileDialog(int messageId);

    void finishScreen();

    void showLoadError(ErrorCode errorCode);
}
