/*
 * Callback through which a presenter hands a device and its communication state to a screen.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.event.CommunicationState;

public interface ConnectionStateView {

    void showConnectionStatus(BikeInfo device, CommunicationState communicationState);
}
