/*
 * Shows the user's devices and lets one be chosen. onCreate registers with the default EventBus
 * and then asks the settings store to publish all devices. The resulting DevicesLoadedEvent is
 * handled on the main thread, and each one rebuilds the list. Tapping a row stores that device as
 * the selected one through the DeviceSelector and closes the screen. The EventBus registration
 * lasts until onDestroy.
 */
package com.bosch.ebike.app.ui.ebike;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Lists the user's devices; tapping one makes it the selected device and closes the screen.
 */
public class DeviceSelectionActivity extends AnalyticsActivity {

    /**
     * Provided by the system manager. It is read when the list is drawn to mark the current
     * device, and written when a row is tapped.
     */
    private DeviceSelector deviceSelector;

    @Override
    public String getScreenName() {
        return "s_my_bikes_device_selection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_device_selection, contentFrame);

        // Fetched before the publish below, because the device event may arrive as soon as it is
        // posted and needs this field.
        deviceSelector = AppServices.getInstance().getSystemManager();
        // Registered before requesting the devices, so the answering event is not missed.
        EventBus.getDefault().register(this);
        AppServices.getInstance().getSettingsStore().publishAllDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the finished activity receives no further
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves like Back.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesLoadedEvent(DevicesLoadedEvent event) {
        showDevices(event.getDevices());
    }

    private void showDevices(List<BikeInfo> devices) {
        LinearLayout list = (LinearLayout) findViewById(R.id.device_selection_list);
        // Each event redraws the whole list, so a repeated event does not duplicate rows.
        list.removeAllViews();
        BikeInfo selected = deviceSelector.getSelectedDevice();
        for (int index = 0; index < devices.size(); index++) {
            final BikeInfo device = devices.get(index);
            DetailsListItem row = new DetailsListItem(this, index);
            row.setPrimaryText(device.getTitle());
            row.setSecondaryText(device.getDescription());
            // Only a device whose id equals the selected device's non-null id gets the icon;
            // without a selection no row is marked.
            if (selected != null && selected.getId() != null && selected.getId().equals(device.getId())) {
                row.setStartIcon(R.drawable.icon_my_ebike_bluetooth);
            }
            // The tap handler captures its own device, so each row selects the device it shows.
            row.setActionListener(v -> {
                deviceSelector.setSelectedDevice(device);
                finish();
            });
            list.addView(row.getView());
        }
    }
}
