/*
 * Edits the assistance points of a bike's custom riding modes through a MotorSupportPresenter
 * built from the "bike_arg" Bike, the settings store and the default EventBus. The presenter
 * pushes state in: showItems stores the modes and the selected mode, setSelectedComponent and
 * highlightComponent set the selected point, and refreshView or setSupportLevel redraw. items,
 * selectedIndex and selectedComponent are the shared state every redraw reads. The four adjust
 * buttons call the presenter once per tap or repeatedly while held, and presenter.stop ends the
 * repetition on release and on pause. Saving starts from the menu, whose Save item follows
 * setControlsEnabled.
 */
package com.bosch.ebike.app.ui.myebike;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.system.AssistanceLevelPoint;
import com.bosch.ebike.app.common.system.AssistanceLevelPointList;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Editor for the custom riding modes (assistance curves) of a bike (extra "bike_arg"). The riding
 * modes are listed as rows, the points of the selected mode below them; the selected point is
 * changed with the speed and assistance buttons (held down, they repeat) and saved from the menu.
 */
public class CustomRidingModesActivity extends AnalyticsActivity implements MotorSupportView {

    /**
     * Created in onCreate; every button, row and menu action goes through it.
     */
    private MotorSupportPresenter presenter;

    /**
     * Starts as an empty list rather than null, so renderPoints and setSupportLevel can run their
     * bounds checks before showItems is first called.
     */
    private List<AssistanceLevelPointList> items = Collections.emptyList();
    /**
     * Index into items of the shown mode. Any value outside the list makes renderPoints draw no
     * points and setSupportLevel clear the value text.
     */
    private int selectedIndex;
    /**
     * Index of the selected point within the selected mode. It starts at -1, so at first no point
     * is drawn bold.
     */
    private int selectedComponent = -1;
    /**
     * Remembered so that a menu created after setControlsEnabled still gets the right Save state.
     */
    private boolean controlsEnabled;

    /**
     * Null until onCreateOptionsMenu runs; setControlsEnabled checks for that before touching the
     * Save item.
     */
    private Menu optionsMenu;
    /**
     * Holds the saving progress fragment from showSaving until clearSaving; null otherwise.
     */
    private RequestErrorHandler savingDialog;

    /**
     * The X buttons change the speed and the Y buttons the motor support, matching the
     * AdjustmentType each one is bound to in onCreate.
     */
    private Button decreaseXButton;
    private Button increaseXButton;
    private Button decreaseYButton;
    private Button increaseYButton;

