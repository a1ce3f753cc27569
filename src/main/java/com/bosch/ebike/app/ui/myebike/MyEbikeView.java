/*
 * Callbacks MyEbikePresenter2 uses to render the My eBike screen and open device screens;
 * MyEbikeFragment implements them.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeExtra;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.event.CommunicationState;

import java.util.List;

public interface MyEbikeView {

    void showSelectedDevice(CommunicationState communicationState, BikeInfo bikeInfo);

    /**
     * deviceRegisteredEvent carries the bikes and deviceRegisterEvent their extras; in
     * MyEbikeFragment, owner marks the bike shown first.
     */
    void showBikes(List<Bike> deviceRegisteredEvent, boolean deviceSyncInProgress, boolean deviceEmpty, String owner, List<BikeExtra> deviceRegisterEvent, DeviceSelector selectedDeviceStore, BikeLicenseChecker featureFlags);

    void setTopContainerVisible(boolean show);

    void openDeviceTypeSelect();

    void openDeviceSelection();
}
