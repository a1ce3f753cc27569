/*
 * Displays one display device's details and drives its removal through a presenter. start packs
 * the BikeInfo into the intent, and onCreate reads it back. onCreate then builds an
 * EbikeDeviceDetailsPresenter from the device's settings handler, the system sync and the default
 * EventBus, and attaches this activity as its view. From then on the presenter calls the view
 * methods below: to fill the detail rows, to bracket the removal request with a progress dialog,
 * and to report success or failure. The confirmation dialog's Remove button is the only place that
 * calls presenter.removeBike.
 */
package com.bosch.ebike.app.ui.myebike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the details of a display (BUI) device and lets the user remove it through
 * EbikeDeviceDetailsPresenter.
 */
public class BuiDeviceDetailsActivity extends AnalyticsActivity implements EbikeDeviceDetailsPresenterView {

    /**
     * Key shared by start and onCreate, so the BikeInfo put in by one is found by the other.
     */
    private static final String EXTRA_BIKE_INFO = "bike_info_arg";

    /**
     * Created in onCreate and detached in onDestroy; every click and dialog button below relies on
     * it being set.
     */
    private EbikeDeviceDetailsPresenter presenter;

    /**
     * Holds the progress fragment from showLoading until hideLoading; it is null whenever no
     * removal progress is shown.
     */
    private RequestErrorHandler progressDialog;

    /**
     * The BikeInfo travels as a Serializable extra because onCreate reads it with
     * getSerializableExtra.
     */
    public static void start(Activity activity, BikeInfo bikeInfo) {
        Intent intent = new Intent(activity, BuiDeviceDetailsActivity.class);
        intent.putExtra(EXTRA_BIKE_INFO, bikeInfo);
        activity.startActivity(intent);
    }

    @Override
    public String getScreenName() {
        return "s_my_bikes_details_bui";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The screen's layout is inflated into the base activity's content frame instead of being
        // set with setContentView.
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_bui_device_details, contentFrame);

        // The activity expects this extra: without it bikeInfo is null, and the next statement
        // throws when it reads the device name.
        BikeInfo bikeInfo = (BikeInfo) getIntent().getSerializableExtra(EXTRA_BIKE_INFO);
        AppServices services = AppServices.getInstance();
        // The settings handler passed in is the one the settings store returns for this device's
        // name.
        presenter = new EbikeDeviceDetailsPresenter(this, bikeInfo,
                services.getSettingsStore().getHandler(bikeInfo.getDeviceName()),
                services.getSystemSync(), EventBus.getDefault());
        // attach registers this activity as the view that receives the presenter's callbacks
        // below.
        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with attach in onCreate.
        presenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts like the back key instead of navigating to a declared parent
            // activity.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler bound by name in activity_bui_device_details.
     */
    public void onBuiRemoveClick(View view) {
        // The button only forwards to the presenter; the removal itself starts from the positive
        // button of the dialog built in showRemoveQuestion.
        presenter.refreshRemoveState();
    }

    @Override
    public void showBike(BikeInfo bike) {
        // Rows are rebuilt on every call: old children are removed first, so repeated calls do not
        // stack rows. The adapter serves only as a row factory, and null rows are skipped, so the
        // layout can end up with fewer children than adapter.getCount().
        LinearLayout list = (LinearLayout) findViewById(R.id.bui_details_layout);
        list.removeAllViews();
        EbikeDetailsAdapter adapter = new EbikeDetailsAdapter(this, bike);
        for (int index = 0; index < adapter.getCount(); index++) {
            View row = adapter.getView(index);
            if (row != null) {
                list.addView(row);
            }
        }
    }

    @Override
    public void showBikeName(String deviceName) {
        setTitle(deviceName);
    }

    @Override
    public void showLoading() {
        // The cast requires the fragment to implement RequestErrorHandler; otherwise it throws
        // ClassCastException before anything is shown.
        DialogFragment fragment = ProgressDialogFragment.newInstance(R.string.general_removing);
        progressDialog = (RequestErrorHandler) fragment;
        fragment.show(getSupportFragmentManager(), "fragment_bui_details_tag");
    }

    @Override
    public void hideLoading() {
        // The null check makes a second hideLoading call, or one without a prior showLoading, do
        // nothing.
        if (progressDialog != null) {
            progressDialog.onRequestFinished();
            progressDialog = null;
        }
    }

    @Override
    public void showDeleteError(String title, ErrorCode response) {
        // DialogHelper gets the first chance at the error code; when it reports the error as
        // handled, no generic dialog is added on top.
        if (DialogHelper.handleRestError(this, response, false)) {
            return;
        }
        // The title argument fills the placeholder in both the title and the message. The dialog
        // cannot be cancelled, so only OK closes it, and OK does nothing else.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(getString(R.string.general_variable_error_removing_title, title))
                .setMessage(getString(R.string.general_variable_error_removing_description, title))
                .setCancelable(false)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }

    @Override
    public void showDeleteBlocked(String bikeTitle, boolean isLicensed) {
        // A blocked delete still leads to the removal question; isLicensed only chooses the
        // message text.
        showRemoveQuestion(bikeTitle, isLicensed);
    }

    @Override
    public void openRemoveScreen(BikeInfo bike) {
        // Opens BikeRemoveActivity for this bike without finishing this screen.
        BikeRemoveActivity.start(this, bike);
    }

    @Override
    public void showDeviceRemoved(String summary, String title, boolean connected) {
        // summary and title fill the string's two placeholders. finish runs right after the toast
        // is queued, and a LENGTH_LONG toast stays visible after the activity closes.
        Toast.makeText(this, getString(R.string.ebike_variable_device_removed, summary, title), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Asks before removing; a licensed bike gets the lock warning as its message.
     */
    private void showRemoveQuestion(String bikeTitle, boolean isLicensed) {
        // With isLicensed true and bikeTitle "X", the message is the lock warning formatted with
        // "X"; with false, it is the plain description, which takes no title.
        String message = isLicensed
                ? getString(R.string.driveunit_variable_lock_activated_warning_text, bikeTitle)
                : getString(R.string.ebike_device_remove_description);
        // Only Remove calls presenter.removeBike, and Cancel just dismisses. Because the dialog
        // cannot be cancelled, back presses and outside taps do not close it.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(getString(R.string.ebike_variable_bui_details_remove_question_title, bikeTitle))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.general_remove, (dialog, which) -> presenter.removeBike())
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }
}
