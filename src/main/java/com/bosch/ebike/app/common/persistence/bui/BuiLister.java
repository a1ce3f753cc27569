/*
 * Declares one method that returns a list of stored devices of type T.
 */
package com.bosch.ebike.app.common.persistence.bui;

import com.bosch.ebike.app.common.system.BikeInfo;

import java.util.List;

public interface BuiLister<T extends BikeInfo> {
    List<T> loadAll();
}
