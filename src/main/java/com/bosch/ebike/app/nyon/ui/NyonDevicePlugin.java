/*
 * Describes the BUI_27X head unit to the device list: the resource ids for its presenter and
 * pairing screens, its Bluetooth Classic connection, and intents for pairing and the firmware
 * detail screen. Both handling checks first reject any other device name. canHandle then defers to
 * a version check that reports whether an update is required, while canHandleInContext defers to
 * the stored connect-blocked flag. launch clears that flag, and the status footer hides its
 * troubleshooting link while the flag is set, so the one preference links handling, launching and
 * the footer.
 */
package com.bosch.ebike.app.nyon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.location.LocationEnabledState;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.ui.AddDeviceResourceData;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.DeviceResourceData;
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity;
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.nyon.NyonDevice;
import com.bosch.ebike.app.nyon.ResourceIds;
import com.bosch.ebike.app.nyon.version.BuiVersionCheck;
import com.bosch.ebike.app.nyon.ui.firmware.NyonFirmwareUpdateActivity;

public class NyonDevicePlugin implements DeviceFeature {

    private static final String TAG = "b";

    @Override
    public DeviceResourceData getPresenter() {
        // The eight ids are passed by position, so their order must follow the parameter order of
        // the DeviceResourceData constructor.
        return new DeviceResourceData(
                ResourceIds.StringIds.device_nyon_name,
                ResourceIds.DrawableIds.add_device_nyon,
                ResourceIds.LayoutIds.add_device_nyon,
                ResourceIds.DrawableIds.icon_my_ebike_nyon,
                ResourceIds.DrawableIds.icon_nyon_black,
                ResourceIds.DrawableIds.nyon_smaller,
                ResourceIds.DrawableIds.icon_nyon_troubleshooting,
                ResourceIds.StringIds.device_nyon_add_first_part_description
        );
    }

    @Override
    public AddDeviceResourceData getCategory() {
        // Same positional rule for the four pairing texts of AddDeviceResourceData.
        return new AddDeviceResourceData(
                ResourceIds.StringIds.device_nyon_pairing_description,
                ResourceIds.StringIds.device_nyon_pairing_detailed_instructions,
                ResourceIds.StringIds.device_nyon_pairing_hide_detailed_instructions,
                ResourceIds.StringIds.device_nyon_pairing_show_detailed_instructions
        );
    }

    @Override
    public BikeConnectionType getDeviceInfo() {
        return BikeConnectionType.BLUETOOTH_CLASSIC;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean canHandle(BikeInfo bikeInfo) {
        // Calling equals on the literal means a null device name is rejected and logged instead of
        // throwing; only the exact name BUI_27X passes.
        if (!"BUI_27X".equals(bikeInfo.getDeviceName())) {
            AppLog.error(TAG, "Device type=" + bikeInfo.getDeviceName() + " is not allowed here.");
            return false;
        }
        // The cast requires every BUI_27X BikeInfo reaching this point to be a NyonDevice,
        // otherwise it throws ClassCastException. The result is simply the version check's answer.
        if (BuiVersionCheck.isUpdateRequired((NyonDevice) bikeInfo)) {
            return true;
        } else {
            return false;
        }

    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean canHandleInContext(Context context, BikeInfo bikeInfo) {
        if (!"BUI_27X".equals(bikeInfo.getDeviceName())) {
            AppLog.error(TAG, "Device type=" + bikeInfo.getDeviceName() + " is not allowed here.");
            return false;
        }
        // Unlike canHandle, the answer here rests only on the persisted connect-blocked
        // preference, read through the given context.
        if (PreferenceStorage.isConnectBlocked(context)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Intent createDetailIntent(Context context) {
        return new Intent(context, NyonFirmwareUpdateActivity.class);
    }

    @Override
    public void launch(Context context) {
        // Clearing the flag makes canHandleInContext return false afterwards and lets the status
        // footer show its troubleshooting link again.
        PreferenceStorage.setConnectBlocked(context, false);
        AppServices.getInstance().getEventBus().post(new LocationEnabledState(false));
    }

    @Override
    public Intent createPairingIntent(Context context) {
        // The device name handed to the pairing screen is the same one both handling checks
        // accept.
        return AddDeviceActivity.createIntent(context, AddDeviceActivity.Mode.ADD_DEVICE, "BUI_27X");
    }

    @SuppressLint("InflateParams")
    @Override
    public View createStatusView(final Context context, BikeInfo currentBike, CommunicationState communicationState) {

        // Only an INACTIVE connection gets a footer. Every other state, and a context without an
        // inflater service, returns null, so callers must accept a null view.
        if (CommunicationState.INACTIVE.equals(communicationState)) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // With a null parent and attachToRoot false the footer comes back unattached, for
                // the caller to place; the InflateParams lint warning is suppressed for this call.
                View v = inflater.inflate(ResourceIds.LayoutIds.nyon_connection_footer, null, false);
                TextView troubleshootText = (TextView) v.findViewById(ResourceIds.ViewIds.troubleshoot_text_view);
                String linkText = context.getString(ResourceIds.StringIds.device_troubleshoot_link_text);
                SpannableString spannableLinkText = new SpannableString(linkText);
                // The underline span runs from 0 to the text length with no flags, so the whole
                // label is underlined like a link.
                spannableLinkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
                troubleshootText.setText(spannableLinkText);
                // The listener sits on the whole footer, not only on the text, so a tap anywhere
                // in it opens troubleshooting using the captured context.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TroubleshootingActivity.class);
                        context.startActivity(intent);
                    }
                });
                // The link's visibility is set last, from the same connect-blocked flag that
                // launch clears.
                setTroubleshootVisibility(context, troubleshootText);
                return v;
            }
        }

        return null;
    }

    private void setTroubleshootVisibility(final Context context, final TextView troubleshootText) {
        // Without a text view nothing changes. Otherwise the link is GONE while connecting is
        // blocked and VISIBLE otherwise.
        if (troubleshootText != null) {
            if (PreferenceStorage.isConnectBlocked(context)) {
                troubleshootText.setVisibility(View.GONE);
            } else {
                troubleshootText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getSummary(final Context context) {
        return context.getResources().getString(ResourceIds.StringIds.device_nyon_name);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public String getTitle() {
        return "s_device_nyon_troubleshooting";
    }

    @Override
    public int getIconRes() {
        return 10;
    }
}
