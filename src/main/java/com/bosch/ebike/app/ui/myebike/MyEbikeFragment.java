/*
 * Shows the selected device with its connection status and the list of the user's bikes, with rows
 * that open detail, riding-mode, screen-customisation and lock-service screens. MyEbikePresenter2
 * owns the data. The fragment creates or restores it in onCreate, attaches it once the activity
 * exists and detaches it in onDestroy. The presenter pushes results back through
 * showSelectedDevice, showBikes and setTopContainerVisible, and user clicks go to presenter
 * methods that call back into openDeviceTypeSelect or openDeviceSelection. The Bluetooth status
 * blink shares the animator and blinking fields across bindStatus, the fade methods, stopAnimation
 * and onDestroyView.
 */
package com.bosch.ebike.app.ui.myebike;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeExtra;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.LockServiceStatus;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.DeviceResourceData;
import com.bosch.ebike.app.common.ui.PresenterManager;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.DrawableTinter;
import com.bosch.ebike.app.ui.ebike.DeviceSelectionActivity;
import com.bosch.ebike.app.ui.registration.DeviceTypeSelectActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Objects;

/**
 * This fragment displays the "My eBike" section where owned eBikes are listed.
 */
public class MyEbikeFragment extends AnalyticsFragment implements View.OnClickListener, MyEbikeView {
    private static final String TAG = "u";

    /**
     * Created or restored in onCreate and stored through PresenterManager in onSaveInstanceState;
     * attached from onActivityCreated until onDestroy.
     */
    private MyEbikePresenter2 presenter;
    /**
     * Last lock-service fragment created, or found by tag in removeLockServiceFragment;
     * setStatusListener forwards its listener to it when non-null.
     */
    private LockServiceFragment lockServiceFragment;
    /**
     * Handed to each lock-service fragment showLockServiceFragment creates; still null if a
     * fragment is shown before setStatusListener runs.
     */
    private LockServiceFragment.OnFragmentUpdatedListener statusListener;
    /**
     * Current fade step of the Bluetooth status icon; each fade replaces it with the next one, so
     * stopAnimation and onDestroyView act on the running step.
     */
    private ObjectAnimator animator;
    /**
     * True while a fade loop runs; bindStatus checks it so repeated status updates don't start a
     * second loop on the same icon.
     */
    private boolean blinking = false;

