/*
 * Shows a running log of location, location-subscription, device-communication and placeholder
 * events from the default EventBus, with a count of location events and the time of the last one.
 * The activity registers itself as a subscriber in onCreate and unregisters in onDestroy, and all
 * four handlers run on the main thread. A running flag starts false and is set true by the Start
 * button. It gates all logging and counting, so events that arrive before Start leave the views
 * unchanged. Clear empties the log and resets the counter.
 */
package com.bosch.ebike.app.bui330.debugmenu.location;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.ebike.app.bui330.AppResources;
import com.bosch.ebike.app.common.bui.event.LocationSubscribeEvent;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.model.event.Placeholder;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Test BUI 330 GPS location usage.
 */
public class DebugLocationActivity extends AppCompatActivity {

    private static final String TAG = "DebugLocationActivity";
    /**
     * Formats log timestamps as hour, minutes, seconds and AM/PM, for example 3:07:09 PM.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm:ss a");
    /**
     * Gates appendLog, countLocation and resetCounter; only setRunning changes it.
     */
    private boolean running = false;
    /**
     * Location events counted since Start or the last reset, mirrored in countView.
     */
    private long locationCount = 0;
    private TextView resultView;
    private TextView statusView;
    private TextView countView;
    private TextView timestampView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.debug_location_view);

        final Button startButton = (Button) findViewById(AppResources.IdResources.buttonStart);
        final Button clearButton = (Button) findViewById(AppResources.IdResources.buttonClear);
        resultView = (TextView) findViewById(AppResources.IdResources.result_content);
        statusView = (TextView) findViewById(AppResources.IdResources.status_label);
        countView = (TextView) findViewById(AppResources.IdResources.location_count);
        timestampView = (TextView) findViewById(AppResources.IdResources.location_timestamp);

        startButton.setOnClickListener(v -> onStartClicked(v));
        clearButton.setOnClickListener(v -> onClearClicked(v));

        countView.setText(String.valueOf(locationCount));
        timestampView.setText("-");

        final EventBus eventBus = EventBus.getDefault();
        // EventBus throws when an already registered subscriber registers again, so registration
        // is skipped if this instance is already on the bus.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    private void onStartClicked(View v) {
        setRunning(true);
    }

    private void onClearClicked(View v) {
        resultView.setText("");
        resetCounter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewLocationEvent(LocationData event) {
        // The event's data is not read; only its arrival is counted.
        countLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationSubscribeEvent(LocationSubscribeEvent event) {
        if (event.isSubscribed()) {
            appendLog("BUI want locations \n -------------------");
        } else {
            appendLog("BUI doesn't want locations \n -------------------");
            // Dropping the subscription starts the count from zero again, but only while running.
            resetCounter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent event) {
        String result;
        switch (event.getCommunicationState()) {
            case ESTABLISHING:
                result = "establishing";
                break;
            case ESTABLISHED:
                result = "established";
                break;
            case DEACTIVATING:
                result = "deactivating";
                break;
            case INACTIVE:
            // INACTIVE and any state not listed above are both reported as inactive.
            default:
                result = "inactive";
                break;
        }
        appendLog("Communication " + result);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDataCachedForUploadEvent(Placeholder event) {
        appendLog("New activity from BUI");
    }

    private void appendLog(String new_line) {
        if (running) {
            CharSequence result = resultView.getText();
            // Newest entries go on top: the timestamped line is placed before the existing text.
            result = "[" + formatTime() + "]     " + new_line + "\n" + result;
            resultView.setText(result);
        }
    }

    private String formatTime() {
        Date now = new Date();
        return TIME_FORMAT.format(now);
    }

    private long countLocation() {
        if (running) {
            // Logs the first location and then each one whose prior count is a multiple of 20, so
            // prior counts 0, 20 and 40 log as Location nbr 1, 21 and 41.
            if (locationCount == 0 || locationCount % 20 == 0) {
                appendLog("Location nbr " + (locationCount + 1));
            }
            locationCount++;
            countView.setText(String.valueOf(locationCount));
            timestampView.setText(formatTime());
        }
        // Returns the count after this event, or the unchanged count when not running.
        return locationCount;
    }

    private long resetCounter() {
        // -1 marks that nothing was reset because the activity was not running; otherwise the
        // count before the reset is returned.
        long count = -1;
        if (running) {
            count = locationCount;
            locationCount = 0;
            countView.setText(String.valueOf(locationCount));
            timestampView.setText("-");
            appendLog("Reset location counter");
        }
        return count;
    }

    private void setRunning(boolean new_state) {
        running = new_state;
        statusView.setText(running ? "Started" : "Paused");
        // running is set first so that appendLog, which is gated on it, records this line.
        appendLog("Started " + running);
    }
}
