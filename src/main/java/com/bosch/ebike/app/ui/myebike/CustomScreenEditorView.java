/*
 * Operations the editor presenter calls to draw screens, toggle the save button and progress, open
 * tile selection or the unsaved-changes dialog, close or navigate, and report save outcomes
 * separately for the device link and the cloud.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.system.CustomScreen;

import java.util.Collection;
import java.util.Set;

public interface CustomScreenEditorView {

    void hideProgress();

    void showProgress();

    void navigateTo( CustomScreensActivity.Mode mode );

    void showTileSelection( CustomScreen.Position pos, Collection<CustomScreen.TileContent> availableContent,
            Set<CustomScreen.TileContent> selectedItems );

    void showScreen( CustomScreen screen, CustomScreen previousScreen );

    void setSaveEnabled( boolean canSave );

    void showUnsavedChangesDialog( boolean canSave );

    void close();

    void showSaveResult( CustomScreensActivity.Mode mode, boolean bleSaveSuccessful,
            boolean cloudSuccessful );
}
