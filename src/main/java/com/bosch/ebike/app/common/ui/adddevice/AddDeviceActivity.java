/*
 * Runs one pairing or reconnect attempt for a single device type through that type's handler, and
 * shows its progress as a list of devices. onCreate resolves the handler and the presenter from
 * the device type extra. onStart then fills the list, either with the selected device
 * (troubleshooting) or with the handler's items after a reset (adding). Discovery events replace
 * the list, and a tap on a row starts pairing. Result and troubleshooting events end in the
 * success view or lead back to the list. The fields connectingId and done are the shared state
 * that gates every lifecycle callback and event handler.
 */
package com.bosch.ebike.app.common.ui.adddevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.event.DeviceResultEvent;
import com.bosch.ebike.app.common.ui.BaseActivity;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.adddevice.DeviceListModel.DeviceEntry;
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent;
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceItem;
import com.bosch.ebike.app.common.ui.adddevice.events.DevicesDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen that adds a device, or troubleshoots the connection to the selected one. It shows the
 * pairing instructions of the device type and the devices the type's handler finds; tapping one
 * pairs it through the handler.
 */
public class AddDeviceActivity extends BaseActivity implements DeviceListAdapter.OnDeviceClickListener {

    /**
     * Holds Mode.name(), which onCreate parses with Mode.valueOf, so an intent without this extra
     * fails when the screen is created.
     */
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_DEVICE_TYPE = "device_type";

    public enum Mode { ADD_DEVICE, TROUBLESHOOT_SELECTED_DEVICE }

    /**
     * The devices behind the shown rows; showDevices turns them into list entries, and
     * onDeviceSelected finds the tapped one here.
     */
    private final List<BikeInfo> devices = new ArrayList<>();
    private EventBus eventBus;
    private BikeManager handler;
    private DeviceFeature deviceInfo;
    private Mode mode;
    private DeviceListAdapter adapter;
    /** Id of the device being paired or troubleshot; null while the user picks one. */
    private String connectingId;
    /**
     * Set only by showSuccess; once true, onStart does no setup, every event is ignored and
     * onDestroy cancels nothing.
     */
    private boolean done;

    public static Intent createIntent(Context context, Mode mode, String deviceType) {
        return new Intent(context, AddDeviceActivity.class)
                .putExtra(EXTRA_MODE, mode.name())
                .putExtra(EXTRA_DEVICE_TYPE, deviceType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_pair_device, frameLayout);

        String deviceType = getIntent().getStringExtra(EXTRA_DEVICE_TYPE);
        // Mode.valueOf throws on a missing or unknown name, so callers should build the intent
        // with createIntent.
        mode = Mode.valueOf(getIntent().getStringExtra(EXTRA_MODE));
        AppServices services = AppServices.getInstance();
        eventBus = services.getEventBus();
        handler = services.getSettingsStore().getHandler(deviceType);
        deviceInfo = services.getDeviceScreen(deviceType);

        // After recreation the fragment manager restores the instructions fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.device_frame, PairingInstructionsFragment.newInstance(deviceType))
                    .commit();
        }

