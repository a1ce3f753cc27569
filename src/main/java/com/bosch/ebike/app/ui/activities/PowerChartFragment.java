/*
 * Renders the power page of a ride or trip. It has two rings: one splits output between rider and
 * engine, and the other shows a share per assistance level, with one slice highlighted and
 * described in text. PowerChartPresenter is created in onCreate and attached in onActivityCreated,
 * after the layout and the view fields exist; it calls the RideMapView methods, and each ring has
 * its own no-data layout. The assistance slices, their colors and their label resources live in
 * three list fields. populateEntries fills them, and showSelectedValue reads them at one index
 * chosen by chart taps or by clicks on the text area.
 */
package com.bosch.ebike.app.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.model.AssistanceLevel;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PowerChartFragment extends AnalyticsFragment implements RideMapView {

    private static final String TAG = PowerChartFragment.class.getSimpleName();

    private View rootView;
    private PieChart chart;
    private TextView valueText;
    private TextView levelText;
    private View assistanceLine;
    private RelativeLayout textLayout;
    /**
     * Slice values, colors and string resource ids for the assistance ring; showSelectedValue
     * reads all three at the same index.
     */
    ArrayList<PieEntry> entries = new ArrayList<>();
    ArrayList<Integer> colors = new ArrayList<>();
    ArrayList<Integer> labels = new ArrayList<>();
    private PowerChartPresenter presenter;
    /**
     * Index of the highlighted assistance slice, shared by showRoute, the click listener and the
     * chart listener.
     */
    private int selectedIndex;

    public static PowerChartFragment newInstance(ActivityListItem header) {
        PowerChartFragment fragment = new PowerChartFragment();

        Bundle args = new Bundle();
        args.putSerializable("extra_ride_header", header);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter((ActivityListItem) getArguments().getSerializable("extra_ride_header"));
    }

    private PowerChartPresenter createPresenter(ActivityListItem header) {
        EventBus eventBus = EventBus.getDefault();
        return new PowerChartPresenter(eventBus, header, getContext().getApplicationContext());
    }

    /**
     * Logs the trip or ride pie screen depending on the header type;
     * DetailsPagerAdapter.resumeMapAt calls it for page 3.
     */
    public void openOverview() {
        ActivityListItem header = (ActivityListItem) getArguments().getSerializable("extra_ride_header");
        if (header.getType() == ActivityListItem.ItemType.TRIP) {
            logScreen("s_activities_trip_detail_graph_pie");
        } else {
            logScreen("s_activities_ride_detail_graph_pie");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_details_power_chart, container, false);
        valueText = (TextView) rootView.findViewById(R.id.power_assistance_value_text);
        levelText = (TextView) rootView.findViewById(R.id.power_assistance_level_text);
        assistanceLine = rootView.findViewById(R.id.power_assistance_line);
        textLayout = (RelativeLayout) rootView.findViewById(R.id.power_text_layout);
        // Each click on the text area steps to the next slice through clickListener.
        textLayout.setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached after onCreateView because the presenter may call view methods that use
        // rootView and the text fields right away.
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public void showMapLoading() {
        // The output ring is hidden while loading. Only showMapCenter makes it visible again,
        // because hideMapLoading touches only the spinner.
        rootView.findViewById(R.id.power_output_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.activity_details_power_chart_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMapLoading() {
        rootView.findViewById(R.id.activity_details_power_chart_progress_bar).setVisibility(View.GONE);
    }

    /**
     * Receives the rider and engine shares of the output, in percent.
     */
    @Override
    public void showMapCenter(double userDistance, double engineDistance) {
        rootView.findViewById(R.id.power_output_layout).setVisibility(View.VISIBLE);
        TextView engineText = (TextView) rootView.findViewById(R.id.power_output_engine_text);
        TextView userText = (TextView) rootView.findViewById(R.id.power_output_you_text);
        // Only the engine share is rounded and the rider text is its complement, so the two texts
        // add up to 100; for example, engine 62.6 gives 63 and rider 37.
        long engineRelativeDistance = Math.round(engineDistance);
        long userRelativeDistance = 100 - engineRelativeDistance;
        engineText.setText(String.format(Locale.getDefault(), "%d", engineRelativeDistance));
        userText.setText(String.format(Locale.getDefault(), "%d", userRelativeDistance));
        PieChart outputChart = (PieChart) rootView.findViewById(R.id.power_output_chart);
        // Rotation and touch are off, so this ring is display only; a hole radius of 85 percent
        // leaves a thin ring.
        outputChart.setRotationEnabled(false);
        outputChart.setHoleRadius(85);
        outputChart.setTransparentCircleAlpha(0);
        outputChart.getDescription().setEnabled(false);
        outputChart.setTouchEnabled(false);
        outputChart.getLegend().setEnabled(false);
        // Example: engine 70 and rider 30 give 270 + 40 * 0.9 = 306 degrees; equal shares leave
        // the angle at 270.
        float rotationAngle = (float) (270 + (engineDistance - userDistance) * 0.9);
        outputChart.setRotationAngle(rotationAngle);
        ArrayList<PieEntry> outputEntries = new ArrayList<>();
        // The slices use the unrounded shares; the first slice (rider) gets the first color,
        // orange, and the second (engine) gets blue.
        outputEntries.add(new PieEntry((float) userDistance));
        outputEntries.add(new PieEntry((float) engineDistance));
        PieDataSet outputDataSet = new PieDataSet(outputEntries, "");
        outputDataSet.setSliceSpace(4.f);
        ArrayList<Integer> outputColors = new ArrayList<>();
        outputColors.add(ContextCompat.getColor(getContext(), R.color.DarkOrange));
        outputColors.add(ContextCompat.getColor(getContext(), R.color.DarkBlue));
        outputDataSet.setColors(outputColors);
        PieData data = new PieData(outputDataSet);
        data.setDrawValues(false);
        outputChart.setData(data);
        outputChart.invalidate();
    }

    @Override
    public void showRoute(List<AssistanceLevel> assistance) {
        rootView.findViewById(R.id.power_assistance_layout).setVisibility(View.VISIBLE);
        // Kept in a field because the click and chart listeners highlight slices on it later.
        chart = (PieChart) rootView.findViewById(R.id.power_assistance_chart);
        chart.setRotationEnabled(false);
        chart.setHoleRadius(85);
        chart.setTransparentCircleAlpha(0);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setOnChartValueSelectedListener(chartListener);
        // populateEntries refills the lists before the data set is built from entries and colors.
        selectedIndex = populateEntries(assistance);
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(4.f);
        dataSet.setColors(colors);
        dataSet.setHighlightEnabled(true);
        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        chart.setData(data);
        // The highlight's x is the entry index within data set 0, so this marks the slice chosen
        // by populateEntries, and the text below shows the same slice.
        Highlight highlight = new Highlight(selectedIndex, 0, 0);
        chart.highlightValues(new Highlight[] {highlight});
        showSelectedValue(selectedIndex);
        chart.invalidate();
    }

    /**
     * Adds one slice per assistance level with its value rounded to a whole number, plus an other
     * slice when the rounded values sum to less than 100. Returns the index to highlight first.
     */
    private int populateEntries(List<AssistanceLevel> list) {
        entries.clear();
        int index = 0;
        long inflate = 0;
        // highestValue is set to each item's value at the end of the loop, so index ends at the
        // last item larger than the one before it. For example, 10, 30, 20 gives 1, and 30, 10, 20
        // gives 2.
        double highestValue = -1;
        for (int i =0; i< list.size(); i++) {
            AssistanceLevel segment = list.get(i);
            int level = segment.getLevel();
            double dist = segment.getValue();
            if (dist > highestValue) {
                index = i;
            }
            entries.add(new PieEntry((float) Math.round(dist)));
            // Sums the same rounded values that the slices show.
            inflate += Math.round(dist);
            // Levels 1 to 9 each have their own label, and level 9 reuses the sport color; any
            // other level, including 0 or a negative one, is shown as off.
            switch (level) {
                case 1:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceEco));
                    labels.add(R.string.activities_power_assistance_mode_eco);
                    break;
                case 2:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceTour));
                    labels.add(R.string.activities_power_assistance_mode_tour);
                    break;
                case 3:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceSport));
                    labels.add(R.string.activities_power_assistance_mode_sport);
                    break;
                case 4:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceTurbo));
                    labels.add(R.string.activities_power_assistance_mode_turbo);
                    break;
                case 5:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceUDAM1));
                    labels.add(R.string.activities_power_assistance_mode_udam1);
                    break;
                case 6:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceUDAM2));
                    labels.add(R.string.activities_power_assistance_mode_udam2);
                    break;
                case 7:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceUDAM3));
                    labels.add(R.string.activities_power_assistance_mode_udam3);
                    break;
                case 8:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceUDAM4));
                    labels.add(R.string.activities_power_assistance_mode_udam4);
                    break;
                case 9:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceSport));
                    labels.add(R.string.activities_power_assistance_mode_emtb);
                    break;
                default:
                    colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceOff));
                    labels.add(R.string.activities_power_assistance_mode_off);
                    break;
            }
            highestValue = dist;
        }
        // Example: 40.4 and 30.6 round to 40 and 31, which sum to 71, so an other slice of 29 is
        // added. A sum of 100 or more adds nothing.
        long percent = 100 - inflate;
        if (percent > 0) {
            entries.add(new PieEntry((float) percent));
            colors.add(ContextCompat.getColor(getContext(), R.color.AssistanceOther));
            labels.add(R.string.activities_power_assistance_mode_other);
        }
        return index;
    }

    @Override
    public void onMapReady() {
        // The presenter calls this when both output shares are zero.
        rootView.findViewById(R.id.power_output_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.power_no_data_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void clearRoute() {
        // The presenter calls this when the details list no significant assistance levels.
        rootView.findViewById(R.id.power_assistance_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.power_assistance_no_data_layout).setVisibility(View.VISIBLE);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Wraps to the first slice after the last one; for example, with 3 slices index 2 goes
            // to 0. The highlight and the text follow the new index.
            selectedIndex = selectedIndex < entries.size() - 1 ? selectedIndex + 1 : 0;
            Highlight highlight = new Highlight(selectedIndex, 0, 0);
            chart.highlightValues(new Highlight[] {highlight});
            showSelectedValue(selectedIndex);
        }
    };

    OnChartValueSelectedListener chartListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // For a tapped slice, the highlight's x is its entry index.
            selectedIndex = (int) h.getX();
            showSelectedValue(selectedIndex);
        }

        @Override
        public void onNothingSelected() {
            // A tap outside every slice would clear the highlight, so the current slice is
            // highlighted again to keep one marked.
            Highlight highlight = new Highlight(selectedIndex, 0, 0);
            chart.highlightValues(new Highlight[] {highlight});
        }
    };

    private void showSelectedValue(int index) {
        // populateEntries already rounded the value, so the int cast drops nothing.
        int selectedValue = (int) entries.get(index).getValue();
        valueText.setText(Integer.toString(selectedValue));
        levelText.setText(labels.get(index));
        assistanceLine.setBackgroundColor(colors.get(index));
    }

}
