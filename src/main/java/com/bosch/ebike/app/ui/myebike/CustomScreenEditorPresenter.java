/*
 * Drives the custom screen editor. It keeps a private copy of the bike's ride or fitness screens,
 * keyed by layout, and lets the view switch layouts and replace tiles. It writes the chosen layout
 * and screen back as a rebuilt Bike through DeviceSyncManager. Every edit goes through
 * applyScreen, which redraws only when the screen really changed and always recomputes whether
 * saving is allowed. attachView must run before any call that touches the view. A save is matched
 * to its completion event by an identity token.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.CustomScreen;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

import java.util.EnumMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomScreenEditorPresenter implements PresenterBase<CustomScreenEditorView> {

    private final DeviceSyncManager systemManager;
    private final EventBus eventBus;
    private final CustomScreensActivity.Mode mode;
    /**
     * Copy of the profile's screens keyed by layout. Edits replace entries here and leave the
     * profile untouched until save rebuilds it.
     */
    private final EnumMap<CustomScreen.Layout, CustomScreen> screensByLayout;
    /**
     * Identity of the latest save request. It stays null until the first save, so completion
     * events that arrive earlier are ignored.
     */
    private Object saveToken = null;
    private CustomScreenEditorView view;
    private CustomScreen.Layout layout;
    private Bike profile;
    /**
     * Baseline for hasChanges: the active layout's screen at construction or at the last save.
     * setLayout does not move it, so switching to a layout whose screen differs from it counts as
     * an unsaved change.
     */
    private CustomScreen savedScreen;

    CustomScreenEditorPresenter(
            DeviceSyncManager systemManager, EventBus eventBus, CustomScreensActivity.Mode mode, Bike profile ) {
        this.mode = mode;

        // The mode picks which active layout and which screen set are edited. Any other mode
        // throws here, before the remaining fields are assigned.
        switch( this.mode ) {
            case EDIT_RIDE_SCREENS:
                layout = profile.getActiveCustomRideScreenLayout();
                screensByLayout = new EnumMap<CustomScreen.Layout, CustomScreen>(profile.getCustomRideScreens());
                break;
            case EDIT_FITNESS_SCREENS:
                layout = profile.getActiveCustomFitnessScreenLayout();
                screensByLayout = new EnumMap<CustomScreen.Layout, CustomScreen>(profile.getCustomFitnessScreens());
                break;
            default:
                throw new IllegalArgumentException( "Unsupported mode: " + mode );
        }
        this.systemManager = systemManager;
        this.eventBus = eventBus;
        this.profile = profile;
        this.savedScreen = screensByLayout.get( layout );
    }

    @Override
    public void attachView( CustomScreenEditorView view ) {
        this.view = view;
        if( !eventBus.isRegistered( this ) ) {
            eventBus.register( this );
        }
        // Passing null forces showScreen, so the view draws the initial screen and gets its first
        // save-button state.
        applyScreen( null );
    }

    @Override
    public void detachView() {
        eventBus.unregister( this );
        view = null;
    }

    public void refreshSaveState() {
        view.setSaveEnabled( canSave() );
    }

    /**
     * With changes pending, the dialog learns whether saving is possible, because an invalid
     * screen can still differ from the baseline.
     */
    public void onDoneClicked() {
        if( hasChanges() ) {
            view.showUnsavedChangesDialog( canSave() );
        } else {
            view.close();
        }
    }

    public void onBackClicked() {
        view.close();
    }

    /**
     * Edits made under the previous layout stay in screensByLayout, so switching back shows them
     * again.
     */
    void setLayout( CustomScreen.Layout layout ) {
        CustomScreen oldValue = currentScreen();
        this.layout = layout;

        applyScreen( oldValue );
    }

    void onTileSelected( CustomScreen.Position pos ) {
        CustomScreen screen = currentScreen();
        view.showTileSelection( pos, screen.getAvailableContents( pos, true ), screen.getSelectedContents() );
    }

    void setTile( CustomScreen.TileContent tileContent, CustomScreen.Position position ) {
        // A rejected tile leaves the screen, the view and the save state untouched.
        if( !currentScreen().canSetTile( tileContent, position ) ) {
            return;
        }

        // Captured before the put so that applyScreen can compare the old and new screen and skip
        // redrawing when withTile gave an equal one.
        CustomScreen oldValue = currentScreen();
        screensByLayout.put( layout, currentScreen().withTile( tileContent, position ) );

        applyScreen( oldValue );
    }

    public void save() {
        if( !canSave() ) {
            return;
        }
        // The button is disabled and progress is shown before dispatch, so another tap cannot
        // start a second save. onBikesSavedEvent hides the progress.
        view.setSaveEnabled( false );
        view.showProgress();

        // The timestamp is stored as a decimal millisecond string; for example, 1700000000000
        // becomes "1700000000000".
        long now = System.currentTimeMillis();
        switch( mode ) {
            case EDIT_RIDE_SCREENS:
                // Only the active layout and its screen go into the rebuilt profile. Screens
                // edited under other layouts stay only in screensByLayout.
                profile = new Bike.Builder( profile )
                        .withActiveRideScreenLayout( layout )
                        .addCustomRideScreen( currentScreen() )
                        .withFavoriteScreenBikeTimestamp( String.valueOf(now) )
                        .build();
                // A fresh Object for each save, so only the completion event carrying this exact
                // instance is handled.
                saveToken = new Object();
                this.systemManager.addDevice( saveToken, profile );
                // The baseline moves to the saved screen at once, so hasChanges turns false before
                // the sync result arrives.
                savedScreen = screensByLayout.get( layout );
                break;
            case EDIT_FITNESS_SCREENS:
                profile = new Bike.Builder( profile )
                        .withActiveFitnessScreenLayout( layout )
                        .addCustomFitnessScreen( currentScreen() )
                        .withFavoriteScreenFitnessTimestamp( String.valueOf(now) )
                        .build();
                saveToken = new Object();
                this.systemManager.addDevice( saveToken, profile );
                savedScreen = screensByLayout.get( layout );
                break;
            default:
                throw new IllegalArgumentException( "Unsupported mode: " + mode );
        }
    }

    public void onCloseClicked() {
        view.close();
    }

    public void onAddClicked() {
        view.navigateTo( mode );
    }

    private void applyScreen( CustomScreen previousScreen ) {
        // Null means a first draw. Otherwise the view redraws only when equals reports a real
        // change, and it receives the previous screen alongside the new one.
        if( previousScreen == null || !previousScreen.equals( currentScreen() ) ) {
            view.showScreen( currentScreen(), previousScreen );
        }
        view.setSaveEnabled( canSave() );
    }

    private CustomScreen currentScreen() {
        return screensByLayout.get( layout );
    }

    private boolean canSave() {
        return isScreenValid() && hasChanges();
    }

    private boolean isScreenValid() {
        return currentScreen().isValid();
    }

    private boolean hasChanges() {
        // For example, after saving under layout A, switching to layout B makes this true unless
        // B's screen equals A's.
        return !savedScreen.equals( currentScreen() );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesSavedEvent( ObjectFlagsEvent event ) {
        // Identity comparison: events from other saves, and events arriving before any save here,
        // are dropped.
        if( saveToken == null || saveToken != event.getValue() ) {
            return;
        }
        view.hideProgress();

        CustomScreensActivity.Mode mode = this.mode;
        // bleSuccess comes from the event's second flag and cloudSuccess from its first, and the
        // view receives them in that order.
        boolean bleSuccess = event.isSecond();
        boolean cloudSuccess = event.isFirst();
        view.showSaveResult( mode, bleSuccess, cloudSuccess );
    }
}
