/*
 * Contract for a component that keeps a list of bike entries of type V, tracks which are selected
 * and current, and reports connection, loading and readiness state. It also takes in data from a
 * Bike, routes, purchase lists, ebike members and device responses. No behaviour is fixed here;
 * each implementation decides how these calls change its state.
 */
package com.bosch.ebike.app.common.system;

import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse;
import com.bosch.ebike.app.common.rest.dto.Ebike;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.system.event.CommunicationState;

import java.util.List;

public interface BikeManager<V extends BikeInfo> {
    void addItem(V item);

    void clear();

    BikeConnectionType getHandler();

    V getCurrentItem();

    V getDefaultItem();

    CommunicationState getItemState(V item);

    List<V> getItems();

    String getName();

    List<V> getSelectedItems();

    boolean isActive();

    boolean isAvailable();

    boolean isConnected();

    boolean isEmpty();

    boolean isItemSelected(V item);

    boolean isLoading();

    boolean isReady();

    void refresh();

    void removeItem(V item);

    void reset();

    void selectItem(V item);

    void setBike(Bike bike);

    void setEnabled(boolean enabled);

    void setInfo(PurchaseListResponse purchaseListResponse);

    void setItem(boolean flag, BikeInfo bikeInfo);

    void setItemWithMessage(boolean flag, BikeInfo bikeInfo, String message);

    void setMembers(List<Ebike> ebikes);

    void setSettings(Route route);

    void setValue(Object value, boolean flag);

    void stop();

    boolean applyResponse(BuiDevicesResponse buiDevicesResponse);
}
