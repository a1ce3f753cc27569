/*
 * Shows pairing instructions for one device type in a fragment that is the view of an
 * AddDevicePresenter. newInstance passes the type as an argument. onCreate uses it to look up
 * device info from AppServices and build the presenter, onActivityCreated attaches the fragment,
 * and start, stop and destroy are forwarded to the presenter. The presenter supplies content
 * through setViewData and switches between the short description and the detailed instructions
 * through setDescriptionVisible. The two buttons only ask the presenter to stop or start scanning.
 */
package com.bosch.ebike.app.common.ui.adddevice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.app.common.AppResources.IdIds;
import com.bosch.ebike.app.common.AppResources.LayoutIds;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ui.DeviceFeature;

public class PairingInstructionsFragment extends Fragment implements PairingView {
  private static final String DEVICE_TYPE_ARG = "device_type_arg";

  DeviceFeature deviceInfo;
  String deviceType;

  private ImageView iconView;
  private ImageView connectIconView;
  private TextView titleView;
  private TextView descriptionView;
  private Button detailsButton;
  private TextView detailedInstructionsView;
  private Button hideDetailsButton;

  private AddDevicePresenter presenter;

  public PairingInstructionsFragment() {
    // Required empty public constructor
  }

  /**
   * The device type travels in the arguments bundle rather than a field so that it survives when
   * Android recreates the fragment through the empty constructor.
   */
  public static PairingInstructionsFragment newInstance(String deviceType) {
    PairingInstructionsFragment fragment = new PairingInstructionsFragment();
    Bundle args = new Bundle();
    args.putString(DEVICE_TYPE_ARG, deviceType);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires creation through newInstance: without arguments, getArguments returns null and this
    // line throws.
    deviceType = getArguments().getString(DEVICE_TYPE_ARG);
    deviceInfo = AppServices.getInstance().getDeviceScreen(deviceType);
    presenter = new AddDevicePresenter(deviceInfo, getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(LayoutIds.fragment_pairing_instructions, container, false);

    iconView = (ImageView) rootView.findViewById(IdIds.device_icon_image_view);
    connectIconView = (ImageView) rootView.findViewById(IdIds.connect_icon_image_view);
    titleView = (TextView) rootView.findViewById(IdIds.device_pairing_title_text_view);
    descriptionView = (TextView) rootView.findViewById(IdIds.device_pairing_description_text_view);
    detailsButton = (Button) rootView.findViewById(IdIds.device_pairing_show_detailed_instructions_button);
    detailsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button changes no visibility itself; it only tells the presenter to stop scanning.
        presenter.stopScanning();
      }
    });
    detailedInstructionsView = (TextView) rootView.findViewById(IdIds.device_pairing_detailed_instructions_text_view);
    hideDetailsButton = (Button) rootView.findViewById(IdIds.nyon_pairing_hide_detailed_instructions_button);
    hideDetailsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        presenter.startScanning();
      }
    });

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Attached only after onCreateView has run, so any view calls the presenter makes find the
    // widget fields already assigned.
    presenter.attach(this);
  }

  @Override
  public void onStart() {
    super.onStart();

    presenter.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

    presenter.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    presenter.onDestroy();
  }

  @Override
  public void setViewData(AddDevicePresenter.ViewData data) {
    iconView.setImageResource(data.getIconResourceId());
    titleView.setText(data.getTitleText());
    descriptionView.setText(data.getDescriptionText());
    detailsButton.setText(data.getDetailsLinkButtonText());
    detailedInstructionsView.setText(data.getDetailsText());
    hideDetailsButton.setText(data.getDescriptionLinkButtonText());
  }

  @Override
  public void setDescriptionVisible(boolean show) {
    // Animates the visibility changes that follow. getView must be non-null, so this is only valid
    // while the fragment's view exists.
    TransitionManager.beginDelayedTransition((ViewGroup) getView());
    descriptionView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    // The details button shows only when the description is shown and the text set by setViewData
    // is non-empty. With an empty details link text it stays invisible in both states. INVISIBLE
    // rather than GONE keeps its space in the layout.
    detailsButton.setVisibility(!TextUtils.isEmpty(detailsButton.getText()) & show ? View.VISIBLE : View.INVISIBLE);
    detailedInstructionsView.setVisibility(show? View.INVISIBLE : View.VISIBLE);
    // Mirrors the rule above: the hide button shows only in details mode and only with non-empty
    // text.
    hideDetailsButton.setVisibility(!show & !TextUtils.isEmpty(hideDetailsButton.getText()) ? View.VISIBLE : View.INVISIBLE);

  }
}
