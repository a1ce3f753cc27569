package com.bosch.ebike.app.common.ui.adddevice.events;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * Pairs a bike with the connection error reported for it. Both are kept as given, including null.
 */
public class DeviceItem {
  private BikeInfo device;
  private ConnectionError status;

  public DeviceItem(BikeInfo device, ConnectionError status) {
    this.device = device;
    this.status = status;
  }

  /**
   * Gets the wrapped BikeInfo instance.
   * @return BikeInfo
   */
  public BikeInfo getDevice() {
    return device;
  }

  /**
   * Gets the connection error status.
   * @return ConnectionError value
   */
  public ConnectionError getStatus() {
    return status;
  }

  /**
   * CANCELLED sits with the failures, so a cancelled attempt is reported through the same status.
   */
  public enum ConnectionError {
    BUI_CONNECT_FAILURE,
    BUI_CONNECT_REJECTED,
    BUI_CONNECT_TIMEOUT,
    BUI_PROTOCOL_ERROR,
    BACKEND_COMMUNICATION_ERROR,
    CANCELLED
  }

}