    @Override
    public String getScreenName() {
        return "s_my_bikes_custom_riding_modes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_custom_riding_modes, contentFrame);

        // Each button gets tap, long-press and release handling from bindAdjustButton.
        decreaseXButton = bindAdjustButton(R.id.riding_mode_decrease_x, MotorSupportPresenter.AdjustmentType.DECREASE_SPEED);
        increaseXButton = bindAdjustButton(R.id.riding_mode_increase_x, MotorSupportPresenter.AdjustmentType.INCREASE_SPEED);
        decreaseYButton = bindAdjustButton(R.id.riding_mode_decrease_y, MotorSupportPresenter.AdjustmentType.DECREASE_MOTOR_SUPPORT);
        increaseYButton = bindAdjustButton(R.id.riding_mode_increase_y, MotorSupportPresenter.AdjustmentType.INCREASE_MOTOR_SUPPORT);

        // The extra must hold a Serializable Bike under the literal key "bike_arg", which the
        // starting code has to use as well.
        Bike bike = (Bike) getIntent().getSerializableExtra("bike_arg");
        presenter = new MotorSupportPresenter(bike, AppServices.getInstance().getSettingsStore(), EventBus.getDefault());
        presenter.attach(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter's onStart follows the activity's.
        presenter.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop runs before onPause, so a repeating adjustment started by a long press ends when
        // the screen pauses, even if the release event never reaches the button.
        presenter.stop();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_custom_screen, menu);
        optionsMenu = menu;
        // The Save item takes the stored controlsEnabled value, because setControlsEnabled may
        // have run before the menu existed.
        menu.findItem(R.id.save_screen_menu_item).setEnabled(controlsEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow acts like the back key.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.save_screen_menu_item:
                presenter.saveBike();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap changes the value once; holding the button keeps changing it until it is released.
     */
    private Button bindAdjustButton(int id, final MotorSupportPresenter.AdjustmentType type) {
        Button button = (Button) findViewById(id);
        // The click listener fires only for short taps: the long-click listener returns true, and
        // that consumes the press.
        button.setOnClickListener(v -> adjustOnce(type));
        button.setOnLongClickListener(v -> {
            // Starts the repeating change; the touch listener below ends it when the finger lifts.
            presenter.startAdjustment(type);
            return true;
        });
        button.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            // ACTION_CANCEL is handled as well, so a press that the system interrupts also stops
            // the repetition.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                presenter.stop();
            }
            // Returning false leaves the event to the button, so its own click and long-click
            // detection still runs.
            return false;
        });
        return button;
    }

    /**
     * Each tap maps its AdjustmentType to the presenter's matching single-step method.
     */
    private void adjustOnce(MotorSupportPresenter.AdjustmentType type) {
        switch (type) {
            case INCREASE_MOTOR_SUPPORT:
                presenter.increaseMotorSupport();
                break;
            case DECREASE_MOTOR_SUPPORT:
                presenter.decreaseMotorSupport();
                break;
            case INCREASE_SPEED:
                presenter.increaseSpeed();
                break;
            case DECREASE_SPEED:
                presenter.decreaseSpeed();
                break;
        }
    }

    @Override
    public void showItems(List<AssistanceLevelPointList> items, int selectedIndex) {
        // Stored before drawing because renderPoints, and later setSupportLevel, read these
        // fields.
        this.items = items;
        this.selectedIndex = selectedIndex;

        LinearLayout modeList = (LinearLayout) findViewById(R.id.riding_modes_list);
        modeList.removeAllViews();
        for (int index = 0; index < items.size(); index++) {
            final int modeIndex = index;
            TextView row = new TextView(this);
            row.setPadding(0, 24, 0, 24);
            // Rows are numbered from 1, so index 0 is shown as mode 1.
            row.setText(getString(R.string.ebike_variable_riding_mode_title, index + 1));
            // The mode list is rebuilt from scratch on each call, with only the selected mode in
            // bold.
            row.setTypeface(null, index == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
            // modeIndex is a final copy of the loop counter, because the lambda can only capture
            // an effectively final variable.
            row.setOnClickListener(v -> presenter.selectBike(modeIndex));
            modeList.addView(row);
        }
        renderPoints();
    }

    private void renderPoints() {
        LinearLayout pointList = (LinearLayout) findViewById(R.id.riding_mode_points);
        pointList.removeAllViews();
        // This guard covers an empty items list or a stale selection and leaves the point list
        // empty.
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }
        List<AssistanceLevelPoint> points = items.get(selectedIndex).getPoints();
        for (int index = 0; index < points.size(); index++) {
            final int component = index;
            TextView point = new TextView(this);
            point.setPadding(16, 16, 16, 16);
            point.setText(getString(R.string.ebike_variable_riding_mode_point, index + 1));
            // For example, selectedComponent 2 draws the third point in bold, and -1 leaves every
            // point normal.
            point.setTypeface(null, index == selectedComponent ? Typeface.BOLD : Typeface.NORMAL);
            point.setOnClickListener(v -> presenter.selectComponent(component));
            pointList.addView(point);
        }
    }

    @Override
    public void clearSelection() {
        // All points are reset to normal first, then the point at selectedComponent is bolded
        // again if it lies inside the list. The cast relies on renderPoints having added only
        // TextViews.
        LinearLayout pointList = (LinearLayout) findViewById(R.id.riding_mode_points);
        for (int index = 0; index < pointList.getChildCount(); index++) {
            ((TextView) pointList.getChildAt(index)).setTypeface(null, Typeface.NORMAL);
        }
        if (selectedComponent >= 0 && selectedComponent < pointList.getChildCount()) {
            ((TextView) pointList.getChildAt(selectedComponent)).setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void setSelectedComponent(int level) {
        // Redraws right away so the new point appears in bold.
        selectedComponent = level;
        renderPoints();
    }

    @Override
    public void highlightComponent(int selected) {
        // Only stores the index; the bold point changes the next time renderPoints runs, for
        // example through refreshView or setSelectedComponent.
        selectedComponent = selected;
    }

    @Override
    public void setDecreaseXEnabled(boolean canDecrease) {
        decreaseXButton.setEnabled(canDecrease);
    }

    @Override
    public void setIncreaseXEnabled(boolean canIncrease) {
        increaseXButton.setEnabled(canIncrease);
    }

    @Override
    public void setDecreaseYEnabled(boolean canDecrease) {
        decreaseYButton.setEnabled(canDecrease);
    }

    @Override
    public void setIncreaseYEnabled(boolean canIncrease) {
        increaseYButton.setEnabled(canIncrease);
    }

    @Override
    public void showComponentDetails() {
        // The point details panel is made visible here, and nothing in this activity hides it
        // again.
        findViewById(R.id.riding_mode_point_details).setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshView() {
        // Redraws the point list and then the value text of the selected point.
        renderPoints();
        setSupportLevel(selectedComponent);
    }

    @Override
    public void setSupportLevel(int level) {
        TextView valueView = (TextView) findViewById(R.id.riding_mode_point_value);
        // Both checks clear the text instead of indexing out of range. For example, selectedIndex
        // 0 with three points and level 3 leaves the value empty.
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            valueView.setText(null);
            return;
        }
        List<AssistanceLevelPoint> points = items.get(selectedIndex).getPoints();
        if (level < 0 || level >= points.size()) {
            valueView.setText(null);
            return;
        }
        AssistanceLevelPoint point = points.get(level);
        // The string gets the point's x value and then its y value.
        valueView.setText(getString(R.string.ebike_variable_riding_mode_point_value, point.getX(), point.getY()));
    }

    @Override
    public void showSaving() {
        DialogFragment fragment = ProgressDialogFragment.newInstance(R.string.ebike_riding_mode_saving);
        // Same cast rule as the removal dialog: the fragment must implement RequestErrorHandler.
        savingDialog = (RequestErrorHandler) fragment;
        fragment.show(getSupportFragmentManager(), "fragment_riding_modes_saving_tag");
    }

    @Override
    public void clearSaving() {
        // The null check makes a repeated clearSaving call do nothing.
        if (savingDialog != null) {
            savingDialog.onRequestFinished();
            savingDialog = null;
        }
    }

    @Override
    public void showSaveProgress() {
        // This is an inline progress view, separate from the saving dialog; showSaveProgress and
        // hideSaveProgress toggle only this view.
        findViewById(R.id.riding_modes_progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSaveProgress() {
        findViewById(R.id.riding_modes_progress).setVisibility(View.GONE);
    }

    @Override
    public void showPendingSave() {
        Toast.makeText(this, R.string.ebike_riding_mode_unsaved_changes, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSaveResult(boolean isSaveSuccess, boolean isSetAsSelected) {
        int message;
        // Failure is checked first, so isSetAsSelected matters only on success. (true, true) gives
        // saved, (true, false) gives saved_not_selected, and (false, either) gives save_failed.
        if (!isSaveSuccess) {
            message = R.string.ebike_riding_mode_save_failed;
        } else if (isSetAsSelected) {
            message = R.string.ebike_riding_mode_saved;
        } else {
            message = R.string.ebike_riding_mode_saved_not_selected;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Stored even when there is no menu yet, so onCreateOptionsMenu can apply it later.
        controlsEnabled = enabled;
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.save_screen_menu_item).setEnabled(enabled);
        }
    }
}
