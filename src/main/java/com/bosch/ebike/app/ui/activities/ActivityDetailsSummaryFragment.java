/*
 * Shows the summary statistics of one trip or ride as a passive view that an
 * ActivityDetailsSummaryPresenter fills in. The fragment reads the list header from its arguments
 * in onCreate and builds the presenter from it. It attaches the presenter in onActivityCreated,
 * once the layout exists, and detaches it in onDestroy. The presenter then calls the setters
 * below, possibly several times, as the header values, loaded details and bike name arrive. Every
 * setter looks its widget up through rootView, so none may run before onCreateView.
 */
package com.bosch.ebike.app.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.util.DistanceFormatter;

/**
 * Display the summary data of a ride or, if it has not been downloaded yet, informs the user about
 * downloading details.
 */
public class ActivityDetailsSummaryFragment extends AnalyticsFragment implements ActivityDetailsSummaryView {
    /**
     * The header is stored under "extra_ride_header", and both onCreate and trackScreen read it
     * back with that key and cast it. Build instances through this method, or those reads fail.
     */
    public static ActivityDetailsSummaryFragment newInstance(ActivityListItem header) {
        ActivityDetailsSummaryFragment fragment = new ActivityDetailsSummaryFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_ride_header", header);
        fragment.setArguments(args);
        return fragment;
    }

    private ActivityDetailsSummaryPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view is inflated. It only starts calling the view after
        // attach in onActivityCreated.
        presenter = createPresenter((ActivityListItem) getArguments().getSerializable("extra_ride_header"));
    }

    private ActivityDetailsSummaryPresenter createPresenter(ActivityListItem listItem) {
        // The settings store is handed to the presenter as its DeviceSyncManager. The presenter
        // gets the application context, not the fragment's own context.
        return new ActivityDetailsSummaryPresenter(AppServices.getInstance().getSettingsStore(),
                AppServices.getInstance().getEventBus(), getContext().getApplicationContext(), listItem);
    }

    public void trackScreen() {
        // A TRIP header logs the trip statistics screen; every other item type logs the ride
        // statistics screen.
        if (((ActivityListItem) getArguments().getSerializable("extra_ride_header")).getType()
                == ActivityListItem.ItemType.TRIP) {
            logScreen("s_activities_trip_detail_stats");
        } else {
            logScreen("s_activities_ride_detail_stats");
        }
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setters read their widgets through this field. It must be set before the presenter
        // is attached, and onActivityCreated runs after onCreateView, so that order holds.
        rootView = inflater.inflate(R.layout.activity_details_summary_fragment, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // attach at once pushes title, date, distance and duration into the view, so this has to
        // happen after onCreateView.
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching cancels the presenter's pending grace-period task and unregisters it from the
        // event bus, so no event reaches this fragment after it is gone.
        presenter.detach();
    }

    @Override
    public void setTitle(String title) {
        ((TextView) rootView.findViewById(R.id.activity_details_summary_title)).setText(title);
    }

    @Override
    public void setTimeValue(String value, int titleResId) {
        ((TextView) rootView.findViewById(R.id.activity_details_summary_time)).setText(value);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_value_time)).setText(titleResId);
    }

    @Override
    public void setDistanceTimeValue(String value, int titleResId) {
        ((TextView) rootView.findViewById(R.id.activity_details_summary_distance)).setText(value);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_value_distance)).setText(titleResId);
    }

    @Override
    public void setDate(String value) {
        ((TextView) rootView.findViewById(R.id.activity_details_summary_date)).setText(value);
    }

    @Override
    public void setDistanceValue(double value) {
        // The value is formatted with the kcal string resource and written into the calories
        // field.
        String string = getString(R.string.activities_variable_kcal, value);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_calories)).setText(string);
    }

    @Override
    public void setAvgSpeedValue(double kmPerHour) {
        // The value is passed to DistanceFormatter in km/h, and the formatted text goes into the
        // average speed field.
        String speed = DistanceFormatter.formatSpeed(getContext(), kmPerHour);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_avg_speed)).setText(speed);
    }

    @Override
    public void setMaxSpeedValue(double kmPerHour) {
        String speed = DistanceFormatter.formatSpeed(getContext(), kmPerHour);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_max_speed)).setText(speed);
    }

    @Override
    public void setHeartRateValue(double avgHeartRate) {
        // A value of zero or below hides the whole heart-rate row, not just the number.
        if (avgHeartRate > 0) {
            String string = getString(R.string.activities_variable_bpm, avgHeartRate);
            ((TextView) rootView.findViewById(R.id.activity_details_summary_heart_rate)).setText(string);
        } else {
            rootView.findViewById(R.id.activity_details_summary_heart_rate_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void setAscentValue(Double ascent) {
        String elevationString;
        // A null ascent shows the shared missing-value placeholder instead of a formatted
        // elevation.
        if (ascent != null) {
            elevationString = DistanceFormatter.formatElevation(getContext(), ascent);
        } else {
            elevationString = getContext().getResources().getString(R.string.general_missing_value_placeholder);
        }
        ((TextView) rootView.findViewById(R.id.activity_details_summary_ascent)).setText(elevationString);
    }

    @Override
    public void setDescentValue(Double descent) {
        String elevationString;
        if (descent != null) {
            // Same rule as ascent: a null descent shows the missing-value placeholder.
            elevationString = DistanceFormatter.formatElevation(getContext(), descent);
        } else {
            elevationString = getContext().getResources().getString(R.string.general_missing_value_placeholder);
        }
        ((TextView) rootView.findViewById(R.id.activity_details_summary_descent)).setText(elevationString);
    }

    @Override
    public void setAvgCadenceValue(double cadence) {
        String string = getString(R.string.activities_variable_rpm, cadence);
        ((TextView) rootView.findViewById(R.id.activity_details_summary_avg_cadence)).setText(string);
    }

    @Override
    public void setEbikeName(String eBikeName) {
        // The whole root layout is made visible here, whatever the bike name is.
        rootView.setVisibility(View.VISIBLE);
        // Both null and an empty name show "-".
        if (!TextUtils.isEmpty(eBikeName)) {
            ((TextView) rootView.findViewById(R.id.activity_details_summary_ebike)).setText(eBikeName);
        } else {
            ((TextView) rootView.findViewById(R.id.activity_details_summary_ebike)).setText("-");
        }
    }

    @Override
    public void showProgress() {
        // The same progress bar is toggled by showProgress and hideProgress.
        rootView.findViewById(R.id.activity_details_summary_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        rootView.findViewById(R.id.activity_details_summary_progress_bar).setVisibility(View.GONE);
    }
}
