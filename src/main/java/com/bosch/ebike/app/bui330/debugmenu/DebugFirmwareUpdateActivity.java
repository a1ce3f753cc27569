/*
 * Debug screen where a tester picks one of a fixed list of test device names, sees whether that
 * device is stored and how far its firmware update has got, and reads a running log of device and
 * firmware-update events. onCreate takes its collaborators from the Bui330Manager singleton and
 * registers on the default EventBus, and onStart fills the spinner. refreshUi derives the status
 * from the device store, the latest download and the stored metadata. Each event handler runs on
 * the main thread, writes a block at the top of the log and calls refreshUi, so the status follows
 * every event.
 */
package com.bosch.ebike.app.bui330.debugmenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ebike.app.bui330.AppResources;
import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.bui330.Bui330Handler;
import com.bosch.ebike.app.bui330.Bui330Manager;
import com.bosch.ebike.app.bui330.persistence.Bui330Repository;
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader;
import com.bosch.ebike.app.bui330.firmware.FirmwareUpdateManager;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiLinksHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiMetadataPair;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateFotaUrlHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataAddedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataStateChangedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataUpdatedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetadataFailedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateNextActionFailedEvent;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateLinks;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;
import com.bosch.ebike.app.common.persistence.bui.BuiLister;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Debug View for show firmware update info.
 */
public class DebugFirmwareUpdateActivity extends AppCompatActivity {

    /**
     * Spinner entries. getSelectedDevice splits the chosen entry on underscores and reads three
     * tokens, so every entry needs at least two underscores. The entry's list position also feeds
     * the built device's display name, product code and firmware version.
     */
    private final String[] targetNames = {"BUI330_3303303301_10000000001",
            "BUI330_3303303301_10000000002",
            "BUI330_3303303301_10000000003",
            "BUI330_0800347067_8312858451",
            "BUI330_1000119503_6273136941",
            "BUI330_1572992908_1962049656"
    };
    /**
     * Running event log. Handlers put new blocks above the existing text, so the newest entry is
     * always at the top and the text is never trimmed.
     */
    private TextView resultContentText;
    private TextView resultStatusText;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView fotaServerText;
    private Spinner targetSpinner;
    private Button registerToggleButton;
    private Button fileSysButton;
    private Button fotaSyncButton;

