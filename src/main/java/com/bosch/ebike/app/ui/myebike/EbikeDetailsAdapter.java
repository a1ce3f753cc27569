/*
 * Builds one detail row per fixed slot for a BikeInfo. A position maps through ITEM_TYPES to a row
 * type, and each row pairs a string-resource label with one BikeInfo getter value in a
 * DetailsListItem. getCount always reports 7 slots, but getView returns null for a row with
 * nothing to show: the capacity row when the label is empty, the uploaded row when the category is
 * empty or not a number, and the EMPTY slot every time. The caller must therefore accept null
 * views.
 */
package com.bosch.ebike.app.ui.myebike;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.ui.details.DetailsListItem;

import java.util.Date;

public class EbikeDetailsAdapter {

    public static final int NAME = 1;

    public static final int CAPACITY = 2;

    public static final int PART_NUMBER = 3;

    public static final int SERIAL_NUMBER = 4;

    public static final int SW_VERSION = 5;

    public static final int UPLOADED = 6;

    public static final int EMPTY = 7;

    /**
     * The array order defines the positions: position i shows ITEM_TYPES[i], so position 0 is
     * NAME, 1 is CAPACITY and 6 is EMPTY. Reordering this array reorders the rows.
     */
    private static final int[] ITEM_TYPES = new int[] {
        NAME,
        CAPACITY,
        PART_NUMBER,
        SERIAL_NUMBER,
        SW_VERSION,
        UPLOADED,
        EMPTY };

    private BikeInfo bike;

    private Context context;

    public EbikeDetailsAdapter(Context context, BikeInfo bike) {
        this.context = context;
        this.bike = bike;
    }

    public int getCount() {
        return ITEM_TYPES.length;
    }

    /**
     * Valid positions are 0 to 6. Any other index throws ArrayIndexOutOfBoundsException on the
     * array read, before the switch runs.
     */
    public View getView(int position) {
        switch (ITEM_TYPES[(position)]) {
            case NAME:
                return createNameView(position);
            case CAPACITY:
                return createCapacityView(position);
            case PART_NUMBER:
                return createPartNumberView(position);
            case SERIAL_NUMBER:
                return createSerialNumberView(position);
            case SW_VERSION:
                return createSoftwareVersionView(position);
            case UPLOADED:
                return createUploadedView(position);
            case EMPTY:
                return createEmptyView(position);
            default:
                // This branch runs only if ITEM_TYPES holds a value with no case above.
                throw new IllegalArgumentException("Unknown item: " + ITEM_TYPES[(position)]);
        }
    }

    private View createNameView(int position) {
        // The position is passed through to DetailsListItem along with the context.
        DetailsListItem nameRow = new DetailsListItem(this.context, position);
        nameRow.setPrimaryText(R.string.ebike_name);
        nameRow.setSecondaryText(bike.getTitle());

        return nameRow.getView();
    }

    private View createCapacityView(int position) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one drops the capacity row
        // by returning null.
        if (!TextUtils.isEmpty(bike.getLabel())) {
            DetailsListItem nameRow = new DetailsListItem(this.context, position);
            nameRow.setPrimaryText(R.string.general_capacity);
            nameRow.setSecondaryText(bike.getLabel());

            return nameRow.getView();
        }

        return null;
    }

    private View createPartNumberView(int position) {
        DetailsListItem nameRow = new DetailsListItem(this.context, position);
        nameRow.setPrimaryText(R.string.ebike_part_number);
        nameRow.setSecondaryText(bike.getStatus());

        return nameRow.getView();
    }

    private View createSerialNumberView(int position) {
        DetailsListItem nameRow = new DetailsListItem(this.context, position);
        nameRow.setPrimaryText(R.string.ebike_serial_number);
        nameRow.setSecondaryText(bike.getDescription());

        return nameRow.getView();
    }

    private View createSoftwareVersionView(int position) {
        DetailsListItem nameRow = new DetailsListItem(this.context, position);
        nameRow.setPrimaryText(R.string.ebike_sw_version);
        nameRow.setSecondaryText(bike.getImageUrl());

        return nameRow.getView();
    }

    private View createUploadedView(int position) {
        if (!TextUtils.isEmpty(bike.getCategory())) {
            try {
                // The category string is read as milliseconds since the epoch: "0" gives new
                // Date(0), and "abc" throws and is handled by the catch below.
                long date = Long.parseLong(bike.getCategory());
                DetailsListItem nameRow = new DetailsListItem(this.context, position);
                nameRow.setPrimaryText(R.string.ebike_activities_uploaded);
                // The Date object itself is passed as a format argument to the string resource, so
                // the resource decides how it is printed.
                nameRow.setSecondaryText(context.getString(R.string.ebike_activities_uploaded_date_android, new Date(date)));
                return nameRow.getView();
            } catch (NumberFormatException ex) {
                // A value that is not numeric hides the row instead of crashing the list.
                return null;
            }
        }

        return null;
    }

    private View createEmptyView(int position) {
        // This slot always yields no view, even though getCount counts it.
        return null;
    }
}
