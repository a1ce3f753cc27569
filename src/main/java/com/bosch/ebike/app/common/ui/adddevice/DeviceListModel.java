package com.bosch.ebike.app.common.ui.adddevice;

/**
 * Rows of the device list shown while pairing ({@link DeviceListAdapter}).
 */
public final class DeviceListModel {

    /**
     * Not instantiable; the class only groups the row type.
     */
    private DeviceListModel() {
    }

    /**
     * One found device.
     */
    public static class DeviceEntry {
        /**
         * Set by the activity from a hash of the device id; a tap is matched back to its device
         * through it.
         */
        private final long id;
        private final String name;
        private final int iconResId;
        /**
         * True for at most the one row whose device is being connected.
         */
        private final boolean connecting;

        /**
         * @param id        stable id of the device in the list
         * @param name      shown name
         * @param iconResId drawable of the device type
         * @param connecting whether a connection to the device is being made
         */
        public DeviceEntry(long id, String name, int iconResId, boolean connecting) {
            this.id = id;
            this.name = name;
            this.iconResId = iconResId;
            this.connecting = connecting;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIconResId() {
            return iconResId;
        }

        public boolean isConnecting() {
            return connecting;
        }
    }
}
