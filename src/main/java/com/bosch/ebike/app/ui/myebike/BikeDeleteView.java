/*
 * Operations the delete presenter calls on its screen: bike and name display, loading state, and
 * the success or error outcome.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.Bike;

public interface BikeDeleteView {
    void showBike(Bike bike);
    void showLoading();
    void hideLoading();
    void showBikeDeleted();
    void showDeleteError(String bikeName, ErrorCode error);
    void showBikeName(String bikeName);
}
