package com.bosch.ebike.app.common.ui.adddevice;

/**
 * View side of the pairing screen, driven by AddDevicePresenter.
 */
public interface PairingView {
  /**
   * Sets the content shown for the current device.
   *
   * @param viewData Content data
   */
  void setViewData(AddDevicePresenter.ViewData viewData);

  /**
   * Decide if the view should show the DESCRIPTION or the DETAILS
   * view.
   *
   * @param show True if the description view shall be displayed, false for the details view.
   */
  void setDescriptionVisible(boolean show);
}
