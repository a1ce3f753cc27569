/*
 * Screen for choosing which kind of device to add. A ViewPager shows one image per device type
 * from AppServices, and the body content below and the add button label follow the current page.
 * The chosen index survives recreation through the saved instance state. A tap on add goes to
 * DeviceTypeSelectPresenter, which calls back into this activity as DeviceTypeSelectView to check
 * and request permission, Bluetooth and location settings before startAddDevice launches the
 * pairing intent of the selected type. A pairing that returns RESULT_OK closes this screen.
 */
package com.bosch.ebike.app.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.DeviceResourceData;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.LocationApprovalHelper;
import com.bosch.ebike.app.common.util.PageIndicator;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeSelectActivity extends AnalyticsActivity implements DeviceTypeSelectView {

    private static final String TAG = DeviceTypeSelectActivity.class.getSimpleName();

    /**
     * Bundle key under which selectedPosition is kept across recreation.
     */
    private static final String POS_KEY = "saved_state_position";

    private ViewPager imagePager;

    /**
     * Index of the device type shown last. The page listener writes it and onSaveInstanceState
     * saves it, and the pager is opened on it during setup.
     */
    private int selectedPosition = 0;

    /**
     * Dot indicator. It is created only when deviceTypes is non-empty and stays null otherwise.
     */
    private PageIndicator pagerState;

    /**
     * Gives the page order and the lookup table for every position-based method. Each entry
     * supplies the image, body layout, title, connection type and pairing intent.
     */
    private List<DeviceFeature> deviceTypes;

    private DeviceTypeSelectPresenter presenter;

    private LocationApprovalHelper requirementsChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable back
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        // Every findViewById call below depends on this layout being inflated into the base
        // content frame first.
        getLayoutInflater().inflate(R.layout.activity_add_device, frameLayout);

        requirementsChecker = LocationApprovalHelper.createFromActivity(this);
        presenter = createPresenter();

        deviceTypes = AppServices.getInstance().getAllDeviceScreens();

        // restore view state
        if (savedInstanceState != null) {
            // getInt returns 0 if the key is absent.
            int savedState = savedInstanceState.getInt(POS_KEY);
            this.selectedPosition = savedState;
        }

        // With no device types the pager is never set up and imagePager stays null, which onResume
        // and onPause check for.
        if (!deviceTypes.isEmpty()) {
            pagerState = new PageIndicator(this, deviceTypes.size(), selectedPosition);
            setupPager(deviceTypes, selectedPosition);
        }

        // Attaching registers the presenter on the event bus; onDestroy detaches it again.
        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the content of fields here
        outState.putInt(POS_KEY, selectedPosition);
    }

    private DeviceTypeSelectPresenter createPresenter() {
        EventBus eventBus = EventBus.getDefault();
        return new DeviceTypeSelectPresenter(eventBus, AppServices.getInstance().getLocationManager());
    }

    /**
     * The images are built in deviceTypes order, so a pager position is also an index into
     * deviceTypes. The pager then opens on currentPosition and the body for that type is shown.
     */
    private void setupPager(List<DeviceFeature> deviceTypes, int currentPosition) {

        List<Integer> deviceImageResIds = new ArrayList<>();
        for (DeviceFeature item : deviceTypes) {
            int imageResId = item.getPresenter().getIconRes();
            deviceImageResIds.add(imageResId);
        }

        // item width is used as horizontal page padding
        final int pagePadding = getItemWidth();

        imagePager = findViewById(R.id.add_device_image_pager);
        DeviceImagePagerAdapter imageAdapter = new DeviceImagePagerAdapter(this, deviceImageResIds, pagePadding);
        imagePager.setAdapter(imageAdapter);

        final int UNIT_PX = TypedValue.COMPLEX_UNIT_PX;
        final float FACTOR = 2f;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // COMPLEX_UNIT_PX returns the value unchanged, so px is twice the padding. For example, on
        // a 1080 px wide screen the padding is 270 and the page margin is -540. The current image
        // spans 270 to 810 and the next one starts at 810, so a quarter-screen slice of each
        // neighbour is visible.
        int px = (int) TypedValue.applyDimension(UNIT_PX, FACTOR * pagePadding, metrics);
        imagePager.setPageMargin(-px);
        // Keeps two pages on each side built, so the partly visible neighbours are ready.
        imagePager.setOffscreenPageLimit(2);
        // The page change listener is only added in onResume, so this jump does not trigger it;
        // the body is shown directly on the next line instead.
        imagePager.setCurrentItem(currentPosition);

        showDeviceBody(deviceTypes.get(currentPosition).getPresenter());
    }

    private int getItemWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For example, a display 1080 px wide gives 270 px.
        return metrics.widthPixels / 4;
    }

    /**
     * Replaces whatever body is shown with a newly inflated layout for the given type and relabels
     * the add button. Repeated calls leave exactly one child in the body.
     */
    private void showDeviceBody(DeviceResourceData deviceResources) {
        ViewGroup deviceBody = findViewById(R.id.device_body_content);
        Button addButton = findViewById(R.id.add_device_button_with_device_name);

        // instantiate new view
        View newItem = View.inflate(this, deviceResources.getLayoutRes(), null);

        // remove view from parent layout
        deviceBody.removeAllViews();

        // add new view to parent layout
        deviceBody.addView(newItem);

        // update add button label
        addButton.setText(getString(R.string.general_variable_add, getString(deviceResources.getTitleRes())));
    }

    /**
     * The View argument is not used; all of the logic lives in the presenter.
     */
    public void onAddDeviceButtonClicked(View w) {
        presenter.onAddDeviceButtonClicked();
    }

    @Override
    public boolean isPermissionGranted() {
        return requirementsChecker.isLocationPermissionGranted();
    }

    @Override
    public void requestPermission() {
        requirementsChecker.requestLocationPermission();
    }

    /**
     * Reports the helper's Bluetooth state, which the presenter checks second.
     */
    @Override
    public boolean isLocationEnabled() {
        return requirementsChecker.isBluetoothEnabled();
    }

    /**
     * Asks the helper to have Bluetooth switched on.
     */
    @Override
    public void requestLocation() {
        requirementsChecker.requestBluetoothEnable();
    }

    @Override
    public void showLocationWarning() {
        // Sends the user to location settings; the presenter calls this only for Bluetooth LE
        // devices whose location providers are off.
        requirementsChecker.requestLocationSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 771 is the request code used by startAddDevice. Only a successful pairing closes this
        // screen; any other result leaves it open.
        switch (requestCode) {
            case 771:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            default:
                AppLog.error(TAG, "Unknown request code in onActivityResult: " + requestCode);
        }
    }

    @Override
    public BikeConnectionType getDeviceBluetoothType() {

        int currentPosition = imagePager.getCurrentItem();
        // Returning null here makes the presenter's Bluetooth LE comparison false, so the
        // presenter goes on to startAddDevice, which runs the same check again.
        if (deviceTypes.isEmpty() || currentPosition < 0 || currentPosition >= deviceTypes.size()) {
            AppLog.error(TAG, "Could not find Bluetooth type for item '" + currentPosition + "'");
            return null;
        }

        DeviceFeature selectedItem = deviceTypes.get(currentPosition);
        return selectedItem.getDeviceInfo();
    }

    @Override
    public void startAddDevice() {
        int currentItem = imagePager.getCurrentItem();
        if (deviceTypes.isEmpty() || currentItem < 0 || currentItem >= deviceTypes.size()) {
            AppLog.error(TAG, "Could not handle add button pressed for item '" + currentItem + "'");
            return;
        }

        DeviceFeature selectedItem = deviceTypes.get(currentItem);
        Intent intent = selectedItem.createPairingIntent(this);
        // A device type may supply no pairing intent; then nothing starts and nothing is logged.
        if (intent != null) {
            startActivityForResult(intent, 771);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // imagePager is null when there were no device types.
        if (imagePager == null) {
            return;
        }

        // refresh indicator and device body when scrolling stops or settles
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                int currentItem = imagePager.getCurrentItem();
                boolean indexValid = currentItem >= 0 && currentItem < deviceTypes.size();
                if (!indexValid) {
                    return;
                }

                // This is the value that onSaveInstanceState stores.
                selectedPosition = currentItem;
                DeviceResourceData deviceResources = deviceTypes.get(currentItem).getPresenter();

                // Both SETTLING and IDLE refresh the indicator and the body. The body can
                // therefore change as soon as a fling is released and is set again once the pager
                // settles; DRAGGING is ignored.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        pagerState.setCurrentPage(selectedPosition);
                        showDeviceBody(deviceResources);
                        break;

                    case ViewPager.SCROLL_STATE_SETTLING:
                        pagerState.setCurrentPage(selectedPosition);
                        showDeviceBody(deviceResources);
                        break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imagePager != null) {
            // Removes every page change listener, including the one added in onResume.
            imagePager.clearOnPageChangeListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "s_device_add_start";
    }
}