    /**
     * Collaborators fetched once in onCreate. deviceStore supplies the stored device list that
     * refreshUi and onUnRegisterClicked check the selected device against.
     */
    private BuiLister<BUI330Device> deviceStore;
    private Bui330Repository updateStatusStore;
    private Bui330Handler deviceRegistry;
    private FirmwareDownloader firmwareStorage;
    private FirmwareUpdateManager fotaSynchronizer;
    private EventBus eventBus;
    private Bui330Manager component;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.debug_firmware_update_view);

        fotaServerText = (TextView) findViewById(AppResources.IdResources.fota_server);
        targetSpinner = (Spinner) findViewById(AppResources.IdResources.debug_spinner_targets);
        resultStatusText = (TextView) findViewById(AppResources.IdResources.result_status);
        resultContentText = (TextView) findViewById(AppResources.IdResources.result_content);
        registerToggleButton = (Button) findViewById(AppResources.IdResources.buttonRegisterToggler);
        fileSysButton = (Button) findViewById(AppResources.IdResources.buttonFileSys);
        fotaSyncButton = (Button) findViewById(AppResources.IdResources.buttonFotaSync);
        statusIcon = (ImageView) findViewById(AppResources.IdResources.status_icon);
        statusText = (TextView) findViewById(AppResources.IdResources.status_text);

        // Each getter result is kept in a field for the life of the activity rather than looked up
        // again on every use.
        component = Bui330Manager.getInstance();
        deviceRegistry = component.getHandler();
        fotaSynchronizer = component.getSyncReporter();
        firmwareStorage = component.getNotifier();
        deviceStore = component.getStore();
        updateStatusStore = component.getStoreReader();
        eventBus = EventBus.getDefault();
        // The activity subscribes to the default bus here and unregisters it in onDestroy.
        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from calling the main-thread handlers
        // on views that are being torn down.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the status each time the screen returns to the foreground. This relies on the
        // adapter installed in onStart, because getSelectedDevice reads the spinner's selected
        // item.
        refreshUi();
    }

    /**
     * updates the user interface including status fields and buttons.
     */
    public void refreshUi() {
        // Status is chosen in stages, and each later showStatus overwrites the earlier one. A
        // device missing from the store shows UNREGISTERED. A stored device shows REGISTERED,
        // which becomes DOWNLOADED if its latest download has a file, and otherwise becomes the
        // metadata state if metadata exists.
        List<BUI330Device> connectedDevices = deviceStore.loadAll();
        BUI330Device selectedDevice = getSelectedDevice();

        // List.contains compares with equals, so this freshly built device counts as registered
        // only if BUI330Device equality matches it to a stored instance.
        if (!connectedDevices.contains(selectedDevice)) {
            showStatus(AppResources.DrawableResources.icon_status_red, "UNREGISTERED");
            registerToggleButton.setText(AppResources.StringResources.label_button_register_bui);
        } else {
            showStatus(AppResources.DrawableResources.icon_status_green, "REGISTERED");

            // Both the download lookup and the metadata lookup are keyed by the device
            // description.
            FirmwareDownloader.DownloadedFile dlfile = firmwareStorage
                    .findLatestDownload(selectedDevice.getDescription());

            if (dlfile != null && dlfile.getFile() != null) {
                showStatus(AppResources.DrawableResources.icon_status_green, "DOWNLOADED");
            } else {
                FirmwareUpdateMetadata meta = updateStatusStore
                        .findBySerialNumber(selectedDevice.getDescription());
                if (meta != null) {
                    showStatus(AppResources.DrawableResources.icon_status_green,
                            meta.getState().toString());
                }
            }
            registerToggleButton.setText(AppResources.StringResources.label_button_unregister_bui);
        }
        // Visibility depends on whether any device is stored, not on the selection. INVISIBLE
        // keeps the button's layout space, whereas GONE would remove it.
        if (connectedDevices.size() > 0) {
            fotaSyncButton.setVisibility(View.VISIBLE);
        } else {
            fotaSyncButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A drawable of 0 hides the icon with GONE, so the text fills its place. Every call in this
     * class passes a non-zero icon.
     */
    private void showStatus(int drawable, String text) {
        if (drawable != 0) {
            statusIcon.setImageResource(drawable);
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.GONE);
        }
        statusText.setText(text);
    }

    private BUI330Device getSelectedDevice() {
        // Builds a new device from the selected entry on every call. For an entry "A_B_C", the
        // label is A, the serial number is B and the model name is C.
        String[] tokens = targetSpinner.getSelectedItem().toString().split("_");
        String label = tokens[0];
        String number = tokens[1];
        String model = tokens[2];
        int pos = targetSpinner.getSelectedItemPosition() + 1;
        BUI330Device selectedDevice = (BUI330Device) new BUI330Device.DeviceBuilder()
                .setDisplayName("TestBUI " + pos)
                .setModelName(model)
                .setLabel(label)
                .setSerialNumber(number)
                .setProductCode("0.0.0." + pos)
                .setFirmwareVersion("1.1.1" + pos)
                .build();

        return selectedDevice;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new adapter is set on every onStart. The listener recomputes the status whenever the
        // selection changes.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(this, android.R.
                layout.simple_spinner_dropdown_item, targetNames);
        targetSpinner.setAdapter(spinnerArrayAdapter);
        targetSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                refreshUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Action on toggle register.
     */
    public void onRegisterTogglerClicked(View view) {
        Toast.makeText(this, "Not supported", Toast.LENGTH_LONG).show();
    }

    /**
     * Action on register.
     */
    public void onRegisterClicked(View view) {
        Toast.makeText(this, "Not supported", Toast.LENGTH_LONG).show();
    }

    /**
     * Action on unregister.
     */
    public void onUnRegisterClicked(View view) {
        // removeDevice is only called when the selected device is found in the store.
        List<BUI330Device> connectedDevices = deviceStore.loadAll();
        BUI330Device selectedDevice = getSelectedDevice();
        if (connectedDevices.contains(selectedDevice)) {
            deviceRegistry.removeDevice(selectedDevice);
        }
    }

    /**
     * Action on manual FOTA sync.
     */
    public void onFotaSyncClicked(View view) {
        // The header is written above the existing log before the refresh is submitted.
        // forceRefresh then runs on the shared executor instead of the UI thread.
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n=============FOTA SYNC=============");
        resultContentText.append(old);

        SafeScheduledExecutor16.getSharedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fotaSynchronizer.forceRefresh();
            }
        });
    }

    /**
     * Action on manual file system access.
     */
    public void onFileSysClicked(View view) {
        // The block is built as a separator, a heading and the file tree, and the previous log
        // text goes back after it. The whole dump therefore ends up above older entries.
        File file = new File(firmwareStorage.getDownloadDirectory());
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nFile system:       ");
        printFileTree(file);
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Print the directory view.
     */
    public void printFileTree(File dir) {
        // A null or missing path prints nothing, so a download directory that does not exist yet
        // leaves only the heading.
        if (dir == null || !dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            // listFiles returns null when the directory cannot be read. That case is treated like
            // an empty directory: only the directory path is printed, followed by "]".
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File child : listFiles) {
                    // Recurses into every child, so nested directories are printed depth first,
                    // and only files and empty directories produce lines.
                    printFileTree(child);
                }
            } else {
                resultContentText.append("\n" + dir.getPath() + "]\n");
            }
        } else {
            // For a file, prints its absolute path, its length in bytes and an MD5 computed by
            // FirmwareDownloader.calculateMd5. Computing the MD5 reads the file on the UI thread.
            resultContentText.append("\n" + dir.getAbsolutePath());
            resultContentText.append("\nsize:    " + dir.length());
            resultContentText.append("\nmd5Hash: " + FirmwareDownloader
                    .calculateMd5(dir) + "\n");
        }
    }

    /**
     * Handles device added event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAddedEvent(DeviceAddedEvent event) {
        // Pattern shared by the log handlers: save the current text, replace it with the new
        // block, then append the saved text. The new block ends up on top.
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nDevice Added:     " + event.getDevice().getDescription());
        // Only BUI330 devices carry a next-sync timestamp. Other device types log just their
        // description.
        if (event.getDevice() instanceof BUI330Device) {
            BUI330Device bui = (BUI330Device) event.getDevice();
            resultContentText.append(
                    "\n  nextSync: " + bui.getFirmwareUpdateNextTimestamp());
        }
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles device updated event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpdatedEvent(DeviceUpdatedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        // The heading uses the previous device's description. If both devices are BUI330, the
        // next-sync time is shown as previous->current.
        resultContentText.append("\nDevice Updated:   " + event.getPrevious().getDescription());
        if (event.getPrevious() instanceof BUI330Device) {
            BUI330Device bui = (BUI330Device) event.getPrevious();
            resultContentText.append(
                    "\n  nextSync: " + bui.getFirmwareUpdateNextTimestamp());
        }
        if (event.getCurrent() instanceof BUI330Device) {
            BUI330Device bui = (BUI330Device) event.getCurrent();
            resultContentText.append("->" + bui.getFirmwareUpdateNextTimestamp());
        }
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles device removed event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBUI330RemovedEvent(DeviceRemovedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nDevice Removed:   " + event.getDevice().getDescription());
        if (event.getDevice() instanceof BUI330Device) {
            BUI330Device bui = (BUI330Device) event.getDevice();
            resultContentText.append(
                    "\n  nextSync: " + bui.getFirmwareUpdateNextTimestamp());
        }
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update metadata added event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateMetaDataAddedEvent(FirmwareUpdateMetaDataAddedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nMetadata added:   " + event.getFirmwareUpdateMetadata()
                .getBuiSerialNumber());
        resultContentText.append("\n  state:          " + event.getFirmwareUpdateMetadata()
                .getState());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update metadata updated event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateMetaDataUpdatedEvent(FirmwareUpdateMetaDataUpdatedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nMetadata updated: " + event.getCurrent()
                .getBuiSerialNumber());
        // The state is logged as previous->current, so one line shows the transition.
        resultContentText.append("\n  state:          " + event.getPrevious().getState());
        resultContentText.append("->" + event.getCurrent().getState());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update metadata state changed event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateMetaDataStateChangedEvent(FirmwareUpdateMetaDataStateChangedEvent
                                                                  event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nUpdate State changed:" + event.getFirmwareUpdateMetadata()
                .getBuiSerialNumber());
        resultContentText.append("\n  state:             " + event.getFirmwareUpdateMetadata()
                .getState());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update metadata loaded event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateMetaDataLoadedEvent(FirmwareUpdateBuiMetadataPair event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        // Logs the full download descriptor from the metadata: state, size, MD5 hash and download
        // href.
        resultContentText.append("\nMetaData Loaded:     " + event.getFirmwareUpdateMetadata()
                .getBuiSerialNumber());
        resultContentText.append("\n  state:             " + event.getFirmwareUpdateMetadata()
                .getState());
        resultContentText.append("\n  Size:              " + event.getFirmwareUpdateMetadata()
                .getSize());
        resultContentText.append("\n  MD5Hash:" + event.getFirmwareUpdateMetadata().getMd5Hash());
        resultContentText.append("\n  href:   "
                + event.getFirmwareUpdateMetadata().getDownloadHref());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles config data upload event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateConfigDataUploadedEvent(FirmwareUpdateBuiHolder event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        // Each line pairs its label with the getter called on that same line of the holder's
        // device.
        resultContentText.append("\nConfigDataUploaded:  " + event.getBui().getDescription());
        resultContentText.append("\n  sw version:        " + event.getBui().getImageUrl());
        resultContentText.append("\n  hw version:        " + event.getBui().getFirmwareVersion());
        resultContentText.append("\n  partnumber:        " + event.getBui().getStatus());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update metadata failed event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateMetadataFailedEvent(FirmwareUpdateMetadataFailedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nMetadata Failed:     " + event.getBui().getDescription());
        resultContentText.append("\n  errorCode:         " + event.getErrorCode());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update next action loaded event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateNextActionLoadedEvent(FirmwareUpdateBuiLinksHolder event) {
        FirmwareUpdateLinks links = event.getLinks();
        String configDataLink = "";
        String deploymentBaseLink = "";
        String sleepTimeLink = "";
        // Links, each link value, the device and its description may all be null here. Each
        // missing value is logged as an empty string, so the handler neither prints "null" nor
        // throws.
        if (links != null) {
            sleepTimeLink = links.getSleep() != null ? links.getSleep() : "";
            configDataLink = links.getConfigDataLink() != null ? links.getConfigDataLink() : "";
            deploymentBaseLink = links.getDeploymentBaseLink() != null
                    ? links.getDeploymentBaseLink() : "";
        }
        BUI330Device bui = event.getBui();
        String description = "";
        if (bui != null) {
            description = bui.getDescription() != null ? bui.getDescription() : "";
        }
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nNextAction Loaded:   " + description);
        resultContentText.append("\n  sleep:             " + sleepTimeLink);
        resultContentText.append("\n  config href:       " + configDataLink);
        resultContentText.append("\n  deployment href:   " + deploymentBaseLink);
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update next action failed event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateNextActionFailedEvent(FirmwareUpdateNextActionFailedEvent event) {
        String old = resultContentText.getText().toString();
        resultContentText.setText("\n-------------------------------");
        resultContentText.append("\nNextAction Failed:   " + event.getBui().getDescription());
        resultContentText.append("\n  errorCode:         " + event.getErrorCode());
        resultContentText.append(old);
        refreshUi();
    }

    /**
     * Handles firmware update fota url loaded event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateFotaUrlLoadedEvent(FirmwareUpdateFotaUrlHolder event) {
        // The only handler that does not write to the log. It shows the nested URL in the server
        // field and then refreshes the status.
        fotaServerText.setText(event.getFotaUrl().getFotaUrl());
        refreshUi();
    }
}