    public static MyEbikeFragment newInstance() {
        return new MyEbikeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than with the view, so one presenter serves the fragment across
        // onDestroyView and a new onCreateView.
        presenter = createPresenter(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.my_ebike_fragment, container, false);
        bindButtons(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts the presenter into outState so createPresenter can reuse it instead of building a
        // new one after re-creation.
        PresenterManager.getInstance().savePresenter(presenter, outState);
        super.onSaveInstanceState(outState);
    }

    private MyEbikePresenter2 createPresenter(Bundle savedInstanceState) {
        // Null when there is no saved state or nothing stored for it; then a new presenter is
        // wired to the default EventBus and the app services.
        MyEbikePresenter2 previousPresenter = (MyEbikePresenter2) PresenterManager.getInstance().restorePresenter(savedInstanceState);
        if (previousPresenter == null) {
            EventBus eventBus = EventBus.getDefault();
            DeviceSyncManager deviceRepository = AppServices.getInstance().getSettingsStore();
            DeviceSelector selectedDeviceStore = AppServices.getInstance().getSystemManager();
            BikeLicenseChecker featureFlags = AppServices.getInstance().getSystemSync();
            // The Context taken here is kept by the presenter and later used by
            // openDeviceSettings.
            MyEbikePresenter2 presenter = new MyEbikePresenter2(eventBus, deviceRepository, selectedDeviceStore, featureFlags, getContext());
            return presenter;
        }
        return previousPresenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Attach renders at once through showSelectedDevice, which looks views up via
        // getActivity(), so it runs here after the layout has been inflated rather than in
        // onCreate.
        presenter.attach(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarded to the presenter's onStart, which has an empty body.
        presenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any lock-service fragment shown over the list, so it is gone when the screen
        // comes back.
        removeLockServiceFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter from the event bus and clears its view reference.
        presenter.detach();

    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before cancel because cancel fires onAnimationEnd, which would
        // otherwise start the next fade on a view being destroyed.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        // Reset so bindStatus on the next view starts a fresh blink.
        blinking = false;
        super.onDestroyView();
    }

    public void reload() {
        // Logs the screen name for analytics on each reload, then re-renders the selected device
        // and closes the lock-service screen.
        logScreen("s_my_bikes");

        presenter.refresh();
        removeLockServiceFragment();
    }

    private void bindButtons(View view) {
        // Labels include a device summary only when exactly one device type is registered; with
        // zero or several, the layout's own text stays. Each view is null-checked, so a layout
        // without it is simply skipped.
        List<DeviceFeature> deviceFeatures = AppServices.getInstance().getAllDeviceScreens();

        final Button addNewButton = (Button) view.findViewById(R.id.my_ebike_selected_device_add_new_button);
        if (addNewButton != null) {
            if (deviceFeatures.size() == 1) {
                addNewButton.setText(getString(R.string.device_variable_add_new, deviceFeatures.get(0).getSummary(getContext())));
            }
            addNewButton.setOnClickListener(this);
        }

        final Button noneSelectedAddButton = (Button) view.findViewById(R.id.my_ebike_fragment_none_selected_add_button);
        if (noneSelectedAddButton != null) {
            if (deviceFeatures.size() == 1) {
                noneSelectedAddButton.setText(getString(R.string.general_variable_add, deviceFeatures.get(0).getSummary(getContext())));
            }
            noneSelectedAddButton.setOnClickListener(this);
        }

        final TextView noneSelectedAddText = (TextView) view.findViewById(R.id.my_ebike_fragment_none_selected_add_text);
        if (noneSelectedAddText != null && deviceFeatures.size() == 1) {
            noneSelectedAddText.setText(getString(R.string.ebike_variable_once_added_device_description, deviceFeatures.get(0).getSummary(getContext())));
        }

        // Clicks on this container and on both add buttons land in onClick, which dispatches by
        // view id.
        final View deviceSelectionContainer = view.findViewById(R.id.my_ebike_device_selection_container);
        if (deviceSelectionContainer != null) {
            deviceSelectionContainer.setOnClickListener(this);
        }

        TextView itemPrimaryText = (TextView) view.findViewById(R.id.item_primary_text);
        if (itemPrimaryText != null && deviceFeatures.size() == 1) {
            itemPrimaryText.setText(getString(R.string.ebike_variable_selected_device, deviceFeatures.get(0).getSummary(getContext())));
        }
    }

    @Override
    public void setTopContainerVisible(boolean show) {
        // requireNonNull throws NullPointerException when the fragment has no view.
        View view = Objects.requireNonNull(getView()).findViewById(R.id.my_ebike_device_selection_top_container);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showSelectedDevice(CommunicationState communicationState, BikeInfo bikeInfo) {
        // Views are looked up through the activity, so requireNonNull throws when the fragment is
        // detached; the later lookups reuse the same activity.
        final View fragmentContainer = Objects.requireNonNull(getActivity()).findViewById(R.id.my_ebike_fragment_container);
        final View emptyContainer = getActivity().findViewById(R.id.my_ebike_fragment_device_not_selected_container);
        final View deviceContainer = getActivity().findViewById(R.id.my_ebike_selected_device_container);

        // A null bikeInfo means no device is selected: only the empty-state container is shown.
        if (bikeInfo != null) {
            TextView headerDeviceName = (TextView) getActivity().findViewById(R.id.device_name);
            headerDeviceName.setText(bikeInfo.getTitle());

            fragmentContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

            // For an unknown device type the header and container stay visible, but status and
            // action binding are skipped.
            DeviceFeature deviceFeature = AppServices.getInstance().getDeviceScreen(bikeInfo.getDeviceName());
            if (deviceFeature == null) {
                AppLog.warn(TAG, "Cannot create view for unknown device type. Device = " + bikeInfo);
            } else {
                DeviceResourceData deviceResourceData = deviceFeature.getPresenter();

                // canHandle decides the firmware-update block and canHandleInContext the connect
                // button; bindStatus also uses both to override the status line.
                boolean mustUpdate = deviceFeature.canHandle(bikeInfo);
                boolean canConnect = deviceFeature.canHandleInContext(getActivity(), bikeInfo);

                final Activity activity = getActivity();
                bindDeviceItem(deviceContainer, activity, bikeInfo, deviceResourceData);
                bindStatus(deviceContainer, communicationState, deviceResourceData, mustUpdate, canConnect);

                ViewGroup confirmContainer = (ViewGroup) getActivity().findViewById(R.id.my_ebike_selected_device_footer_container);
                // Cleared on each call so status views added by earlier calls don't pile up.
                confirmContainer.removeAllViews();

                View firmwareUpdateContainer = deviceContainer.findViewById(R.id.firmware_update);
                // The update block and the connect button are hidden first and shown again below
                // only for the branch that applies, so nothing from a previous state lingers.
                firmwareUpdateContainer.setVisibility(View.GONE);

                Button connectButton = (Button) deviceContainer.findViewById(R.id.connect_button);
                connectButton.setVisibility(View.GONE);

                // The update block wins over the connect button, and the feature's own status view
                // is used only when neither applies. Example: canHandle true and
                // canHandleInContext true shows only the update block.
                if (mustUpdate) {
                    firmwareUpdateContainer.setVisibility(View.VISIBLE);

                    TextView firmwareUpdateDescription = (TextView) deviceContainer.findViewById(R.id.firmware_update_description);
                    TextView firmwareUpdateLink = (TextView) deviceContainer.findViewById(R.id.firmware_update_link);

                    final String deviceName = getResources().getString(deviceResourceData.getNameRes());
                    firmwareUpdateDescription.setText(getResources().getString(R.string.ebike_variable_firmware_update_description_text, deviceName));

                    final String linkText = getResources().getString(R.string.ebike_variable_firmware_update_link_text, deviceName);
                    // The whole link text becomes one clickable span that opens the device
                    // feature's detail screen.
                    setClickableText(firmwareUpdateLink, linkText, new DeviceIntentSpan(bikeInfo));
                } else if (canConnect) {
                    connectButton.setVisibility(View.VISIBLE);
                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The presenter launches the selected device's feature, or does
                            // nothing if none is selected.
                            presenter.openDeviceSettings();
                        }
                    });

                } else {
                    // May return null, in which case the footer stays empty.
                    View statusView = deviceFeature.createStatusView(getContext(), bikeInfo, communicationState);
                    if (statusView != null) {
                        confirmContainer.addView(statusView);
                    }
                }
            }
        } else {
            fragmentContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the selected-device row: title, last-sync line, device and Bluetooth icons, and a
     * click that opens BuiDeviceDetailsActivity for this bikeInfo.
     */
    private void bindDeviceItem(View view, final Activity activity, final BikeInfo bikeInfo, DeviceResourceData deviceResourceData) {
        // Primary text
        final TextView primaryTextView = (TextView) view.findViewById(R.id.item_primary_text);
        primaryTextView.setText(bikeInfo.getTitle());

        // Third text
        final TextView lastSyncedView = (TextView) view.findViewById(R.id.item_third_text);
        // getType is read as a long for the last-sync line; an empty value hides the line with
        // INVISIBLE, which keeps its space.
        if (TextUtils.isEmpty(bikeInfo.getType())) {
            lastSyncedView.setVisibility(View.INVISIBLE);
        } else {
            try {
                long lastSynced = Long.parseLong(bikeInfo.getType());
                lastSyncedView.setVisibility(View.VISIBLE);
                // The number is formatted by AppUtils.getSyncTimeAgoWithClock; for a non-numeric
                // value the error is logged and the line keeps its previous visibility and text.
                lastSyncedView.setText(AppUtils.getSyncTimeAgoWithClock(getContext(), lastSynced));
            } catch (NumberFormatException e) {
                AppLog.error(TAG, "Couldn't parse lastSynced String as long");
            }
        }

        // Icon left
        final ImageView iconLeftIcon = (ImageView) view.findViewById(R.id.item_start_icon);

        final int deviceIconId = deviceResourceData.getDeviceIconRes();
        // Not null-checked here: showSelectedDevice calls this only after the same lookup returned
        // a feature.
        final DeviceFeature deviceScreen = AppServices.getInstance().getDeviceScreen(bikeInfo.getDeviceName());
        final int bluetoothIconId = deviceScreen.getIconRes();

        final ImageView bluetoothIcon = (ImageView) view.findViewById(R.id.bt_status_icon);
        final ViewGroup.MarginLayoutParams bluetoothIconMargin = new ViewGroup.MarginLayoutParams(bluetoothIcon.getLayoutParams());
        bluetoothIconMargin.setMargins(0, 0, 0, bluetoothIconId);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bluetoothIconMargin);
        params.gravity = Gravity.CENTER;
        bluetoothIcon.setLayoutParams(params);

        // -1 means the device has no icon, and then the Bluetooth overlay is hidden as well.
        if (deviceIconId != -1) {
            iconLeftIcon.setVisibility(View.VISIBLE);
            iconLeftIcon.setImageResource(deviceIconId);
            bluetoothIcon.setVisibility(View.VISIBLE);
        } else {
            iconLeftIcon.setVisibility(View.GONE);
            bluetoothIcon.setVisibility(View.GONE);
        }

        // Icon right
        ImageView iconRightIcon = (ImageView) view.findViewById(R.id.item_end_icon);
        iconRightIcon.setImageResource(R.drawable.icon_arrow_right);
        // Each bind sets a new listener on the row, replacing the earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuiDeviceDetailsActivity.start(activity, bikeInfo);
            }
        });
    }

    /**
     * Rebuilds the bike list from scratch on each call. The bike whose serial number equals owner
     * is inserted at the top and the rest are appended in input order: for bikes A, B, C with B
     * matching, the list goes [A], then [B, A], then [B, A, C].
     */
    @Override
    public void showBikes(List<Bike> bikes, boolean deviceSyncInProgress, boolean deviceEmpty, String owner, List<BikeExtra> bikeExtras, DeviceSelector selectedDeviceStore, BikeLicenseChecker featureFlags) {
        final TextView subtitleView = ((TextView) Objects.requireNonNull(getActivity()).findViewById(R.id.divider_title));
        final LinearLayout list = ((LinearLayout) getActivity().findViewById(R.id.my_ebike_bike_list));
        // Old rows are dropped so repeated calls don't duplicate bikes.
        list.removeAllViews();

        if (bikes.size() > 0) {
            for (final Bike bike : bikes) {
                final FragmentActivity activity = getActivity();
                final BikeItemViewHolder vh = new BikeItemViewHolder(activity);
                vh.setName(bike.getDeviceName());
                vh.setManufacturer(bike.getBikeManufacturerName());

                vh.setActionIcon(R.drawable.icon_arrow_right, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), EbikeDeviceDetailsActivity.class);
                        intent.putExtra("bike_arg", bike);
                        startActivity(intent);
                    }
                });

                // deviceSyncInProgress and deviceEmpty come from the presenter as the selected
                // device handler's isLoading and isEmpty results; here they only decide which
                // optional rows appear.
                if (deviceSyncInProgress) {
                    vh.addSubitem(activity, R.string.general_custom_riding_modes_title, R.drawable.icon_my_ebike_udam, R.drawable.icon_arrow_right, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), CustomRidingModesActivity.class);
                            intent.putExtra("bike_arg", bike);
                            startActivity(intent);
                        }
                    });
                }

                if (deviceEmpty) {
                    // Customize ride screen
                    vh.addSubitem(activity, R.string.ebike_custom_ride_screen_instructions_title, R.drawable.icon_my_ebike_custom_ride_screens, R.drawable.icon_arrow_right, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScreensActivity.launch(getContext(), CustomScreensActivity.Mode.EDIT_RIDE_SCREENS, bike);
                        }
                    });

                    // Customize fitness screen
                    vh.addSubitem(activity, R.string.ebike_custom_fitness_screen_instructions_title, R.drawable.icon_my_ebike_custom_fitness_screens, R.drawable.icon_arrow_right, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScreensActivity.launch(getContext(), CustomScreensActivity.Mode.EDIT_FITNESS_SCREENS, bike);
                        }
                    });
                }
                // Lock-service rows are offered only when isPremiumUnlocked returns true.
                if (featureFlags.isPremiumUnlocked()) {
                    addLockServiceRows(activity, bikeExtras, bike, vh);
                }

                final Drawable bikeSymbol = DrawableTinter.tintDrawable(activity, R.drawable.icon_my_ebike_bike, R.color.dark_color);
                final Drawable batterySymbol = DrawableTinter.tintDrawable(activity, R.drawable.icon_battery, R.color.dark_color);
                // An empty or null owner matches no bike, so then every row is appended without
                // the selected icon state.
                if (!TextUtils.isEmpty(owner) && bike.getSerialNumber().equals(owner)) {
                    // This bike is selected
                    vh.setIcon(bikeSymbol, true);
                    vh.bindBatteries(activity, batterySymbol, bike, bikeExtras, true);
                    // Add this bike as the first item
                    list.addView(vh.getView(), 0);
                } else {
                    vh.setIcon(bikeSymbol, false);
                    vh.bindBatteries(activity, batterySymbol, bike, bikeExtras, false);
                    list.addView(vh.getView());
                }
            }

            // The section title is shown only when at least one bike is listed.
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Find the lock service (if there is one) for the current bike and add it as a subitem to the current
     * view
     *
     * @param context    the context of the activity
     * @param bikeExtras These contain all the lock status of the bikes of the user
     * @param currBike   The bike whose lock status we search
     * @param vh         The bike view holder to which the lock feature gets added
     */
    private void addLockServiceRows(Context context, List<BikeExtra> bikeExtras, final Bike currBike, BikeItemViewHolder vh) {
        // Each extra whose serial matches adds its own row, so duplicate extras for one bike give
        // duplicate rows; a bike with no matching extra gets none.
        for (final BikeExtra currBikeExtra : bikeExtras) {
            if (currBikeExtra.getBikeSerial().equals(currBike.getSerialNumber())) {
                if (isLockActive(currBikeExtra)) {
                    vh.addSubitem(context, R.string.driveunit_lock_service, R.drawable.icon_my_ebike_lock,
                            R.drawable.icon_arrow_right, view -> showLockServiceFragment(currBike, currBikeExtra, view));
                }
            }
        }

    }

    /**
     * Creates the lock service details fragment with correct bike information and displays it.
     *
     * @param currBike      The bike whose details are displayed in the fragment
     * @param currBikeExtra The bike's extra attributes like the lock service status
     * @param listener      The clicked row view
     */
    private void showLockServiceFragment(final Bike currBike, final BikeExtra currBikeExtra, View listener) {
        // Replaced on each call; removeLockServiceFragment finds the shown fragment again by the
        // tag used below.
        lockServiceFragment = LockServiceFragment.create(currBike.getDeviceName(),
                currBikeExtra.getLockServiceStatus(), currBikeExtra.getLockServiceBuiName(),
                currBike.getEncodedSerialNumber(), currBike.getSerialNumber());

        // With no FragmentManager, when the fragment is not attached, nothing is shown.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.my_ebike_fragment_container, lockServiceFragment,
                    "lock_service_fragment_tag");
            // Added to the back stack so Back returns to the list.
            fragmentTransaction.addToBackStack("lock_service_status");
            fragmentTransaction.commit();
            // The listener is set on the fragment object right after commit; a null statusListener
            // is passed on as is, and setStatusListener can supply one later.
            lockServiceFragment.setOnFragmentUpdatedListener(statusListener);
        }
    }

    /**
     * Checks if the lock service status of the given bike is deactivated or activated (with or without sound).
     *
     * @param currBikeExtra The BikeExtra of the bike whose lock status we check
     * @return True if the lock status is one of these states
     */
    private boolean isLockActive(BikeExtra currBikeExtra) {
        // Any other status, including null, returns false, so no lock row is added.
        return currBikeExtra.getLockServiceStatus() == LockServiceStatus.DEACTIVATED ||
                currBikeExtra.getLockServiceStatus() == LockServiceStatus.ACTIVATED_WITH_SOUND ||
                currBikeExtra.getLockServiceStatus() == LockServiceStatus.ACTIVATED_WITHOUT_SOUND ;
    }

    @Override
    public void openDeviceTypeSelect() {
        // Reached through presenter.onAddDeviceButtonClicked from either add button.
        startActivity(new Intent(getActivity(), DeviceTypeSelectActivity.class));
    }

    @Override
    public void openDeviceSelection() {
        // Reached through presenter.openDeviceSelection when the selection container is clicked.
        startActivity(new Intent(getActivity(), DeviceSelectionActivity.class));
    }

    /**
     * Remove the lock service fragment from the current fragment manager and its view
     */
    private void removeLockServiceFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The field is reset from the tag lookup and becomes null when no lock fragment is
            // registered.
            lockServiceFragment = (LockServiceFragment) fm
                    .findFragmentByTag("lock_service_fragment_tag");
            if (lockServiceFragment != null) {
                // commitAllowingStateLoss lets the removal run even after the instance state has
                // been saved, where commit would throw.
                fm.beginTransaction().remove(lockServiceFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Sets the status text, Bluetooth icon, blink and colour of the selected device. Example:
     * INACTIVE with Bluetooth on and neither mustUpdate nor canConnect shows the searching text,
     * starts the blink, shows the not-connected description and keeps the primary colour.
     */
    private void bindStatus(View view, CommunicationState bluetoothState, DeviceResourceData deviceResourceData, boolean mustUpdate, boolean canConnect) {
        // Secondary text
        final TextView secondaryTextView = (TextView) view.findViewById(R.id.item_secondary_text);
        final TextView infoTextView = (TextView) view.findViewById(R.id.item_info_text);
        final ImageView bluetoothIcon = (ImageView) view.findViewById(R.id.bluetooth_icon);
        final ImageView bluetoothState2Icon = (ImageView) view.findViewById(R.id.bt_status_icon);

        // Initial icon follows the adapter state; the update-or-connect override below may replace
        // it.
        if (AppUtils.isBluetoothEnabled(getContext())) {
            bluetoothState2Icon.setImageResource(R.drawable.icon_my_ebike_bluetooth);
        } else {
            bluetoothState2Icon.setImageResource(R.drawable.icon_my_ebike_no_bluetooth);
        }

        int primaryColor = getResources().getColor(R.color.eBikePrimary);
        String connectedDeviceDescription = null;
        // Any state other than the four handled here throws IllegalArgumentException.
        switch (bluetoothState) {
            case ESTABLISHED:
                secondaryTextView.setText(R.string.general_status_connected);
                stopAnimation(bluetoothState2Icon);
                break;
            case ESTABLISHING:
                secondaryTextView.setText(R.string.ebike_status_connecting_android);
                // The guard keeps a single fade loop across repeated status updates.
                if (!blinking) {
                    startBlink(bluetoothState2Icon);
                }
                break;
            case DEACTIVATING:
            case INACTIVE:
                if (AppUtils.isBluetoothEnabled(getContext())) {
                    secondaryTextView.setText(R.string.ebike_status_searching);
                    if (!blinking) {
                        startBlink(bluetoothState2Icon);
                    }
                } else {
                    secondaryTextView.setText(R.string.feed_bluetooth_is_off_title);
                    primaryColor = getResources().getColor(R.color.DarkTextPrimary);
                    stopAnimation(bluetoothState2Icon);
                }

                // Only the two inactive states produce the not-connected description shown in the
                // info line.
                final String deviceName = getResources().getString(deviceResourceData.getNameRes());
                connectedDeviceDescription = getResources().getString(R.string.ebike_variable_not_connected_description, deviceName);

                break;
            default:
                throw new IllegalArgumentException("Unknown bluetooth state: " + bluetoothState);
        }

        infoTextView.setVisibility(View.GONE);
        // Update or connect mode overrides the switch result: not-connected text, no blink, the
        // no-Bluetooth icon and the dark colour. A blink just started above is stopped again here.
        if (mustUpdate || canConnect) {
            secondaryTextView.setText(R.string.ebike_status_not_connected);
            stopAnimation(bluetoothState2Icon);
            bluetoothState2Icon.setImageResource(R.drawable.icon_my_ebike_no_bluetooth);
            primaryColor = getResources().getColor(R.color.DarkTextPrimary);
        } else if (connectedDeviceDescription != null) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(connectedDeviceDescription);
        }

        // The final colour applies to the text and both icons, so they always match.
        secondaryTextView.setTextColor(primaryColor);
        bluetoothIcon.setColorFilter(primaryColor);
        bluetoothState2Icon.setColorFilter(primaryColor);
    }

    private void setClickableText(TextView textView, String text, ClickableSpan clickableSpan) {
        SpannableString clickableText = new SpannableString(text);
        // The span covers the whole text, from 0 to its length.
        clickableText.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(clickableText);
        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it taps do
        // nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clickable span that opens the detail screen of the given device's feature. The feature is
     * looked up at click time, and the click does nothing if the device type is unknown or the
     * feature returns no intent. As an inner class it starts the activity through this fragment.
     */
    private class DeviceIntentSpan extends ClickableSpan {

        private final BikeInfo device;

        private DeviceIntentSpan(BikeInfo device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            AppServices appServices = AppServices.getInstance();
            DeviceFeature deviceFeature = appServices.getDeviceScreen(device.getDeviceName());
            if (deviceFeature != null) {
                Intent launchIntent = deviceFeature.createDetailIntent(getContext());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Stores a new status listener and passes it to the lock service fragment, if there is one.
     *
     * @param listener The listener for lock changes
     */
    public void setStatusListener(LockServiceFragment.OnFragmentUpdatedListener listener) {
        // Kept so lock-service fragments created later by showLockServiceFragment receive it too.
        statusListener = listener;
        if (lockServiceFragment != null) {
            lockServiceFragment.setOnFragmentUpdatedListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        // Both add buttons share one action; views with other ids are ignored.
        if (v.getId() == R.id.my_ebike_selected_device_add_new_button
                || v.getId() == R.id.my_ebike_fragment_none_selected_add_button) {
            presenter.onAddDeviceButtonClicked();
        } else if (v.getId() == R.id.my_ebike_device_selection_container) {
            presenter.openDeviceSelection();
        }
    }

    private void startBlink(ImageView bluetoothState2Icon) {
        // Marked before the first fade starts, so the guard in bindStatus already sees the loop as
        // running.
        blinking = true;
        fadeIn(bluetoothState2Icon);
    }

    private void fadeIn(final ImageView bluetoothState2Icon) {
        // Fades alpha from 0 to 1 over 1000 ms; its end listener starts fadeOut, whose end
        // listener starts fadeIn again, giving a 2-second cycle that runs until stopAnimation or
        // onDestroyView removes the listeners.
        animator = ObjectAnimator.ofFloat(bluetoothState2Icon, "alpha", 0.f, 1.f);
        animator.setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOut(bluetoothState2Icon);
            }
        });
        animator.start();
    }

    private void fadeOut(final ImageView bluetoothState2Icon) {
        // Replaces animator with this step so the stop paths always reach the running fade.
        animator = ObjectAnimator.ofFloat(bluetoothState2Icon, "alpha", 1.f, 0.f);
        animator.setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeIn(bluetoothState2Icon);
            }
        });
        animator.start();
    }

    private void stopAnimation(ImageView icon) {
        // With no animator this does nothing, leaving alpha and blinking as they are.
        if (animator != null) {
            // Listeners must go before end(), because end() fires onAnimationEnd, which would
            // start the next fade.
            animator.removeAllListeners();
            animator.end();
            animator.cancel();
            animator = null;
            blinking = false;
            // Restores full opacity, since end() leaves alpha at 0 when a fade-out was running.
            icon.setAlpha(1.0f);
        }
    }
}
