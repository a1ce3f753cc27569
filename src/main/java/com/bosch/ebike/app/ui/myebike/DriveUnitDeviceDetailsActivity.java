/*
 * Shows the details of a bike's drive unit and lets the user remove it. The activity is the view
 * of a BikeDeletePresenter built from the bike in the intent. The remove click calls
 * presenter.showBikeName, and this view's showBikeName opens a confirmation dialog whose remove
 * button calls deleteBike. Loading, error and deleted callbacks then update the screen, and
 * success ends it with RESULT_OK. The presenter is also told about start, stop and destroy.
 */
package com.bosch.ebike.app.ui.myebike;

import android.app.Activity;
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
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

public class DriveUnitDeviceDetailsActivity extends AnalyticsActivity implements BikeDeleteView {

    private RequestErrorHandler savingDialog;

    private BikeDeletePresenter presenter;

    @Override
    public String getScreenName() {
        return "s_my_bikes_details_drive_unit";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_drive_unit_details, frameLayout);

        // After recreation, a progress dialog shown by showLoading may still be attached under the
        // same tag. It is looked up again here so hideLoading can still finish it.
        this.savingDialog = (RequestErrorHandler) getSupportFragmentManager().findFragmentByTag("fragment_drive_unit_details_tag");

        this.presenter = createPresenter(getIntent());
        this.presenter.attachView(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are forwarded so the presenter follows the activity's visible period.
        this.presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back through the default back handling, so the activity closes
                // without setting a result.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showBike(Bike bike) {
        //Bike Information
        LinearLayout infoLayout = (LinearLayout) this.findViewById(R.id.drive_unit_details_layout);
        // The layout is cleared first so repeated calls replace the rows instead of adding more.
        // The adapter then supplies one view per index for the given bike.
        infoLayout.removeAllViews();
        BikeInfoAdapter adapter = new BikeInfoAdapter(bike);

        for (int index = 0, size = adapter.getCount(); index < size; index++) {
            View view = adapter.getView(this, index);
            infoLayout.addView(view);
        }
    }

    @Override
    public void showBikeName(String driveUnitName) {
        // The drive unit name is passed as both format arguments of the description string.
        String dialogMessage = getString(R.string.ebike_variable_drive_unit_remove_description, driveUnitName, driveUnitName);

        final AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        // The dialog cannot be cancelled, so it closes only through Remove, which starts the
        // deletion, or Cancel, which does nothing more.
        adb.setTitle(R.string.ebike_drive_unit_remove_title).setMessage(dialogMessage).setCancelable(false)
                .setPositiveButton(R.string.general_remove, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteBike();
                    }

                }).setNegativeButton(R.string.general_cancel, null);
        adb.show();
    }

    @Override
    public void showLoading() {
        DialogFragment progress;
        progress = ProgressDialogFragment.newInstance(R.string.general_removing);
        savingDialog = (RequestErrorHandler) progress;
        // The tag joins to the same string that onCreate looks up after recreation.
        progress.show(getSupportFragmentManager(), "fragment_"+"drive_unit_details"+"_tag");
    }

    @Override
    public void hideLoading() {
        if (savingDialog != null) {
            savingDialog.onRequestFinished();
        }
    }

    @Override
    public void showDeleteError(final String driveUnitName, ErrorCode error) {
        // DialogHelper gets the first chance to show the REST error. Only when it returns false is
        // the generic removal error dialog built with the drive unit name.
        if (!DialogHelper.handleRestError(this, error, false)) {
            String driveUnitTitle = this.getString(R.string.general_variable_error_removing_title, driveUnitName);
            String driveUnitText = this.getString(R.string.general_variable_error_removing_description, driveUnitName);


            final AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.LightDialogTheme);
            adb.setTitle(driveUnitTitle).setMessage(driveUnitText).setCancelable(false)
                    .setPositiveButton(R.string.general_ok, null);
            adb.show();
        }
    }

    @Override
    public void showBikeDeleted() {
        // The result is set before finish, so a caller that started this activity for a result
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onDriveUnitDetailsRemoveClick(View view) {
        presenter.showBikeName();
    }

    /**
     * The bike comes from the bike_arg extra, the same key CustomScreensActivity.launch uses. If
     * the extra is missing, getSerializableExtra gives null and the presenter receives a null
     * bike.
     */
    private BikeDeletePresenter createPresenter(Intent intent) {
        return new BikeDeletePresenter(AppServices.getInstance().getSettingsStore(),
                                             EventBus.getDefault(),
                                             (Bike) intent.getSerializableExtra("bike_arg"));
    }
}
