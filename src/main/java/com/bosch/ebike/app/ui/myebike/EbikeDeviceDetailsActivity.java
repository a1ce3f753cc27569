/*
 * Hosts the e-bike details screen. It inflates its layout into the base content frame and builds a
 * BikeListPresenter from the Bike passed under "bike_arg". It then attaches itself as the
 * presenter's BikeListView and forwards onStart, onStop and onDestroy to it. showBike fills the
 * bike layout with a name row and a manufacturer row; showBikeDetails fills the components layout
 * with a drive-unit row, then component rows, then battery rows. Arrow clicks either go through
 * the presenter or open a child screen directly. Removal starts in onRemoveBikeClick.
 * showSyncStatus shows a confirmation dialog whose positive button calls presenter.loadBikeData,
 * and showLoading, hideLoading, showError and showBikeDeleted show the outcome.
 */
package com.bosch.ebike.app.ui.myebike;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Shows the details of an E-Bike and its components and allows removing the E-Bike.
 */
public class EbikeDeviceDetailsActivity extends AnalyticsActivity implements BikeListView {

    private BikeListPresenter presenter;

    private RequestErrorHandler progressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class never inflates the base frame that findViewById looks up below, so the frame
        // has to exist once super.onCreate returns.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        // The screen layout is inflated into, and attached to, the base frame. It must be in place
        // before the presenter is attached, because the show methods look up views inside it.
        getLayoutInflater().inflate(R.layout.activity_ebike_device_details, contentFrame);

        presenter = createPresenter(getIntent());
        presenter.attachView(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here, once per onCreate, matches the single attachView call above.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow in the action bar behaves exactly like Back.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showBike(Bike bike) {
        LinearLayout list = (LinearLayout) findViewById(R.id.bike_details_layout);
        // Clearing first means repeated calls replace the rows instead of appending duplicates.
        // showBikeDetails does the same for its own layout.
        list.removeAllViews();

        list.addView(createNameRow(bike.getDeviceName()));
        list.addView(createManufacturerRow(bike.getBikeManufacturerName()));
    }

    @Override
    public void showBikeDetails(Bike bike, List<Battery> batteries, List<BikeInfo> components) {
        LinearLayout list = (LinearLayout) findViewById(R.id.components_details_layout);
        list.removeAllViews();

        // Rows are numbered in the order they are added: the drive unit is 0, then the components,
        // then the batteries. With 2 components and 1 battery the indices are 0, 1, 2 and 3.
        int index = 0;
        list.addView(createDriveUnitRow(bike.getDeviceLineName(), index++));

        for (BikeInfo bikeInfo : components) {
            list.addView(createComponentRow(bikeInfo, index++));
        }

        for (Battery battery : batteries) {
            list.addView(createBatteryRow(battery, index++));
        }
    }

    @Override
    public void showBikeName(Bike bike) {
        Intent intent = new Intent(this, DriveUnitDeviceDetailsActivity.class);
        intent.putExtra("bike_arg", bike);
        // Both child screens use request code 335, so onActivityResult cannot tell them apart.
        startActivityForResult(intent, 335);
    }

    @Override
    public void showBattery(Battery battery) {
        Intent intent = new Intent(this, BatteryDeviceDetailsActivity.class);
        intent.putExtra("battery_arg", battery);
        startActivityForResult(intent, 335);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from either child closes this screen as well. Other result codes and other
        // request codes are ignored, and super.onActivityResult is not called.
        if (requestCode == 335) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void showSyncStatus(String bikeName, boolean isLicensed) {
        String title = getString(R.string.ebike_variable_bui_details_remove_question_title, bikeName);
        // The title always names the bike. A licensed bike gets the lock-activated warning as its
        // message, and any other bike gets the generic removal description.
        String message = isLicensed
                ? getString(R.string.driveunit_variable_lock_activated_warning_text, bikeName)
                : getString(R.string.ebike_device_remove_description);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        // Because the dialog is not cancelable, it closes only through a button; Cancel has no
        // listener, so it just dismisses.
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.general_remove, (dialog, which) -> onRemoveConfirmed(dialog, which))
                .setNegativeButton(R.string.general_cancel, null);

        builder.show();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int index) {
        // The dialog and button index are not used; confirming only forwards to the presenter.
        presenter.loadBikeData();
    }

    @Override
    public void showLoading() {
        DialogFragment fragment = ProgressDialogFragment
                .newInstance(R.string.general_removing);
        // progressFragment keeps only the most recently shown dialog. The cast requires the
        // fragment from newInstance to implement RequestErrorHandler.
        progressFragment = (RequestErrorHandler) fragment;
        fragment.show(getSupportFragmentManager(),
                "fragment_device_details_tag");
    }

    @Override
    public void hideLoading() {
        // progressFragment is null until showLoading has run, so an earlier hideLoading does
        // nothing.
        if (progressFragment != null) {
            progressFragment.onRequestFinished();
        }
    }

    @Override
    public void showError(String bikeName, ErrorCode errorCode) {
        // When handleRestError returns true, the generic removal error dialog below is skipped.
        if (DialogHelper.handleRestError(this, errorCode, false)) {
            return;
        }

        String titleText = getString(R.string.general_variable_error_removing_title, bikeName);
        String messageText = getString(R.string.general_variable_error_removing_description, bikeName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        builder.setTitle(titleText).setMessage(messageText).setCancelable(false)
                .setPositiveButton(R.string.general_ok, null);

        builder.show();
    }

    @Override
    public void showBikeDeleted() {
        finish();
    }

    private View createNameRow(String deviceName) {
        // The bike layout always holds exactly two rows, at fixed positions 0 and 1.
        DetailsListItem nameRow = new DetailsListItem(this, 0);
        nameRow.setPrimaryText(R.string.ebike_ebike_name);
        nameRow.setSecondaryText(deviceName);

        return nameRow.getView();
    }

    private View createManufacturerRow(String manufacturer) {
        DetailsListItem nameRow = new DetailsListItem(this, 1);
        nameRow.setPrimaryText(R.string.ebike_manufacturer);
        nameRow.setSecondaryText(manufacturer);

        return nameRow.getView();
    }

    private View createDriveUnitRow(String deviceName, int index) {
        DetailsListItem nameRow = new DetailsListItem(this, index);
        nameRow.setPrimaryText(R.string.ebike_drive_unit);
        nameRow.setSecondaryText(deviceName);
        nameRow.setEndAction(R.drawable.icon_arrow_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drive-unit arrow goes through the presenter instead of starting an activity
                // here.
                presenter.showBikeName();
            }
        });

        return nameRow.getView();
    }

