/*
 * Describes one device type to the add-device and status screens: it supplies fixed string keys
 * and resource ids, reports Bluetooth LE as the connection type, starts the add-device screen in a
 * fixed mode, and builds a footer view for a given connection state. For an inactive connection
 * the footer carries an underlined troubleshooting link. For an established one it carries a
 * tinted progress bar fed from Bui330Manager's transfer progress, which updateFotaProgress reads
 * once when the view is built.
 */
package com.bosch.ebike.app.bui330.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ebike.app.bui330.Bui330Manager;
import com.bosch.ebike.app.bui330.R;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.ui.AddDeviceResourceData;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.DeviceResourceData;
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity;
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity;
import com.bosch.ebike.app.common.util.AppLog;

public class KioxDeviceSetup implements DeviceFeature {
    private static final String TAG = "a";

    @Override
    public String getTitle() {
        return "s_device_kiox_troubleshooting";
    }

    @Override
    public DeviceResourceData getPresenter() {
        return new DeviceResourceData(R.string.device_kiox_name, R.drawable.add_device_bui330, R.layout.add_device_bui330, R.drawable.icon_my_ebike_kiox,
                R.drawable.icon_bui330_black,
                R.drawable.kiox_smaller,
                R.drawable.icon_kiox_troubleshooting,
                R.string.device_kiox_add_first_part_description);
    }

    @Override
    public Intent createDetailIntent(Context context) {
        // No detail intent is built for this device; callers receive null.
        return null;
    }

    @Override
    public AddDeviceResourceData getCategory() {
        return new AddDeviceResourceData(R.string.device_kiox_pairing_description, -1, -1, -1);
    }

    @Override
    public BikeConnectionType getDeviceInfo() {
        return BikeConnectionType.BLUETOOTH_LE;
    }

    @Override
    public boolean canHandle(BikeInfo bikeInfo) {
        // Never claims a bike on its own; matching happens only through canHandleInContext.
        return false;
    }

    @Override
    public boolean canHandleInContext(Context context, BikeInfo bikeInfo) {
        // TextUtils.isEmpty is true for both a null and an empty id, so only bikes without an id
        // match; bikeInfo itself must not be null.
        return TextUtils.isEmpty(bikeInfo.getId());
    }

    @Override
    public void launch(Context context) {
        // If the intent is null, nothing is started and only an error is logged.
        Intent startIntent = createPairingIntent(context);
        if (null != startIntent) {
            context.startActivity(startIntent);
        } else {
            AppLog.error(TAG, "Could not handle startConnect()");
        }
    }

    @Override
    public Intent createPairingIntent(Context ctx) {
        return AddDeviceActivity.createIntent(ctx, AddDeviceActivity.Mode.ADD_DEVICE, "BUI_3XX");
    }

    /**
     * Reads the current percentage from the shared Bui330Manager handler and shows it only while
     * it lies strictly between 0 and 100. For example, 42 shows the view, sets the bar to 42 and
     * fills the percentage string with "42", while 0 or 100 hides the view. A null view is
     * ignored, and a view with no progress bar inside is simply made visible.
     */
    private void updateFotaProgress(Context context, View vFotaProgress) {
        ProgressBar progressBar = null;
        if (vFotaProgress != null) {
            progressBar = (ProgressBar) vFotaProgress.findViewById(R.id.fota_progress_bar);
        }

        if (progressBar != null) {
            int progress = Bui330Manager.getInstance().getHandler().getFotaProgress();
            if (isValidProgress(progress)) {
                vFotaProgress.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
                TextView fotaProgressPercentageText = (TextView) vFotaProgress.findViewById(R.id.fota_progress_percentage_text);
                if (fotaProgressPercentageText != null) {
                    String fotaProgressPercentage = context.getResources().getString(R.string.fota_variable_software_update_transfer_percentage, String.valueOf(progress));
                    fotaProgressPercentageText.setText(fotaProgressPercentage);
                }
            } else {
                vFotaProgress.setVisibility(View.GONE);
            }
        } else if(vFotaProgress != null) {
            vFotaProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View createStatusView(Context ctx, BikeInfo info, CommunicationState state) {
        // Any state other than INACTIVE or ESTABLISHED, a null state, or a missing inflater yields
        // null, so the caller gets no footer.
        if (CommunicationState.INACTIVE.equals(state)) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated without a parent, so the caller attaches the returned view itself.
                View layout = inflater.inflate(R.layout.connection_footer, null, false);

                SpannableString content = buildUnderlinedText(ctx, R.string.device_troubleshoot_link_text);
                TextView link = (TextView) layout.findViewById(R.id.troubleshoot_text_view);
                link.setText(content);
                // The listener sits on the whole footer, not just the link text, so tapping
                // anywhere on it opens troubleshooting.
                layout.setOnClickListener(v -> openTroubleshooting(ctx, v));
                // Here the link text view is passed; it holds no progress bar of its own, so
                // updateFotaProgress takes its last branch and makes the link visible.
                updateFotaProgress(ctx, link);

                return layout;
            }
        } else if (CommunicationState.ESTABLISHED.equals(state)) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View layout = inflater.inflate(R.layout.fota_transfer_footer, null, false);

                final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.fota_progress_bar);
                // A max of 100 lets the percentage from the handler map directly onto the bar.
                progressBar.setMax(100);

                Drawable progressBarDrawable = progressBar.getProgressDrawable();
                int colorPrimary = ContextCompat.getColor(ctx, R.color.eBikePrimaryDark);
                // SRC_IN replaces the drawable's own colours with the primary dark colour while
                // keeping its shape.
                progressBarDrawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                updateFotaProgress(ctx, layout);
                return layout;
            }
        }
        return null;
    }

    private static void openTroubleshooting(Context ctx, View v) {
        Intent i = new Intent(ctx, TroubleshootingActivity.class);
        ctx.startActivity(i);
    }

    private SpannableString buildUnderlinedText(Context ctx, int label) {
        String content = ctx.getString(label);
        SpannableString spanContent = new SpannableString(content);
        // Underlines the full string, from index 0 to its length, with no span flags.
        spanContent.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        return spanContent;
    }

    @Override
    public int getIconRes() {
        return 30;
    }

    @Override
    public String getSummary(Context context) {
        return context.getResources().getString(R.string.device_kiox_name);
    }

    private boolean isValidProgress(int progress) {
        return progress > 0 && progress < 100;
    }
}
