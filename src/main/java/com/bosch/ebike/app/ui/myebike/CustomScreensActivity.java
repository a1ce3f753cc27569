/*
 * Lets the user edit one custom ride or fitness screen of a bike: a layout picked with a radio
 * group, and tiles whose content is picked in a dialog. The activity is the view of a
 * CustomScreenEditorPresenter. Clicks, layout changes, tile picks, save and back go to the
 * presenter, and the presenter calls back showScreen, showTileSelection, setSaveEnabled, the
 * progress and result methods and close. A new screen either re-inflates the whole tile layout
 * when the layout changed, or re-renders only the tiles whose content differs. The mode from the
 * intent picks the analytics title key, the instructions and the texts shown after saving.
 */
package com.bosch.ebike.app.ui.myebike;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.ActionBar;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.CustomScreen;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.util.DrawableTinter;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;
import com.bosch.ebike.app.ui.settings.profile.UnsavedChangesDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.Collection;
import java.util.Set;

public class CustomScreensActivity extends AnalyticsActivity
        implements CustomScreenTileSelectionDialog.OnTileSelectedListener, CustomScreenEditorView, UnsavedChangesDialog.Listener {

    private static final String TAG = CustomScreensActivity.class.getSimpleName();

    private ViewGroup tilesContainer;
    private RadioGroup layoutPicker;
    private CustomScreenEditorPresenter presenter;
    private String titleKey;
    private RequestErrorHandler savingDialog;

    private Menu optionsMenu;

    /**
     * Maps a clicked tile back to its position by comparing the view id with the id TileResources
     * gives each Position. A click on a view whose id matches no position is ignored.
     */
    private final View.OnClickListener tileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            for (CustomScreen.Position position : CustomScreen.Position.values()) {
                if (v.getId() == TileResources.getViewId(position)) {
                    presenter.onTileSelected(position);
                    return;
                }
            }
        }
    };

    /**
     * Used by showScreen for layout changes inside tilesContainer; the background colour
     * fade in renderTile runs separately and lasts 600 ms.
     */
    private final Transition tileTransition = new AutoTransition().setDuration(200);

    /**
     * Starts the editor through a mode-specific activity alias name rather than this class, and
     * puts the mode and bike extras that onCreate reads back. Any mode other than the two listed
     * throws before an activity is started.
     */
    public static void launch(Context context, Mode mode, Bike bike) {
        Intent intent = new Intent();
        switch (mode) {
            case EDIT_RIDE_SCREENS:
                intent.setClassName(context, "alias.CustomRideScreensActivity");
                break;
            case EDIT_FITNESS_SCREENS:
                intent.setClassName(context, "alias.CustomFitnessScreensActivity");
                break;
            default:
                throw new IllegalStateException("Unsupported mode " + mode);
        }
        intent.putExtra("mode_arg", mode);
        intent.putExtra("bike_arg", bike);
        context.startActivity(intent);
    }

    @Override
    public String getScreenName() {
        // The analytics screen name is the mode-specific title key set in onCreate, so it is null
        // until onCreate has assigned it.
        return titleKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The editor layout is inflated into the base_content_frame view, which must exist after
        // super.onCreate; every later findViewById in this class relies on this inflation.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_custom_screens, frameLayout);
        tilesContainer = (ViewGroup) findViewById(R.id.screen_tiles_container);
        layoutPicker = (RadioGroup) findViewById(R.id.custom_screens_layout_picker_radio_group);
        // getExtras() is used without a null check, so the activity must be started with the
        // extras that launch puts.
        Mode mode = (Mode) getIntent().getExtras().get("mode_arg");
        switch (mode) {
            case EDIT_RIDE_SCREENS:
                titleKey = "s_my_bikes_custom_ride_screen";
                break;
            case EDIT_FITNESS_SCREENS:
                titleKey = "s_my_bikes_custom_fitness_screen";
                break;
            default:
                throw new IllegalStateException("Unsupported mode " + mode);
        }

        // The picker listener is installed before the presenter is created. The listener only uses
        // presenter when a button becomes checked, and the first check comes from the showScreen
        // that attachView triggers, after presenter is assigned.
        setupLayoutPicker();
        bindLayoutIcons();
        bindInstructions(mode);

        // The settings store is handed to the presenter as its DeviceSyncManager, together with
        // the default EventBus, the mode and the bike from the bike_arg extra.
        DeviceSyncManager manager = AppServices.getInstance().getSettingsStore();
        EventBus eventBus = EventBus.getDefault();
        presenter = new CustomScreenEditorPresenter(manager, eventBus, mode,
                                                               (Bike) getIntent().getSerializableExtra("bike_arg"));
        // Attaching the view lets the presenter push the first showScreen, which checks the
        // layout radio button and fires setLayout back on this presenter.
        presenter.attachView(this);
    }

    /**
     * Sets a top icon on each layout button, tinted with the same colour resource as the radio
     * button text.
     */
    private void bindLayoutIcons() {
        final RadioButton valuesLayoutButton = (RadioButton) findViewById(R.id.layout_button_values);
        final RadioButton mixedLayoutButton = (RadioButton) findViewById(R.id.layout_button_mixed);
        final RadioButton graphLayoutButton = (RadioButton) findViewById(R.id.layout_button_graph);

        valuesLayoutButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, DrawableTinter.tintDrawable(this, R.drawable.icon_custom_screen_tiles, R.color.radio_button_text_color), null, null);
        mixedLayoutButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, DrawableTinter.tintDrawable(this, R.drawable.icon_custom_screen_graph_and_tiles, R.color.radio_button_text_color), null, null);
        graphLayoutButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, DrawableTinter.tintDrawable(this, R.drawable.icon_custom_screen_big_graph, R.color.radio_button_text_color), null, null);

    }

    private void setupLayoutPicker() {
        layoutPicker.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Turns the checked button into a Layout for the presenter. It fires whenever the
                // checked button changes, both for user taps and for checkLayout calls made from
                // showScreen.
                switch (checkedId) {
                    case R.id.layout_button_values:
                        presenter.setLayout(CustomScreen.Layout.VALUES);
                        break;
                    case R.id.layout_button_mixed:
                        presenter.setLayout(CustomScreen.Layout.MIXED);
                        break;
                    case R.id.layout_button_graph:
                        presenter.setLayout(CustomScreen.Layout.GRAPH);
                        break;
                    default:
                        // Any id other than the three buttons throws; this includes -1, which
                        // RadioGroup.clearCheck reports.
                        throw new IllegalStateException("Unsupported selection");
                }
            }
        });
    }

    private void bindInstructions(Mode mode) {
        final TextView title = (TextView) findViewById(R.id.custom_screens_instructions_title);
        final TextView description = (TextView) findViewById(R.id.custom_screens_instructions_body);

        switch (mode) {
            case EDIT_RIDE_SCREENS:
                title.setText(R.string.ebike_custom_ride_screen_instructions_title);
                description.setText(R.string.ebike_custom_ride_screen_instructions_body);
                break;
            case EDIT_FITNESS_SCREENS:
                title.setText(R.string.ebike_custom_fitness_screen_instructions_title);
                description.setText(R.string.ebike_custom_fitness_screen_instructions_body);
                break;
            default:
                throw new IllegalStateException("Unsupported mode " + mode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this view from the presenter that onCreate attached it to.
        presenter.detachView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_custom_screen, menu);
        // The menu is kept so setSaveEnabled can reach the save item later. refreshSaveState then
        // asks the presenter for the current save state, now that the item exists.
        optionsMenu = menu;
        presenter.refreshSaveState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The up arrow and the back button both go to onDoneClicked, so the presenter handles
            // both the same way.
            case android.R.id.home:
                presenter.onDoneClicked();
                return true;
            case R.id.save_screen_menu_item:
                presenter.save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only closes the activity when the presenter
        // calls close.
        presenter.onDoneClicked();
    }

    @Override
    public void showScreen(CustomScreen screen, CustomScreen previousScreen) {
        // The radio button is checked first to keep the picker in step with the screen. If the
        // checked button changes, setLayout reaches the presenter from inside this call. The
        // delayed transition then animates the tile view changes that follow.
        checkLayout(screen.getLayout());
        TransitionManager.beginDelayedTransition(tilesContainer, tileTransition);
        // Example: previous VALUES and new VALUES with one changed tile re-render only that tile.
        // Previous VALUES and new GRAPH, or no previous screen on the first call, re-inflate the
        // whole layout, and colour fades run only when a previous screen existed.
        if (previousScreen != null && screen.getLayout().equals(previousScreen.getLayout())) {
            updateChangedTiles(screen, previousScreen);
        } else {
            renderScreen(screen, previousScreen != null);
        }
    }

    @Override
    public void showTileSelection(CustomScreen.Position position,
                                 Collection<CustomScreen.TileContent> options,
                                 Set<CustomScreen.TileContent> selected) {
        Bundle args = new Bundle();
        // The position is sent as its ordinal and turned back in onTileSelected, so
        // reordering Position values while a dialog is open would map it to the wrong tile.
        args.putInt("tile_pos", position.ordinal());
        // onTileSelected reads the tile_pos key back from the bundle it receives together with the
        // chosen content.
        CustomScreenTileSelectionDialog dialog = CustomScreenTileSelectionDialog.newInstance(args, options, selected);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void showUnsavedChangesDialog(boolean canSave) {
        // Shows one of two unsaved-changes dialog variants: with a save option when saving is
        // possible, otherwise with a continue-editing option.
        UnsavedChangesDialog dialog = canSave ? UnsavedChangesDialog.newInstance() : UnsavedChangesDialog.newInstanceContinueEditing();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        // Calls made before onCreateOptionsMenu are dropped. onCreateOptionsMenu asks the
        // presenter to refresh the state once the menu exists.
        if (optionsMenu != null) {
            MenuItem saveItem = optionsMenu.findItem(R.id.save_screen_menu_item);
            saveItem.setEnabled(enabled);
        }
    }

    /**
     * Selects the radio button for the layout; any Layout value not listed throws.
     */
    private void checkLayout(CustomScreen.Layout layout) {
        switch (layout) {
            case VALUES:
                layoutPicker.check(R.id.layout_button_values);
                break;
            case MIXED:
                layoutPicker.check(R.id.layout_button_mixed);
                break;
            case GRAPH:
                layoutPicker.check(R.id.layout_button_graph);
                break;
            default:
                throw new IllegalStateException("Unsupported layout " + layout);
        }
    }

    @Override
    public void showProgress() {
        // Shows the saving progress dialog and keeps it as a RequestErrorHandler so hideProgress can
        // dismiss it. The cast requires ProgressDialogFragment to implement that interface.
        DialogFragment progress;
        progress = ProgressDialogFragment.newInstance(R.string.ebike_custom_screens_saving_title);
        savingDialog = (RequestErrorHandler) progress;
        progress.show(getSupportFragmentManager(), "");
    }

    @Override
    public void hideProgress() {
        // Does nothing if showProgress has not run. A repeated call passes onRequestFinished to
        // the same dialog again.
        if (savingDialog != null) {
            savingDialog.onRequestFinished();
        }
    }

    @Override
    public void showSaveResult(Mode mode, boolean itsConnected, boolean itsOnNetwork) {
        TextView title = (TextView) findViewById(R.id.custom_screens_saved_title_text);
        TextView description = (TextView) findViewById(R.id.custom_screens_saved_description_text);
        TextView link = (TextView) findViewById(R.id.custom_screens_saved_link_text);
        switch (mode) {
            case EDIT_FITNESS_SCREENS:
                if (itsConnected) {
                    title.setText(R.string.ebike_custom_fitness_saved_title);
                    description.setText(R.string.ebike_custom_fitness_saved_description);
                } else {
                    title.setText(R.string.general_connection_nyon_title_android);
                    description.setText(R.string.ebike_custom_fitness_saved_no_connection_description);
                }
                link.setText(R.string.ebike_how_to_activate_custom_fitness_link_text);
                break;
            case EDIT_RIDE_SCREENS:
                if (itsConnected) {
                    title.setText(R.string.ebike_custom_ride_saved_title);
                    description.setText(R.string.ebike_custom_ride_saved_description);
                } else {
                    title.setText(R.string.general_connection_nyon_title_android);
                    description.setText(R.string.ebike_custom_ride_saved_no_connection_description);
                }
                link.setText(R.string.ebike_how_to_activate_custom_riding_link_text);
                break;
            default:
                throw new IllegalStateException("Unsupported mode " + mode);
        }

        // The failed-save description is hidden only when itsOnNetwork is true. When it is false,
        // its visibility stays as it was.
        if (itsOnNetwork) {
            findViewById(R.id.custom_screens_failed_save_description_text).setVisibility(View.GONE);
        }
        findViewById(R.id.on_saved_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void navigateTo(Mode mode) {
        TextView title = (TextView) findViewById(R.id.how_to_title);
        TextView description = (TextView) findViewById(R.id.how_to_description);
        switch (mode) {
            case EDIT_FITNESS_SCREENS:
                title.setText(R.string.ebike_how_to_activate_custom_fitness_title);
                description.setText(R.string.ebike_how_to_activate_custom_fitness_description);
                break;
            case EDIT_RIDE_SCREENS:
                title.setText(R.string.ebike_how_to_activate_custom_riding_title);
                description.setText(R.string.ebike_how_to_activate_custom_riding_description);
                break;
            default:
                throw new IllegalStateException("Unsupported mode " + mode);
        }
        findViewById(R.id.how_to_activate_container).setVisibility(View.VISIBLE);
    }

    /**
     * The public void method taking a View matches the signature Android requires for handlers
     * referenced from a layout's android:onClick attribute.
     */
    public void onSavedConfirmationClicked(View view) {
        presenter.onCloseClicked();
    }

    public void onHowToActivateCustomScreensClicked(View view) {
        presenter.onAddClicked();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void onTileSelected(final Bundle arguments, final CustomScreen.TileContent content) {
        // The ordinal stored in showTileSelection is turned back into a Position. A missing key
        // falls back to 0, the first Position value.
        int position = arguments.getInt("tile_pos", 0);
        CustomScreen.Position tilePosition = CustomScreen.Position.values()[position];
        presenter.setTile(content, tilePosition);
    }

    @Override
    public void onUnsavedChoice(boolean saveChanges) {
        // Choosing to save runs the same save as the menu item. Otherwise onBackClicked is called,
        // a different presenter entry from the onDoneClicked used by back and up.
        if (saveChanges) {
            presenter.save();
        } else {
            presenter.onBackClicked();
        }
    }

    /**
     * Rebuilds every tile: the old views are removed, the layout file for the screen's layout is
     * inflated, and each position that layout lists gets the shared click listener and is
     * rendered. The transition flag only controls the background colour fade in renderTile.
     */
    private void renderScreen(CustomScreen screen, boolean transition) {
        tilesContainer.removeAllViews();
        switch (screen.getLayout()) {
            case VALUES:
                getLayoutInflater().inflate(R.layout.custom_screen_tiles_values_layout, tilesContainer);
                break;
            case MIXED:
                getLayoutInflater().inflate(R.layout.custom_screen_tiles_mixed_layout, tilesContainer);
                break;
            case GRAPH:
                getLayoutInflater().inflate(R.layout.custom_screen_tiles_graph_layout, tilesContainer);
                break;
            default:
                throw new IllegalStateException("Unsupported layout " + screen.getLayout());
        }

        for (CustomScreen.Position position : screen.getLayout().getPositions()) {
            ViewGroup view = findTileView(position);
            view.setClickable(true);
            view.setOnClickListener(tileClickListener);
            renderTile(screen, position, transition);
        }
    }

    /**
     * Re-renders only the positions whose tile content differs by equals from the previous screen;
     * unchanged tiles keep their views. Both screens have the same layout here, so they share
     * positions.
     */
    private void updateChangedTiles(CustomScreen screen, CustomScreen previousScreen) {
        for (CustomScreen.Position position : screen.getLayout().getPositions()) {
            if (!screen.getTile(position).equals(previousScreen.getTile(position))) {
                renderTile(screen, position, previousScreen != null);
            }
        }
    }

    private void renderTile(CustomScreen screen, CustomScreen.Position position, boolean transition) {
        ViewGroup tileContainer = findTileView(position);
        CustomScreen.TileContent content = screen.getTile(position);
        // Each rendered tile is made visible. Positions the current layout does not list are never
        // touched by this method.
        tileContainer.setVisibility(View.VISIBLE);

        final int backgroundRes = TileResources.getBackgroundColorRes(content);

        // Example: with transition true and a tile currently backed by a plain colour, new content
        // fades from the old colour to the new one over 600 ms through setBackgroundColor.
        // Otherwise the new colour resource is applied at once.
        if (transition && tileContainer.getBackground() instanceof ColorDrawable) {
            final ColorDrawable oldBackgroundDrawable = ((ColorDrawable) tileContainer.getBackground());
            final int newBackgroundColor = this.getResources().getColor(backgroundRes);
            ObjectAnimator.ofArgb(tileContainer, "backgroundColor", oldBackgroundDrawable.getColor(), newBackgroundColor)
                    .setDuration(600)
                    .start();
        } else {
            tileContainer.setBackgroundResource(backgroundRes);
        }

        // The tile's inner views are replaced on every render. The inner layout depends on the
        // tile type the screen layout gives this position, while the title, text colour, icon and
        // icon tint depend on the content.
        tileContainer.removeAllViews();
        final int layout = TileResources.getLayoutRes(screen.getLayout().getTileType(position));
        getLayoutInflater().inflate(layout, tileContainer);
        TextView title = (TextView) tileContainer.findViewById(R.id.custom_screen_tile_title);
        title.setText(TileResources.getTitleRes(content));
        title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, TileResources.getTextColorRes(content)));
        ImageView icon = (ImageView) tileContainer.findViewById(R.id.custom_screen_tile_icon);
        icon.setImageResource(TileResources.getIconRes(content));
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(android.support.v4.content.ContextCompat.getColor(this, TileResources.getTintColorRes(content))));
    }

    /**
     * Searches only inside tilesContainer, so it finds tiles of the currently inflated layout. For
     * a position absent from that layout, findViewById gives null.
     */
    private ViewGroup findTileView(CustomScreen.Position position) {
        return (ViewGroup) tilesContainer.findViewById(TileResources.getViewId(position));
    }

    /**
     * The kind of custom screen being edited. launch, onCreate, bindInstructions, showSaveResult
     * and navigateTo each switch on it and throw for values they do not handle.
     */
    public enum Mode {
        EDIT_RIDE_SCREENS,
        EDIT_FITNESS_SCREENS
    }
}
