/*
 * Shows one battery's details and removes it through MyEbikePresenter. The battery from the intent
 * goes to the presenter, which fills the screen through showDetails. The remove button asks the
 * presenter for the serial number, and the confirm dialog's Remove button calls deleteBattery.
 * During the request a progress dialog is shown. Success ends in finishWithResult; failure ends in
 * showError.
 */
package com.bosch.ebike.app.ui.myebike;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.Battery;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Shows the details of one battery (extra "battery_arg") and lets the user remove it through
 * MyEbikePresenter. A removed battery closes the screen with RESULT_OK.
 */
public class BatteryDeviceDetailsActivity extends AnalyticsActivity implements MyEbikeListView {

    private MyEbikePresenter presenter;

    /**
     * Set only while a progress dialog is open; hideProgress clears it.
     */
    private RequestErrorHandler progressDialog;

    @Override
    public String getScreenName() {
        return "s_my_bikes_details_battery";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_battery_details, contentFrame);

        // If the extra is missing, the cast yields null and the presenter receives a null battery.
        Battery battery = (Battery) getIntent().getSerializableExtra("battery_arg");
        presenter = new MyEbikePresenter(AppServices.getInstance().getSettingsStore(), EventBus.getDefault(), battery);
        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts like the back key.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler bound by name in activity_battery_details.
     */
    public void onBatteryRemoveClick(View view) {
        // Only asks the presenter for the serial number; deletion runs from the positive button of
        // the dialog shown in showRemoveDialog.
        presenter.showSerialNumber();
    }

    @Override
    public void showDetails(List<MyEbikePresenter.InfoItem> detailsItems) {
        LinearLayout list = (LinearLayout) findViewById(R.id.battery_details_layout);
        // Old rows are removed first, so a second showDetails call replaces the list instead of
        // appending to it.
        list.removeAllViews();
        for (int index = 0; index < detailsItems.size(); index++) {
            MyEbikePresenter.InfoItem infoItem = detailsItems.get(index);
            // Each row gets its position in the list.
            DetailsListItem row = new DetailsListItem(this, index);
            row.setPrimaryText(infoItem.getPrimaryTextResId());
            row.setSecondaryText(infoItem.getSecondaryText());
            list.addView(row.getView());
        }
    }

    @Override
    public void showRemoveDialog(String serialNumber) {
        // The dialog cannot be dismissed by tapping outside it; Cancel just closes it, and only
        // Remove calls deleteBattery.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.ebike_battery_remove_title)
                .setMessage(getString(R.string.ebike_variable_battery_remove_description, serialNumber))
                .setCancelable(false)
                .setPositiveButton(R.string.general_remove, (dialog, which) -> presenter.deleteBattery())
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }

    @Override
    public void showProgress() {
        DialogFragment fragment = ProgressDialogFragment.newInstance(R.string.general_removing);
        // Kept as RequestErrorHandler so hideProgress can close it through onRequestFinished.
        progressDialog = (RequestErrorHandler) fragment;
        fragment.show(getSupportFragmentManager(), "fragment_battery_details_tag");
    }

    @Override
    public void hideProgress() {
        // The null check makes a second hideProgress call do nothing, for example when
        // finishWithResult calls it after the presenter already did.
        if (progressDialog != null) {
            progressDialog.onRequestFinished();
            progressDialog = null;
        }
    }

    @Override
    public void showError(String serialNumber, ErrorCode errorCode) {
        // Errors that handleRestError deals with itself get no removal dialog.
        if (DialogHelper.handleRestError(this, errorCode, false)) {
            return;
        }
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(getString(R.string.general_variable_error_removing_title, serialNumber))
                .setMessage(getString(R.string.general_variable_error_removing_description, serialNumber))
                .setCancelable(false)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }

    @Override
    public void finishWithResult() {
        // The progress dialog is closed before the screen finishes with RESULT_OK.
        hideProgress();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
