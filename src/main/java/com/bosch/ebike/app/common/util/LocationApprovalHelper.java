package com.bosch.ebike.app.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.location.LocationPermissionRequest;
import com.bosch.ebike.app.common.locations.LocationRestrictionMonitor;
import com.bosch.ebike.app.common.locations.LocationRestrictionMonitor.Restriction;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.greenrobot.eventbus.EventBus;

/**
 * Convenience class around the various permissions and settings needed when using the
 * system location services and Bluetooth.
 * <p>
 * Use @see {@link LocationApprovalHelper#createFromActivity(FragmentActivity)} or
 * @see {@link LocationApprovalHelper#createFromFragment(Fragment)}
 * to ask for permission settings.
 * Check for permissions then if needed request a setting,
 * {@link LocationApprovalHelper#requestLocationPermission()} will show a DialogPrompt
 * {@link LocationApprovalHelper#requestLocationSettings()} will show system settings DialogPrompt.
 * <p>
 * Once the user enables a setting an
 * event of type @see {@link LocationPermissionRequest} is posted on the EventBus;
 * it carries the type of setting that was enabled.
 * Then retest for that permission by calling @see isLocationPermissionGranted()
 * or @see isLocationSettingEnabled() or @see isBluetoothEnabled()
 * <p>
 * Use @see {@link LocationApprovalHelper#isGoogleServicesAvailable()}
 * and then @see {@link LocationApprovalHelper#promptGoogleServicesUpdate()} to prompt for
 * google services update.
 *
 * @see LocationPermissionRequest
 */
public class LocationApprovalHelper {
    private static final String TAG = "d";

    /**
     * Request codes must stay distinct; ApprovalFragment dispatches its results purely on these
     * values.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH_SETTING = 1990;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1970;
    private static final int REQUEST_ENABLE_LOCATION_SETTING = 1980;
    private static final int REQUEST_GOOGLE_SERVICES_UPDATE = 1960;

    // the calling activity
    private FragmentActivity activity;
    // used to receive callbacks from startActivityForResult / onRequestPermissionResult
    private ApprovalFragment approvalFragment;
    private EventBus eventBus;
    private LocationRestrictionMonitor locationStatus;

    /**
     * A create method over the constructor for the current class.
     *
     * @param activity Activity instance.
     * @return new instance of LocationApprovalHelper.
     */
    public static LocationApprovalHelper createFromActivity(final FragmentActivity activity) {
        return new LocationApprovalHelper(activity);
    }

    /**
     * A create method over the constructor for the current class.
     *
     * @param fragment Fragment instance.
     * @return new instance of LocationApprovalHelper.
     */
    public static LocationApprovalHelper createFromFragment(final Fragment fragment) {
        // Only the host activity is kept, so the helper and its headless fragment belong to the
        // activity, not to the calling fragment.
        return new LocationApprovalHelper(fragment.getActivity());
    }

    private LocationApprovalHelper(final FragmentActivity activity) {
        this.activity = activity;
        // Results are posted on the default EventBus from static methods, so listeners must
        // register there.
        this.eventBus = EventBus.getDefault();
        this.locationStatus = AppServices.getInstance().getLocationManager();
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Use a retain headless fragment to help us call startActivityForResult / onRequestPermissionResult
        // and receive their results.
        this.approvalFragment = (ApprovalFragment) fragmentManager.findFragmentByTag("approval_helper_fragment");
        if (this.approvalFragment == null) {
            this.approvalFragment = new ApprovalFragment();
            // The transaction is committed asynchronously, so the fragment may not be attached yet
            // when a request method is called right after construction.
            fragmentManager.beginTransaction()
                .add(this.approvalFragment, "approval_helper_fragment")
                .commit();
        }
    }

    /**
     * Check if user has enabled the permission to retrieve current locations.
     */
    public boolean isLocationPermissionGranted() {
        // The permission counts as granted whenever the monitor reports no fine-location
        // restriction.
        return !this.locationStatus.getRestrictions().contains(Restriction.ACCESS_TO_FINE_LOCATIONS);
    }