    private View createBatteryRow(Battery battery, int index) {
        DetailsListItem nameRow = new DetailsListItem(this, index);
        nameRow.setPrimaryText(R.string.ebike_battery);
        nameRow.setSecondaryText(battery.getSerialNumber());
        nameRow.setEndAction(R.drawable.icon_arrow_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lambda captures the loop's battery, so each row passes its own Battery to
                // the presenter.
                presenter.showBattery(battery);
            }
        });

        return nameRow.getView();
    }

    private View createComponentRow(BikeInfo bikeInfo, int index) {
        DetailsListItem nameRow = new DetailsListItem(this, index);
        nameRow.setPrimaryText(bikeInfo.getTitle());
        nameRow.setSecondaryText(bikeInfo.getDescription());
        nameRow.setEndAction(R.drawable.icon_arrow_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Component rows open their screen directly, without the presenter or request code
                // 335.
                BuiDeviceDetailsActivity.start(EbikeDeviceDetailsActivity.this, bikeInfo);
            }
        });

        return nameRow.getView();
    }

    private BikeListPresenter createPresenter(Intent intent) {
        // The intent must carry a Serializable Bike under "bike_arg". A value of another type
        // makes the cast throw ClassCastException, and a missing extra passes null.
        return new BikeListPresenter(AppServices.getInstance().getSettingsStore(),
                                        AppServices.getInstance().getSystemSync(),
                                        EventBus.getDefault(),
                                        (Bike) intent.getSerializableExtra("bike_arg"));
    }

    public void onRemoveBikeClick(View view) {
        // Removal starts here by asking the presenter to update the sync status rather than by
        // showing a dialog directly.
        presenter.updateSyncStatus();
    }

    @Override
    public String getScreenName() {
        // This fixed string is the screen name this activity reports for analytics.
        return "s_my_bikes_details_bike";
    }
}
