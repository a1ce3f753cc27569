/*
 * Builds a fixed six-row list of a bike's details, each row a DetailsListItem with a
 * string-resource label and the matching Bike value. getCount gives the row count, and getView
 * builds the row for one position by mapping it through ITEM_TYPES to one of the add methods.
 */
package com.bosch.ebike.app.ui.myebike;

import android.content.Context;
import android.view.View;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;

public class BikeInfoAdapter {
    /**
     * Row order table: the index is the list position and the value picks the row kind; for
     * example position 2 holds 3, which builds the software version row.
     */
    private static final int[] ITEM_TYPES = new int[] { 1, 2, 3, 4, 5, 6 };

    private Bike bike;

    public BikeInfoAdapter(Bike bike) {
        this.bike = bike;
    }

    public int getCount() {
        return ITEM_TYPES.length;
    }

    public View getView(Context context, int position) {
        DetailsListItem item = new DetailsListItem(context, position);
        // A position outside 0 to 5 fails at the array access with ArrayIndexOutOfBoundsException;
        // the default case only catches a code added to ITEM_TYPES without a matching case.
        switch (ITEM_TYPES[position]) {
            case 1:
                addProductLine(item);
                break;
            case 2:
                addManufacturer(item);
                break;
            case 3:
                addSwVersion(item);
                break;
            case 4:
                addHwVersion(item);
                break;
            case 5:
                addSerialNumber(item);
                break;
            case 6:
                addPartNumber(item);
                break;
            default:
                throw new IllegalArgumentException("Unknown item: " + ITEM_TYPES[position]);
        }
        return item.getView();
    }

    private void addProductLine(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_product_line);
        item.setSecondaryText(bike.getDeviceLineName());
    }

    private void addManufacturer(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_manufacturer);
        item.setSecondaryText(bike.getBikeManufacturerName());
    }

    private void addSwVersion(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_sw_version);
        item.setSecondaryText(bike.getSoftwareVersion());
    }

    private void addHwVersion(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_hw_version);
        item.setSecondaryText(bike.getHardwareVersion());
    }

    private void addSerialNumber(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_serial_number);
        item.setSecondaryText(bike.getSerialNumber());
    }

    private void addPartNumber(DetailsListItem item) {
        item.setPrimaryText(R.string.ebike_part_number);
        item.setSecondaryText(bike.getPartNumber());
    }

}