        adapter = new DeviceListAdapter(this);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SpacingItemDecoration(8));
        list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so results posted while the screen is
        // stopped are not seen here.
        eventBus.register(this);
        if (done) {
            return;
        }
        if (mode == Mode.TROUBLESHOOT_SELECTED_DEVICE) {
            // Reconnects the selected device with its stored keys instead of searching.
            BikeInfo selected = AppServices.getInstance().getSystemManager().getSelectedDevice();
            // The connectingId check keeps a restart of the screen (onStop then onStart) from
            // starting a second reconnect while one is running.
            if (connectingId == null && selected != null) {
                devices.clear();
                devices.add(selected);
                connectingId = selected.getId();
                handler.selectItem(selected);
            }
            showDevices();
        } else if (connectingId == null) {
            handler.reset();
            devices.clear();
            devices.addAll(handler.getSelectedItems());
            showDevices();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        eventBus.unregister(this);
        // The handler is disabled only when nothing is connecting, so a pairing that is under way
        // keeps running while the screen is in the background.
        if (mode == Mode.ADD_DEVICE && connectingId == null) {
            handler.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen cancels what it started.
        if (isFinishing() && !done && connectingId != null) {
            if (mode == Mode.TROUBLESHOOT_SELECTED_DEVICE) {
                handler.stop();
            } else {
                handler.refresh();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeviceSelected(DeviceEntry entry) {
        for (BikeInfo device : devices) {
            // Rows are matched by the hashed id from entryId; if two device ids share a hash, the
            // first device in the list wins.
            if (entryId(device) == entry.getId()) {
                connectingId = device.getId();
                // showDevices runs before addItem, so the row already shows as connecting and
                // clicks are off when pairing starts.
                handler.setEnabled(false);
                showDevices();
                // addItem starts the pairing (DeviceManager.removeItem); removeItem would delete.
                handler.addItem(device);
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesDiscoveredEvent(DevicesDiscoveredEvent event) {
        // Discovery is ignored while connecting, so the list cannot change under a pending
        // pairing.
        if (connectingId == null && !done) {
            devices.clear();
            devices.addAll(event.getDevices());
            showDevices();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResultEvent(DeviceResultEvent event) {
        if (connectingId == null || done) {
            return;
        }
        if (event.isSuccess()) {
            showSuccess(event.getDevice());
        } else {
            // A failed result drops the pending device and reloads the handler's items, so the
            // user can pick again.
            searchAgain();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceItem(DeviceItem item) {
        // Any non-null status shows the toast, but connectingId is kept, so clicks stay disabled
        // until a result event arrives.
        if (item.getStatus() != null && !done) {
            showError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTroubleshootingFinishedEvent(DeviceConnectionTroubleshootingFinishedEvent event) {
        if (mode != Mode.TROUBLESHOOT_SELECTED_DEVICE || done) {
            return;
        }
        if (event.getResult() == DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.SUCCESS) {
            // In troubleshoot mode the list holds at most the selected device; an empty list
            // passes null and the name falls back to the device type name.
            showSuccess(devices.isEmpty() ? null : devices.get(0));
        } else {
            // Clearing connectingId re-enables clicks; the selected device stays listed, so
            // tapping it pairs it through addItem.
            connectingId = null;
            showError();
            showDevices();
        }
    }

    /**
     * Repeats the add-mode setup of onStart, returning the screen to the picking state.
     */
    private void searchAgain() {
        connectingId = null;
        handler.reset();
        devices.clear();
        devices.addAll(handler.getSelectedItems());
        showDevices();
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.device_variable_error_add_generic_error, deviceName()), Toast.LENGTH_LONG).show();
    }

    private void showSuccess(BikeInfo device) {
        done = true;
        connectingId = null;
        // RESULT_OK tells the caller that a device was paired or reconnected; no other path sets a
        // result.
        setResult(Activity.RESULT_OK);
        findViewById(R.id.device_frame).setVisibility(View.GONE);
        findViewById(R.id.recycler_view).setVisibility(View.GONE);
        findViewById(R.id.device_pairing_successful).setVisibility(View.VISIBLE);
        // The device's own title wins; without one, the device type name from the presenter is
        // used.
        String name = device != null && device.getTitle() != null ? device.getTitle() : deviceName();
        TextView text = findViewById(R.id.successful_pairing_text_view);
        text.setText(getString(R.string.device_variable_successful_pairing_description, name));
    }

    private String deviceName() {
        return getString(deviceInfo.getPresenter().getNameRes());
    }

    private void showDevices() {
        List<DeviceEntry> entries = new ArrayList<>();
        for (BikeInfo device : devices) {
            // At most the row whose id equals connectingId is marked as connecting; with
            // connectingId null, none is.
            boolean connecting = connectingId != null && connectingId.equals(device.getId());
            entries.add(new DeviceEntry(entryId(device), device.getTitle(), deviceInfo.getPresenter().getIcon(), connecting));
        }
        // Rows are tappable only while no connection is pending, so only one addItem call is in
        // flight at a time.
        adapter.setClickEnabled(connectingId == null);
        adapter.setItems(entries);
    }

    private static long entryId(BikeInfo device) {
        // The list id is the hash of the device id widened to long, so "ab" gives 3105; a null id
        // gives 0.
        return device.getId() != null ? device.getId().hashCode() : 0;
    }
}
