/*
 * Screen for removing one bike, built from the BikeInfo passed to start. BikeRemovePresenter
 * drives it through the BikeRemoveView methods: bike title and color, loading spinner, blocked
 * message and remove button state. A removed bike finishes the screen with RESULT_OK; a failed
 * removal shows a dialog unless handleRestError deals with the code.
 */
package com.bosch.ebike.app.ui.myebike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.util.DialogHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The remove screen of a writable, selected bike, driven by BikeRemovePresenter: removing is
 * blocked while the bike is selected.
 */
public class BikeRemoveActivity extends AnalyticsActivity implements BikeRemoveView {

    /**
     * Intent key shared by start and onCreate.
     */
    private static final String EXTRA_BIKE_INFO = "bike_info_arg";

    private BikeRemovePresenter presenter;

    /**
     * Starts the screen with the bike in EXTRA_BIKE_INFO, the key onCreate reads back.
     */
    public static void start(Activity activity, BikeInfo bikeInfo) {
        Intent intent = new Intent(activity, BikeRemoveActivity.class);
        intent.putExtra(EXTRA_BIKE_INFO, bikeInfo);
        activity.startActivity(intent);
    }

    @Override
    public String getScreenName() {
        return "s_my_bikes_remove";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_bike_remove, contentFrame);

        // A missing extra gives a null BikeInfo to the presenter.
        BikeInfo bikeInfo = (BikeInfo) getIntent().getSerializableExtra(EXTRA_BIKE_INFO);
        presenter = new BikeRemovePresenter(bikeInfo, AppServices.getInstance().getSettingsStore(), EventBus.getDefault());
        presenter.attach(this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first, after onCreate has attached the presenter.
        super.onResume();
        // The pairing may have been removed in the phone's settings meanwhile.
        presenter.refreshRemoveState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler bound by name in activity_bike_remove.
     */
    public void onBikeRemoveClick(View view) {
        // The button only forwards to the presenter; whether it can be pressed is set through
        // setRemoveEnabled.
        presenter.removeBike();
    }

    @Override
    public void showLoading() {
        findViewById(R.id.bike_remove_progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        findViewById(R.id.bike_remove_progress).setVisibility(View.GONE);
    }

    @Override
    public void setBlockedMessageVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden message takes no space in the layout.
        findViewById(R.id.bike_remove_blocked_message).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showBikeInfo(String bikeTitle, String bikeColor) {
        // The bike title is used both as the window title and in the title text view.
        setTitle(bikeTitle);
        ((TextView) findViewById(R.id.bike_remove_title)).setText(bikeTitle);
        ((TextView) findViewById(R.id.bike_remove_color)).setText(bikeColor);
    }

    @Override
    public void setRemoveEnabled(boolean on) {
        findViewById(R.id.bike_remove_button).setEnabled(on);
    }

    @Override
    public void showBikeDeleted() {
        // RESULT_OK tells the calling activity that the bike is gone.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showDeleteError(String title, ErrorCode response) {
        // Errors that handleRestError deals with itself get no removal dialog; otherwise the given
        // title fills both the dialog's title and its message.
        if (DialogHelper.handleRestError(this, response, false)) {
            return;
        }
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(getString(R.string.general_variable_error_removing_title, title))
                .setMessage(getString(R.string.general_variable_error_removing_description, title))
                .setCancelable(false)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }
}
