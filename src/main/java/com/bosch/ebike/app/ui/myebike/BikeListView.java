/*
 * Screen operations the bike list presenter calls: bike display and name, loading state, the
 * filtered batteries and device entries, sync status, a single battery, and delete success or
 * error.
 */
package com.bosch.ebike.app.ui.myebike;

import java.util.List;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.Battery;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;

public interface BikeListView {

    void showBike(Bike bike);
    void showLoading();
    void hideLoading();
    void showBikeDetails(Bike bike, List<Battery> batteries, List<BikeInfo> bikes);
    void showBikeDeleted();
    void showError(String bikeName, ErrorCode error);
    void showSyncStatus(String bikeName, boolean matched);
    void showBattery(Battery battery);
    void showBikeName(Bike bike);
}
