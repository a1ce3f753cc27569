/*
 * Gathers the common module's Android resource ids into one nested holder class per resource type,
 * so callers write AppResources.StringIds.general_ok instead of reaching into R. The unqualified R
 * has no import, so it resolves to com.bosch.ebike.app.common.R, the class generated for this
 * package. Every field is a static final int that is read when its nested class is loaded. Nothing
 * here reads or changes a resource; each value is only an id to hand to the Android resource APIs.
 */
package com.bosch.ebike.app.common;

/**
 * Resource ids of the common module grouped by resource type. Each field copies the id that aapt
 * gives the resource of the same name in R, so a renamed or deleted resource fails compilation here.
 */
public final class AppResources {

    /**
     * String resource ids.
     */
    public static final class StringIds {
        /**
         * Each value is an R.string id, not text. Context.getString or TextView.setText resolves
         * it to the string of the current locale at call time, so the same field yields translated
         * text without any change here.
         */
        public static final int activities_default_title = R.string.activities_default_title;
        public static final int feed_activate_bluetooth_description = R.string.feed_activate_bluetooth_description;
        public static final int feed_bluetooth_is_off_title = R.string.feed_bluetooth_is_off_title;
        public static final int feed_lock_button = R.string.feed_lock_button;
        public static final int feed_lock_description = R.string.feed_lock_description;
        public static final int feed_lock_title = R.string.feed_lock_title;
        public static final int feed_ongoing_activity_description = R.string.feed_ongoing_activity_description;
        public static final int feed_ongoing_activity_title = R.string.feed_ongoing_activity_title;
        public static final int feed_read_more_title = R.string.feed_read_more_title;
        public static final int feed_see_details_title = R.string.feed_see_details_title;
        public static final int feed_track_rides_button = R.string.feed_track_rides_button;
        public static final int feed_track_rides_description = R.string.feed_track_rides_description;
        public static final int feed_track_rides_title = R.string.feed_track_rides_title;
        public static final int feed_turn_on_bluetooth_button = R.string.feed_turn_on_bluetooth_button;
        public static final int feed_variable_welcome_description = R.string.feed_variable_welcome_description;
        public static final int feed_welcome_description = R.string.feed_welcome_description;
        public static final int feed_welcome_title = R.string.feed_welcome_title;
        public static final int general_cancel = R.string.general_cancel;
        public static final int device_variable_set_pairing_mode = R.string.device_variable_set_pairing_mode;
        public static final int general_enter_password_title = R.string.general_enter_password_title;
        public static final int general_status_connecting = R.string.general_status_connecting;
        public static final int general_tap_to_connect_title = R.string.general_tap_to_connect_title;
        public static final int general_connect_my_ebike_device = R.string.general_connect_my_ebike_device;
        public static final int general_error_connection_title = R.string.general_error_connection_title;
        public static final int general_error_no_network_description = R.string.general_error_no_network_description;
        public static final int general_error_no_network_save_description = R.string.general_error_no_network_save_description;
        public static final int general_error_no_server_connection_description = R.string.general_error_no_server_connection_description;
        public static final int general_error_no_server_connection_save_description = R.string.general_error_no_server_connection_save_description;
        public static final int general_no_internet = R.string.general_no_internet;
        public static final int general_ok = R.string.general_ok;
        public static final int general_variable_add = R.string.general_variable_add;
        public static final int map_allow_location_permission_description = R.string.map_allow_location_permission_description;
        public static final int map_allow_location_permission_title = R.string.map_allow_location_permission_title;
        public static final int map_open_settings = R.string.map_open_settings;
        /**
         * The compiler checks only the R reference on the right. The field name on the left may
         * drift from it without any error, so keep both names equal when renaming a resource.
         */
        public static final int settings_offline_maps_file = R.string.settings_offline_maps_file;
    }

