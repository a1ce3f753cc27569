package com.bosch.ebike.app.ui.locations.items;

/**
 * A search suggestion row: the address, a flag (the adapters pass "is last row") and the row
 * position, which also serves as its timestamp since search results carry no time.
 */
public class SavedAddressItem implements TimedItem {
    private final AddressItem address;
    private final boolean selected;
    private final int position;

    /**
     * The position is widened to long and used as the row id, so positions must be distinct within
     * one list.
     */
    public SavedAddressItem(AddressItem address, boolean selected, int position) {
        this.address = address;
        this.selected = selected;
        this.position = position;
    }

    public AddressItem getAddress() {
        return address;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public long getTimestamp() {
        return position;
    }
}
