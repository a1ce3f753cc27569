/*
 * Shows a chart of one ride series (altitude, speed, cadence, heart rate or power output) plotted
 * against distance, next to a map of the track, with a bike marker on each that track the same
 * point. The radio group asks GraphsPresenter for a graph type, and the presenter calls back
 * through GraphsView with the ride details. showGraph turns the samples into chart entries,
 * down-samples them and hands them to setChartData. The seek bar, chart drags and onResume all
 * pass a sample index to updateChartMarker and updateMapMarker. Those two share the entries list
 * and the progress fraction, so the marker keeps its relative place when the graph type changes.
 * The map child fragment is created only when the map SDK reports success, and its marker moves
 * only once the map is ready.
 */
package com.bosch.ebike.app.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.ui.map.MapLifecycle;
import com.bosch.ebike.app.ui.map.SkobblerFragment;
import com.bosch.ebike.app.util.DistanceFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GraphsFragment extends AnalyticsFragment implements GraphsView, SkobblerFragment.ReadyCallback, MapLifecycle {

  private static final String TAG = "c";
  private GraphsPresenter presenter;
  private View rootView;
  private SkobblerFragment mapFragment;

  private TextView label;
  private SeekBar seekBar;
  private LineChart chart;
  private LineDataSet dataSet;

  private RelativeLayout chartLayout;
  private TextView noGraphsText;

  /**
   * Chart points for the graph now shown, as (distance, value); showGraph refills it, and both
   * marker updates and the touch listener use it to turn indices into positions.
   */
  private List<Entry> entries = new ArrayList<>();
  private ImageView chartBikeImage;
  private ImageView mapBikeImage;
  /**
   * Last pixel centre of each marker, used as the start of the next slide; -1 means there is none
   * yet, so the first move starts where it ends.
   */
  private float lastChartX = -1;
  private float lastChartY = -1;
  private float lastMapX = -1;
  private float lastMapY = -1;
  /**
   * Marker position as a fraction from 0 to 1 along the track, set by updateChartMarker;
   * getCurrentIndex turns it back into an index for a new entry count.
   */
  private float progress = 0;
  private boolean mapResumePending;

  /**
   * The header travels in the fragment arguments, so it survives recreation; onCreate and
   * trackScreen read it back under the same key, which needs ActivityListItem to be Serializable.
   */
  public static GraphsFragment newInstance(ActivityListItem rideHeader) {
    GraphsFragment fragment = new GraphsFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("extra_ride_header", rideHeader);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = createPresenter(savedInstanceState, (ActivityListItem) getArguments().getSerializable(
        "extra_ride_header"));
  }

  /**
   * A graph type is restored only when the presenter saved one, which it does only after ride
   * details have loaded; otherwise null lets the presenter start on altitude.
   */
  private GraphsPresenter createPresenter(Bundle savedInstanceState, ActivityListItem rideHeader) {
    EventBus eventBus = EventBus.getDefault();
    GraphsPresenter.GraphType graphType = null;
    if (savedInstanceState != null) {
      graphType = (GraphsPresenter.GraphType) savedInstanceState
          .getSerializable("saved_state_graphs_type");
    }
    return new GraphsPresenter(eventBus, rideHeader, getContext().getApplicationContext(), graphType);
  }

  public void trackScreen() {
    ActivityListItem rideHeader = (ActivityListItem) getArguments().getSerializable(
        "extra_ride_header");
    if (rideHeader.getType() == ActivityListItem.ItemType.TRIP) {
      logScreen("s_activities_trip_detail_graph_line");
    } else {
      logScreen("s_activities_ride_detail_graph_line");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.activity_details_graphs_fragment, container, false);

    ((RadioGroup) rootView.findViewById(R.id.activity_details_graphs_radio_group))
        .setOnCheckedChangeListener(graphTypeListener);

    seekBar = (SeekBar) rootView.findViewById(R.id.activity_details_graphs_seek_bar);
    seekBar.setOnSeekBarChangeListener(seekBarListener);

    label = (TextView) rootView.findViewById(R.id.activity_details_graphs_label);
    label.setText(R.string.general_altitude);

    ((TextView) rootView.findViewById(R.id.activity_details_graphs_chart_distance_label))
        .setText(DistanceFormatter.getDistanceUnitLabel());

    chartBikeImage = (ImageView) rootView.findViewById(R.id.activity_details_graphs_chart_bike);
    mapBikeImage = (ImageView) rootView.findViewById(R.id.activity_details_graphs_map_bike);
    chart = (LineChart) rootView.findViewById(R.id.activity_details_graphs_chart);
    chart.setOnTouchListener(chartTouchListener);
    chartLayout = (RelativeLayout) rootView.findViewById(R.id.activity_details_graphs_chart_layout);
    noGraphsText = (TextView) rootView.findViewById(R.id.activity_details_no_graphs);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Without a working map SDK no map fragment is created and mapFragment stays null; the
    // presenter then shows the no-map text instead.
    if (MapSdk.isSuccessful()) {
      mapFragment = (SkobblerFragment) getChildFragmentManager().findFragmentById(R.id.graphs_map_container);
      // The map is added as a child fragment, unless one was restored. Its ready callback is set
      // afterwards; onMapReady then reveals the map marker.
      if (mapFragment == null) {
        mapFragment = SkobblerFragment.newInstance(TAG, SkobblerFragment.ViewAction.SHOW_TRACK, false);
        getChildFragmentManager().beginTransaction().add(R.id.graphs_map_container, mapFragment).commit();
      }
      mapFragment.setReadyCallback(this);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Attached here, after onCreateView has found every view, because attach can call back into
    // showNoGraphs or showGraph at once.
    presenter.attach(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaching cancels the presenter's delayed progress call and its event delivery, so no
    // callback reaches this fragment after it is destroyed.
    presenter.detach();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Consumes the request left by initMap; mapFragment may be null when the map SDK failed.
    if(mapResumePending) {
      mapResumePending = false;
      if(mapFragment != null) {
        mapFragment.resumeMap();
      }
    }

    // Markers are repositioned shortly after resume instead of inline; both use view sizes and the
    // chart's content area, which depend on layout, and both return early while there are fewer
    // than two entries.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        updateChartMarker(seekBar.getProgress());
        updateMapMarker(seekBar.getProgress());
      }
    }, 10);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    presenter.saveState(outState);
  }

  @Override
  public void showProgress() {
    rootView.findViewById(R.id.activity_details_graphs_progress_bar).setVisibility(View.VISIBLE);
  }

  @Override
  public void hideProgress() {
    rootView.findViewById(R.id.activity_details_graphs_progress_bar).setVisibility(View.GONE);
  }

  @Override
  public void showMap(Double[][][] coordinates) {
    // The real map replaces the blurred placeholder before the track is set; moving the map marker
    // only has effect once onMapReady has made it visible.
    rootView.findViewById(R.id.graphs_map_container_holder).setVisibility(View.VISIBLE);
    rootView.findViewById(R.id.graphs_map_blurry_map_container).setVisibility(View.GONE);
    mapFragment.setTrack(coordinates);
    updateMapMarker(getCurrentIndex());
  }

  @Override
  public void onMapReady() {
    // The map marker stays hidden until now, and updateMapMarker ignores calls while it is hidden,
    // so this is the first point at which it can be placed.
    mapBikeImage.setVisibility(View.VISIBLE);
    updateMapMarker(getCurrentIndex());
  }

  @Override
  public void resumeMap() {
    if(mapFragment != null){
      mapFragment.resumeMap();
    }
  }

  @Override
  public void pauseMap() {
    if(mapFragment != null) {
      mapFragment.pauseMap();
    }
  }

  @Override
  public void initMap() {
    // the map is resumed on the next onResume
    mapResumePending = true;
  }

  @Override
  public void showNoMapText() {
    rootView.findViewById(R.id.graphs_no_map_text).setVisibility(View.VISIBLE);
  }

  @Override
  public void showHeartRateButton() {
    rootView.findViewById(R.id.activity_details_graphs_heart_rate_button).setVisibility(View.VISIBLE);
    RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.activity_details_graphs_radio_group);
    // The newly visible button needs room in the group, so the weight sum grows by one each time
    // this runs.
    radioGroup.setWeightSum(radioGroup.getWeightSum() + 1);
  }

  @Override
  public void showGraph(GraphsPresenter.GraphType graphType, RideDetails rideDetails, ActivityListItem rideHeader) {
    int colorId;
    int bgDrawable;
    List<Double> data;

    // Each type picks its label, converted series, line colour and fill drawable; any other type
    // returns and leaves the chart as it was.
    switch (graphType) {
      case SPEED:
        label.setText(R.string.general_speed);
        label.setText(getContext().getString(R.string.general_speed)
            + " (" + getContext().getString(DistanceFormatter.getSpeedUnitRes()) + ")");
        data = DistanceFormatter.convertSpeeds(rideDetails.getSpeed());
        colorId = R.color.eBikePrimary;
        bgDrawable = R.drawable.icon_graph_background_speed;
        break;
      case CADENCE:
        label.setText(R.string.general_cadence);
        data = DistanceFormatter.convertRawValues(rideDetails.getCadence());
        // Only cadence has its negative values raised to zero; null gaps are kept.
        clampNegatives(data);
        colorId = R.color.DarkMint;
        bgDrawable = R.drawable.icon_graph_background_cadence;
        break;
      case HEART_RATE:
        label.setText(R.string.general_heart_rate);
        data = DistanceFormatter.convertRawValues(rideDetails.getHeartRate());
        colorId = R.color.DarkOrange;
        bgDrawable = R.drawable.icon_graph_background_heart_rate;
        break;
      case POWER_OUTPUT:
        label.setText(R.string.activities_user_power_output);
        data = DistanceFormatter.convertRawValues(rideDetails.getPowerOutput());
        colorId = R.color.DarkYellow;
        bgDrawable = R.drawable.icon_graph_background_power_output;
        break;
      case ALTITUDE:
        label.setText(getContext().getString(R.string.general_altitude)
                + " (" + getContext().getString(DistanceFormatter.getAltitudeUnitRes()) + ")");
        data = DistanceFormatter.convertAltitudes(rideDetails.getPortalAltitudes());
        colorId = R.color.DarkBlue;
        bgDrawable = R.drawable.icon_graph_background_altitude;
        break;
      default:
        return;
    }

    float totalDistance = (float) DistanceFormatter.convertDistance(rideHeader.getDistance());
    // !(x > 0) rejects NaN as well as zero or negative distances; with fewer than two non-null
    // samples the empty state is shown instead.
    if (!hasEnoughValues(data) || !(totalDistance > 0)) {
      showNoGraphs();
    } else {
      entries.clear();
      for (int i = 0; i < data.size(); i++) {
        Double altitude = data.get(i);
        // Missing heart-rate samples are drawn as zero; for the other types a null sample is
        // skipped, which leaves a gap but keeps the distance of later samples.
        if (altitude == null && graphType == GraphsPresenter.GraphType.HEART_RATE) {
          altitude = 0d;
        }
        if (altitude != null) {
          // Samples are spread evenly over the ride by index: 5 samples over 10 km sit at 0, 2.5,
          // 5, 7.5 and 10. hasEnoughValues guarantees that size minus one is at least 1.
          float distance = (float) i / (data.size() - 1) * totalDistance;
          entries.add(new Entry(distance, altitude.floatValue()));
        }
      }

      int maxChartNodes = 100;
      // Graph down-sampling: try to keep only a total of "maxChartNodes" nodes
      if (entries.size()>maxChartNodes) {
        // compute the down-sampling factor
        int excluderModulo = entries.size() / maxChartNodes;

        // select the entries to exclude
        List<Entry> entriesToBeExcluded = new ArrayList<Entry>();
        for (int i = 0; i < entries.size(); i++) {
          if (i % excluderModulo != 0) { // only one every N for N=excluderModulo
            entriesToBeExcluded.add(entries.get(i));
          }
        }
        // exclude them
        int totalEntriesSize = entries.size();
        entries.removeAll(entriesToBeExcluded);
        AppLog.debug(TAG, "Graph downsampled --> "
            + "Total entries:"+ totalEntriesSize
            + ", intended sample size:"+maxChartNodes
            + ". Excluded entries:"+entriesToBeExcluded.size()
            + ", included entries:"+entries.size()
            + " (excluder modulo:"+excluderModulo+")");

        entriesToBeExcluded.clear();
      }

      setChartData(entries, totalDistance, colorId, bgDrawable);
    }
  }

  @Override
  public void showNoGraphs() {
    label.setVisibility(View.INVISIBLE);
    chartLayout.setVisibility(View.INVISIBLE);
    noGraphsText.setVisibility(View.VISIBLE);
    chartBikeImage.clearAnimation();
  }

  /**
   * Builds a fresh data set for the given entries each time and styles it. It then sets the seek
   * bar range to one step per entry and moves the seek bar and both markers to the saved progress
   * fraction, scaled to the new entry count.
   */
  private void setChartData(List<Entry> entries, float totalDistance, int colorId, int bgDrawable) {
    dataSet = new LineDataSet(entries, "");
    dataSet.setDrawCircles(false);
    dataSet.setDrawValues(false);
    dataSet.setColor(ContextCompat.getColor(getContext(), colorId));
    dataSet.setLineWidth(2f);
    dataSet.setDrawFilled(true);
    dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), bgDrawable));
    dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
    dataSet.setDrawHighlightIndicators(false);
    // The area under the line is filled down to the left axis minimum rather than to zero, so the
    // fill reaches the bottom of the axis when the range does not start at zero.
    dataSet.setFillFormatter(new IFillFormatter() {
      @Override
      public float getFillLinePosition(ILineDataSet lineDataSet, LineDataProvider dataProvider) {
        return chart.getAxisLeft().getAxisMinimum();
      }
    });
    // X runs from 0 (set in configureChart) to the ride's converted distance, matching how
    // showGraph placed the entries.
    chart.getXAxis().setAxisMaximum(totalDistance);

    configureChart();

    LineData lineData = new LineData(dataSet);
    chart.setData(lineData);
    chart.invalidate();

    chartLayout.setVisibility(View.VISIBLE);
    label.setVisibility(View.VISIBLE);
    noGraphsText.setVisibility(View.GONE);

    seekBar.setMax(entries.size() - 1);
    int currentIndex = getCurrentIndex();

    seekBar.setProgress(currentIndex);
    updateChartMarker(currentIndex);
    updateMapMarker(currentIndex);
  }

  /**
   * Fixes the chart to its full range: no drag, pinch or scale, and no legend, description, grid
   * or border. The bottom and left axes get five labels each; the right axis is an unlabelled
   * line.
   */
  private void configureChart() {
    chart.getDescription().setEnabled(false);
    chart.setDragEnabled(false);
    chart.setPinchZoom(false);
    chart.setScaleEnabled(false);
    chart.setHighlightPerTapEnabled(true);
    chart.setHighlightPerDragEnabled(false);
    chart.setDrawGridBackground(false);
    chart.setDrawBorders(false);
    chart.getLegend().setEnabled(false);
    chart.setExtraBottomOffset(2f);

    XAxis xAxis = chart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setDrawGridLines(false);
    xAxis.setDrawAxisLine(true);
    xAxis.setLabelCount(5, false);
    xAxis.setTextSize(12f);
    xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.DarkTextPrimary));
    xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.LightBackgroundSecondary));
    xAxis.setAxisLineWidth(1f);
    xAxis.setAxisMinimum(0f);

    YAxis leftAxis = chart.getAxisLeft();
    leftAxis.setDrawGridLines(false);
    leftAxis.setDrawAxisLine(true);
    leftAxis.setDrawLabels(true);
    leftAxis.setLabelCount(5, false);
    leftAxis.setTextSize(12f);
    leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.DarkTextPrimary));
    leftAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.LightBackgroundSecondary));
    leftAxis.setAxisLineWidth(1f);

    YAxis rightAxis = chart.getAxisRight();
    rightAxis.setDrawGridLines(false);
    rightAxis.setDrawAxisLine(true);
    rightAxis.setDrawLabels(false);
    rightAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.LightBackgroundSecondary));
    rightAxis.setAxisLineWidth(1f);
  }

  /**
   * Rounds the stored fraction onto the current entries: progress 0.5 with 101 entries gives index
   * 50.
   */
  private int getCurrentIndex() {
    return Math.round(progress * (entries.size() - 1));
  }

  /**
   * Stores index divided by the seek bar max as the shared progress, which relies on setChartData
   * having set that max to entries.size() - 1. It finds the entry nearest that fraction of the x
   * range, converts it to pixels and slides the image there in 70 ms from its last position. Half
   * the image size is subtracted so the image is centred on the point.
   */
  private void updateChartMarker(int index) {
    if (entries == null || entries.size() < 2)
      return;

    progress = (float) index / seekBar.getMax();

    float chartX = dataSet.getXMax() * progress;
    Entry e = dataSet.getEntryForXValue(chartX, 0, DataSet.Rounding.CLOSEST);

    Pair<Float,Float> pos = computePixelPosition(e.getX(), e.getY());

    int w = chartBikeImage.getWidth() / 2;
    int h = chartBikeImage.getHeight() / 2;

    if (lastChartX == -1) {
      lastChartX = pos.first;
      lastChartY = pos.second;
    }

    TranslateAnimation anim = new TranslateAnimation(lastChartX - w, pos.first - w, lastChartY - h, pos.second - h);
    anim.setDuration(70);
    anim.setFillAfter(true);
    chartBikeImage.startAnimation(anim);

    lastChartX = pos.first;
    lastChartY = pos.second;
  }

  /**
   * Asks the map fragment for the screen point of sample index out of entries.size() samples; does
   * nothing while the map marker is hidden or when no point comes back.
   */
  private void updateMapMarker(int index) {
    if (entries == null || entries.size() < 2 || mapBikeImage.getVisibility() != View.VISIBLE)
      return;

    Pair<Float, Float> pos = mapFragment.getTrackScreenPoint(index, entries.size());
    if(pos == null){
      return;
    }

    int w = mapBikeImage.getWidth() / 2;
    int h = mapBikeImage.getHeight() / 2;

    if (lastMapX == -1) {
      lastMapX = pos.first;
      lastMapY = pos.second;
    }

    TranslateAnimation anim = new TranslateAnimation(lastMapX - w, pos.first - w, lastMapY - h, pos.second - h);
    anim.setDuration(70);
    anim.setFillAfter(true);
    mapBikeImage.startAnimation(anim);

    lastMapX = pos.first;
    lastMapY = pos.second;
  }

  /**
   * Maps a chart value linearly into the content rectangle. For an x axis from 0 to 10 and x = 2.5
   * the fraction is 0.25, so with contentLeft 40 and contentWidth 400, pixelX is 140. y uses 1
   * minus its fraction because screen y grows downward.
   */
  private Pair<Float,Float> computePixelPosition(float x, float y) {
    float totalWidth = chart.getXAxis().getAxisMaximum() - chart.getXAxis().getAxisMinimum();
    float perScale = (x - chart.getXAxis().getAxisMinimum()) / totalWidth;
    float pixelX = chart.getViewPortHandler().contentLeft() + chart.getViewPortHandler().contentWidth() * perScale;

    float totalHeight = chart.getAxisLeft().getAxisMaximum() - chart.getAxisLeft().getAxisMinimum();
    float perScaleChartY = (y - chart.getAxisLeft().getAxisMinimum()) / totalHeight;
    float pixelY = chart.getViewPortHandler().contentTop() + chart.getViewPortHandler().contentHeight() * (1 - perScaleChartY);

    return new Pair<Float, Float>(pixelX, pixelY);
  }

  /**
   * Replaces each negative value with zero in place and leaves nulls alone, so the list must be
   * mutable.
   */
  private void clampNegatives(List<Double> data) {
    final int size = data.size();
    for (int i = 0; i < size; i++) {
      Double value = data.get(i);
      if (value != null && value.compareTo((double) 0) < 0) {
        data.set(i, 0d);
      }
    }
  }

  /**
   * Returns true once two non-null values are seen; for example, [null, 3.0, null, 5.0] returns at
   * 5.0. Empty or single-value lists give false, and showGraph relies on this to avoid dividing by
   * zero.
   */
  protected boolean hasEnoughValues(List<Double> data) {
    int min = 2;
    for (Double value : data) {
      if (value != null) {
        --min;
        if (min == 0) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Each radio button asks the presenter for one graph type; the presenter then calls showGraph
   * with its stored ride details.
   */
  RadioGroup.OnCheckedChangeListener graphTypeListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int buttonId) {
      switch (buttonId) {
        case R.id.activity_details_graphs_altitude_button:
          presenter.showAltitude();
          break;
        case R.id.activity_details_graphs_speed_button:
          presenter.showSpeed();
          break;
        case R.id.activity_details_graphs_cadence_button:
          presenter.showCadence();
          break;
        case R.id.activity_details_graphs_heart_rate_button:
          presenter.showHeartRate();
          break;
        case R.id.activity_details_graphs_power_output_button:
          presenter.showPowerOutput();
          break;
      }
    }
  };

  SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags move the markers here; code that calls setProgress updates the markers
      // itself.
      if (fromUser) {
        updateChartMarker(progress);
        updateMapMarker(progress);
      }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
  };

  View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      // A drag on the chart picks the entry nearest the touched x value, moves both markers to its
      // index in entries and syncs the seek bar. Returning true consumes every touch event, so the
      // chart's own touch handling does not run.
      if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
        com.github.mikephil.charting.utils.MPPointD values = chart.getValuesByTouchPoint(motionEvent.getX(), motionEvent.getY(), YAxis.AxisDependency.LEFT);
        Entry closestValue = dataSet.getEntryForXValue((float) values.x, (float) values.y, DataSet.Rounding.CLOSEST);
        int index = entries.lastIndexOf(closestValue);
        updateChartMarker(index);
        updateMapMarker(index);
        seekBar.setProgress(index);
      }
      return true;
    }
  };
}