    /**
     * Will bring up a DialogPrompt asking for user to enable requested PERMISSION.
     */
    public void requestLocationPermission() {
        final String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        // Requested through the fragment so the answer arrives in
        // ApprovalFragment.onRequestPermissionsResult.
        this.approvalFragment.requestPermissions(permissions, REQUEST_ACCESS_FINE_LOCATION);
    }

    /**
     * Check if the user has enabled location settings to help retrieve location
     * <ul>
     * <li>{@link Restriction#GPS_AND_NETWORK_ENABLED}</li>
     * </ul>
     *
     */
    public boolean isLocationSettingEnabled() {
        return !this.locationStatus.getRestrictions().contains(Restriction.GPS_AND_NETWORK_ENABLED);
    }

    /**
     * Will bring up a DialogPrompt asking for user to enable requested SETTING.
     */
    public void requestLocationSettings() {
        // A new client is built and connected on every call; it is never disconnected here.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this.activity)
            .addApi(LocationServices.API)
            .build();
        googleApiClient.connect();

        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Marks location as required so the settings check asks the user to fix it instead of
        // treating it as optional.
        builder.setAlwaysShow(true);

        final PendingResult<LocationSettingsResult> locationRequestResult
                = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        locationRequestResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(final LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final int statusCode = status.getStatusCode();

                switch (statusCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        AppLog.debug(TAG, "LocationSettingsStatusCodes.SUCCESS (already enabled)");
                        // Settings already satisfy the request, so the event is posted without
                        // showing any dialog.
                        postLocationSettingEvent();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Started through the fragment so the outcome returns to
                            // ApprovalFragment.onActivityResult under
                            // REQUEST_ENABLE_LOCATION_SETTING.
                            approvalFragment.startIntentSenderForResult(status.getResolution().getIntentSender(),
                                REQUEST_ENABLE_LOCATION_SETTING, null, 0, 0, 0, null);
                        } catch (final IntentSender.SendIntentException e) {
                            // the settings dialog cannot be shown; nothing else to do
                        }
                        break;
                    // Other status codes, including settings that cannot be changed, post no
                    // event, so callers hear nothing.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Check if the user has enabled Bluetooth.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth hardware return a null adapter and are reported as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Will bring up a DialogPrompt asking for user to enable to access Bluetooth.
     */
    public void requestBluetoothEnable() {
        final Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The outcome arrives in ApprovalFragment.onActivityResult; an event is posted only when
        // the user accepts.
        this.approvalFragment.startActivityForResult(enableBluetooth, REQUEST_ENABLE_BLUETOOTH_SETTING);
    }

    /**
     * Checks if the current device has the right version of Google services.
     */
    public boolean isGoogleServicesAvailable() {
        return !this.locationStatus.getRestrictions().contains(Restriction.GOOGLE_SERVICES);
    }

    /**
     * Will prompt user to install latest version of google play services.
     */
    public void promptGoogleServicesUpdate() {
        final GoogleApiAvailability gsaApi = GoogleApiAvailability.getInstance();
        final int status = gsaApi.isGooglePlayServicesAvailable(this.activity);
        // A dialog is shown only for errors the user can resolve; otherwise nothing happens.
        if (gsaApi.isUserResolvableError(status)) {
            final Dialog googlePlayServicesUpdateDialog;
            googlePlayServicesUpdateDialog = gsaApi.getErrorDialog(this.activity, status, REQUEST_GOOGLE_SERVICES_UPDATE);
            googlePlayServicesUpdateDialog.show();
        }
    }

    /**
     * Static so the retained fragment can post events without holding a reference to a helper
     * instance.
     */
    private static void postLocationPermissionEvent() {
        AppLog.verbose(TAG, "Posting ApprovalEvent for LocationPermission");
        EventBus.getDefault().post(
                new LocationPermissionRequest(LocationPermissionRequest.RequiredSetting.LOCATION_PERMISSION));
    }

    private static void postLocationSettingEvent() {
        AppLog.verbose(TAG, "Posting ApprovalEvent for LocationSetting");
        EventBus.getDefault().post(
                new LocationPermissionRequest(LocationPermissionRequest.RequiredSetting.LOCATION_SETTING));
    }

    private static void postBluetoothSettingEvent() {
        AppLog.verbose(TAG, "Posting ApprovalEvent for BluetoothSetting");
        EventBus.getDefault().post(
                new LocationPermissionRequest(LocationPermissionRequest.RequiredSetting.BLUETOOTH_SETTING));
    }

    /**
     * Must stay public static with a no-arg constructor so the framework can re-create it by
     * reflection.
     */
    public static class ApprovalFragment extends Fragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes so pending results still reach this instance.
            setRetainInstance(true);
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            AppLog.verbose(TAG, "ApprovalFragment.onActivityResult()");

            boolean userAllowedSetting;
            switch (requestCode) {
                case LocationApprovalHelper.REQUEST_ENABLE_BLUETOOTH_SETTING:
                    // Denial or cancellation posts no event; listeners only learn about enabled
                    // settings.
                    userAllowedSetting = (resultCode == Activity.RESULT_OK);
                    AppLog.debug(TAG, "REQUEST_ENABLE_BLUETOOTH_SETTING RESULT_OK --> " + userAllowedSetting);
                    if (userAllowedSetting) {
                        postBluetoothSettingEvent();
                    }
                    break;
                case LocationApprovalHelper.REQUEST_ENABLE_LOCATION_SETTING:
                    userAllowedSetting = (resultCode == Activity.RESULT_OK);
                    AppLog.debug(TAG, "REQUEST_ENABLE_LOCATION_SETTING RESULT_OK --> " + userAllowedSetting);
                    if (userAllowedSetting) {
                        postLocationSettingEvent();
                    }
                    break;
                default:
                    AppLog.error(TAG, "Unknown request code in onActivityResult: " + requestCode);
                    break;
            }
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode,
                                               final String[] permissions,
                                               final int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            AppLog.verbose(TAG, "ApprovalFragment.onRequestPermissionsResult()");
            boolean userAllowedSetting;
            switch (requestCode) {
                case LocationApprovalHelper.REQUEST_ACCESS_FINE_LOCATION:
                    // An empty results array means the request was interrupted and is treated as a
                    // denial.
                    userAllowedSetting = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (userAllowedSetting) {
                        AppLog.debug(TAG, "REQUEST_ACCESS_FINE_LOCATION --> GRANTED");
                        postLocationPermissionEvent();
                    } else {
                        // Without a rationale to show, the permission was denied permanently
                        // ("Don't ask again"), so offer the app settings page instead
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AppLog.debug(TAG, "REQUEST_ACCESS_FINE_LOCATION --> DENIED");
                        } else {
                            // Take the user to the settings page
                            AppLog.debug(TAG, "REQUEST_ACCESS_FINE_LOCATION --> DENIED_PERMANENTLY");
                            showPermissionDeniedDialog();
                        }
                    }
                    break;
                default:
                    AppLog.error(TAG, "Unknown request code in onRequestPermissionResult: " + requestCode);
                    break;
            }
        }

        private void showPermissionDeniedDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AppResources.StyleIds.LightDialogTheme);
            builder.setTitle(AppResources.StringIds.map_allow_location_permission_title)
                    .setMessage(AppResources.StringIds.map_allow_location_permission_description)
                    .setPositiveButton(AppResources.StringIds.map_open_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    final Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // New task flag lets the settings page open even from a
                                    // context that is not an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    final Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
            // Cancel has no listener and simply dismisses the dialog.
            builder.setNegativeButton(AppResources.StringIds.general_cancel, null);
            builder.create().show();
        }
    }
}