    /**
     * Drawable resource ids.
     */
    public static final class DrawableIds {
        /**
         * These are R.drawable ids, usable with ImageView.setImageResource or
         * ContextCompat.getDrawable. The int only identifies the drawable, which is decoded when
         * one of those calls resolves it.
         */
        public static final int ic_icon_feed_lock = R.drawable.ic_icon_feed_lock;
        public static final int icon_feed_activity = R.drawable.icon_feed_activity;
        public static final int icon_feed_bluetooth = R.drawable.icon_feed_bluetooth;
        public static final int icon_feed_info = R.drawable.icon_feed_info;
        public static final int icon_feed_news = R.drawable.icon_feed_news;
        public static final int image_feed_geolocation = R.drawable.image_feed_geolocation;
        public static final int image_feed_welcome_nyon = R.drawable.image_feed_welcome_nyon;
        public static final int image_lock_instruction = R.drawable.image_lock_instruction;
        public static final int indicator_dot_active = R.drawable.indicator_dot_active;
        public static final int indicator_dot_inactive = R.drawable.indicator_dot_inactive;
    }

    /**
     * Dimension resource ids.
     */
    public static final class DimenIds {
        /**
         * This is the id of a dimension, not a length. Resources.getDimensionPixelSize turns it
         * into pixels for the current screen density, so the same field gives different pixel
         * counts on different devices.
         */
        public static final int pager_dots_margin = R.dimen.pager_dots_margin;
    }

    /**
     * Style resource ids.
     */
    public static final class StyleIds {
        /**
         * A style id, passed wherever Android takes a theme resource id, such as the theme
         * argument of a dialog builder.
         */
        public static final int LightDialogTheme = R.style.LightDialogTheme;
    }

    /**
     * XML resource ids.
     */
    public static final class XmlIds {
        /**
         * Id of a compiled XML resource under res/xml; Resources.getXml opens it as a parser.
         */
        public static final int defaults_remote_config = R.xml.defaults_remote_config;
    }

    /**
     * Layout resource ids.
     */
    public static final class LayoutIds {
        /**
         * R.layout ids for LayoutInflater.inflate. A findViewById call with an IdIds value finds a
         * view only when the inflated layout declares that id.
         */
        public static final int details_list_item = R.layout.details_list_item;
        public static final int device_item_row = R.layout.device_item_row;
        public static final int fragment_pairing_instructions = R.layout.fragment_pairing_instructions;
        public static final int password_dialog_content = R.layout.password_dialog_content;
    }

    /**
     * View ids of the common ui layouts.
     */
    public static final class IdIds {
        /**
         * R.id values for findViewById. R.id is one namespace for the whole package, so an id name
         * declared in several layouts maps to the same int, and a lookup is unambiguous only
         * within one inflated view hierarchy.
         */
        public static final int connect_icon_image_view = R.id.connect_icon_image_view;
        public static final int device_icon = R.id.device_icon;
        public static final int device_icon_image_view = R.id.device_icon_image_view;
        public static final int device_name = R.id.device_name;
        public static final int device_pairing_description_text_view = R.id.device_pairing_description_text_view;
        public static final int device_pairing_detailed_instructions_text_view = R.id.device_pairing_detailed_instructions_text_view;
        public static final int device_pairing_show_detailed_instructions_button = R.id.device_pairing_show_detailed_instructions_button;
        public static final int device_pairing_title_text_view = R.id.device_pairing_title_text_view;
        public static final int device_status = R.id.device_status;
        public static final int enter_password_field = R.id.enter_password_field;
        public static final int item_divider = R.id.item_divider;
        public static final int item_end_icon = R.id.item_end_icon;
        public static final int item_primary_text = R.id.item_primary_text;
        public static final int item_secondary_text = R.id.item_secondary_text;
        public static final int item_start_icon = R.id.item_start_icon;
        public static final int nyon_pairing_hide_detailed_instructions_button = R.id.nyon_pairing_hide_detailed_instructions_button;
        public static final int progress_spinner = R.id.progress_spinner;
    }

    /**
     * View ids.
     */
    public static final class ViewIds {
        /**
         * Also an R.id value. IdIds and ViewIds both draw from R.id, so splitting them is grouping
         * only, and one name cannot hold two different ids across the two classes.
         */
        public static final int image_pager_indicator_dots = R.id.image_pager_indicator_dots;
    }
}
