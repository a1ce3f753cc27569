/*
 * Maps tile contents, tile types and screen positions to the Android resource ids used to draw
 * them: title string, icon drawable, text, tint and background colours, tile layout and slot view
 * id. Each method is a switch with no state; it returns the id for the matching constant and
 * throws IllegalArgumentException for any constant it does not list. The selection dialog's
 * adapter uses the title and icon lookups for every row, and the tint and background lookups only
 * for selected contents.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.system.CustomScreen;

/**
 * Holds only static lookups, and nothing is kept between calls.
 */
class TileResources {

    /**
     * Returns the title string for a content, with one case per constant; for example, STOPWATCH
     * gives ebike_driving_time and ALTIMETER gives ebike_altitude_current. A content added to the
     * enum without a case here reaches default and throws when its row is drawn.
     */
    static int getTitleRes(CustomScreen.TileContent tileContent) {
        switch (tileContent) {
            // EMPTY is listed like any other content, so an unfilled slot also resolves to a
            // title.
            case EMPTY:
                return R.string.ebike_custom_screens_tile_empty;
            case ALTIMETER:
                return R.string.ebike_altitude_current;
            case ALTIMETER_ASC_AND_DESC:
                return R.string.ebike_elevation_asc_and_desc;
            case ASSISTANCE_LEVEL:
                return R.string.ebike_assistance_level;
            case CLOCK:
                return R.string.ebike_clock;
            case HEARTRATE:
                return R.string.ebike_heart_rate_current;
            case HEARTRATE_AVERAGE_AND_MAX:
                return R.string.ebike_heart_rate_average_and_max;
            case REMAINING_DISTANCE_AND_TIME:
                return R.string.ebike_remaining_distance_and_time;
            case SPEED:
                return R.string.ebike_speed_current;
            case SPEED_AVERAGE_AND_MAX:
                return R.string.ebike_speed_average_and_max;
            case STOPWATCH:
                return R.string.ebike_driving_time;
            case TORQUE:
                return R.string.ebike_torque_current;
            case TORQUE_AVERAGE_AND_MAX:
                return R.string.ebike_torque_average_and_max;
            case TRAINING_EFFECT:
                return R.string.ebike_training_effect;
            case ALTIMETER_SLOPE:
                return R.string.ebike_slope;
            case CADENCE:
                return R.string.ebike_cadence_current;
            case CADENCE_AVERAGE:
                return R.string.ebike_cadence_average;
            case ESHIFT:
                return R.string.ebike_eshift_current_gear;
            case CALORIES:
                return R.string.ebike_calories_burned;
            case CONSUMPTION:
                return R.string.ebike_consumption_current;
            case CONSUMPTION_AVERAGE:
                return R.string.ebike_consumption_average;
            case DISTANCE:
                return R.string.ebike_distance_covered;
            case DRIVE_UNIT_TOTAL_DISTANCE:
                return R.string.ebike_drive_unit_total_distance;
            case USER_TOTAL_DISTANCE:
                return R.string.ebike_user_total_distance;
            case POWER:
                return R.string.ebike_power_current;
            case POWER_AVERAGE_AND_MAX:
                return R.string.ebike_power_average_and_max;
            case RANGE_DISTANCE_AND_BATTERY:
                return R.string.ebike_range_distance_and_battery;
            case BATTERY:
                return R.string.ebike_battery;
            // Reached only by a constant that has no case. A null argument fails earlier, with a
            // NullPointerException from the switch itself.
            default:
                throw new IllegalArgumentException("Unsupported value: " + tileContent);
        }
    }

    /**
     * Each listed content returns the same colour. The case list only decides which constants are
     * accepted, so an unlisted one still throws.
     */
    static int getTextColorRes(CustomScreen.TileContent tileContent) {
        switch (tileContent) {
            case BATTERY:
            case ALTIMETER:
            case ALTIMETER_ASC_AND_DESC:
            case ASSISTANCE_LEVEL:
            case CADENCE:
            case CADENCE_AVERAGE:
            case CALORIES:
            case CLOCK:
            case CONSUMPTION:
            case CONSUMPTION_AVERAGE:
            case DISTANCE:
            case DRIVE_UNIT_TOTAL_DISTANCE:
            case USER_TOTAL_DISTANCE:
            case EMPTY:
            case ESHIFT:
            case HEARTRATE:
            case HEARTRATE_AVERAGE_AND_MAX:
            case POWER:
            case POWER_AVERAGE_AND_MAX:
            case RANGE_DISTANCE_AND_BATTERY:
            case REMAINING_DISTANCE_AND_TIME:
            case SPEED:
            case SPEED_AVERAGE_AND_MAX:
            case STOPWATCH:
            case TORQUE:
            case TORQUE_AVERAGE_AND_MAX:
            case TRAINING_EFFECT:
            case ALTIMETER_SLOPE:
                // The single shared result for every content above, including EMPTY.
                return R.color.LightTextPrimary;
            default:
                throw new IllegalArgumentException("Unsupported value: " + tileContent);
        }
    }

    /**
     * Returns the icon drawable for a content; for example, ALTIMETER_SLOPE gives
     * icon_custom_screen_tile_altimeter_slope. The adapter shows it for every row, and only the
     * tint and background change with selection.
     */
    static int getIconRes(CustomScreen.TileContent tileContent) {
        switch (tileContent) {
            case EMPTY:
                return R.drawable.icon_custom_screen_tile_empty;
            case ALTIMETER:
                return R.drawable.icon_custom_screen_tile_altimeter_current;
            case ALTIMETER_ASC_AND_DESC:
                return R.drawable.icon_custom_screen_tile_altimeter_asc_desc;
            case ASSISTANCE_LEVEL:
                return R.drawable.icon_custom_screen_tile_assistance_level;
            case CLOCK:
                return R.drawable.icon_custom_screen_tile_clock;
            case HEARTRATE:
                return R.drawable.icon_custom_screen_tile_heartrate_current;
            case HEARTRATE_AVERAGE_AND_MAX:
                return R.drawable.icon_custom_screen_tile_heartrate_avg_max;
            case REMAINING_DISTANCE_AND_TIME:
                return R.drawable.icon_custom_screen_tile_remain_dist_time;
            case SPEED:
                return R.drawable.icon_custom_screen_tile_speed_current;
            case SPEED_AVERAGE_AND_MAX:
                return R.drawable.icon_custom_screen_tile_speed_avg_max;
            case STOPWATCH:
                return R.drawable.icon_custom_screen_tile_stopwatch;
            case TORQUE:
                return R.drawable.icon_custom_screen_tile_torque_current;
            case TORQUE_AVERAGE_AND_MAX:
                return R.drawable.icon_custom_screen_tile_torque_avg_max;
            case TRAINING_EFFECT:
                return R.drawable.icon_custom_screen_tile_training_effect;
            case ALTIMETER_SLOPE:
                return R.drawable.icon_custom_screen_tile_altimeter_slope;
            case CADENCE:
                return R.drawable.icon_custom_screen_tile_cadence_current;
            case CADENCE_AVERAGE:
                return R.drawable.icon_custom_screen_tile_consumpt_average;
            case ESHIFT:
                return R.drawable.icon_custom_screen_tile_eshift_current_gear;
            case CALORIES:
                return R.drawable.icon_custom_screen_tile_calories_burned;
            case CONSUMPTION:
                return R.drawable.icon_custom_screen_tile_consumpt_current;
            case CONSUMPTION_AVERAGE:
                return R.drawable.icon_custom_screen_tile_consumpt_average;
            case DISTANCE:
                return R.drawable.icon_custom_screen_tile_distance_covered;
            case DRIVE_UNIT_TOTAL_DISTANCE:
                return R.drawable.icon_custom_screen_tile_distance_total_du;
            case USER_TOTAL_DISTANCE:
                return R.drawable.icon_custom_screen_tile_distance_total;
            case POWER:
                return R.drawable.icon_custom_screen_tile_power_current;
            case POWER_AVERAGE_AND_MAX:
                return R.drawable.icon_custom_screen_tile_power_avg_max;
            case RANGE_DISTANCE_AND_BATTERY:
                return R.drawable.icon_custom_screen_tile_range_dist_batt;
            case BATTERY:
                return R.drawable.icon_custom_screen_tile_battery;
            default:
                throw new IllegalArgumentException("Unsupported value: " + tileContent);
        }
    }

    /**
     * Returns the icon tint for a selected row. The results come from a few shared light and dark
     * tint resources; for example, CLOCK, SPEED and SPEED_AVERAGE_AND_MAX share
     * CustomScreenTileLightTint85, while CONSUMPTION, CONSUMPTION_AVERAGE and BATTERY share
     * CustomScreenTileDarkTint80.
     */
    static int getTintColorRes(CustomScreen.TileContent tileContent) {
        switch (tileContent) {
            // EMPTY returns the platform's transparent colour, so the tint of a selected empty
            // tile resolves to a fully transparent colour.
            case EMPTY:
                return android.R.color.transparent;
            case ALTIMETER:
                return R.color.CustomScreenTileLightTint95;
            case ALTIMETER_ASC_AND_DESC:
                return R.color.CustomScreenTileLightTint95;
            case ASSISTANCE_LEVEL:
                return R.color.CustomScreenTileLightTint95;
            case CLOCK:
                return R.color.CustomScreenTileLightTint85;
            case HEARTRATE:
                return R.color.CustomScreenTileLightTint90;
            case HEARTRATE_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileLightTint90;
            case REMAINING_DISTANCE_AND_TIME:
                return R.color.CustomScreenTileLightTint90;
            case SPEED:
                return R.color.CustomScreenTileLightTint85;
            case SPEED_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileLightTint85;
            case STOPWATCH:
                return R.color.CustomScreenTileLightTint90;
            case TORQUE:
                return R.color.CustomScreenTileLightTint95;
            case TORQUE_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileLightTint95;
            case TRAINING_EFFECT:
                // TRAINING_EFFECT is the only light-tinted content using the 80 variant; the other
                // light cases use 85, 90 or 95.
                return R.color.CustomScreenTileLightTint80;
            case ALTIMETER_SLOPE:
                return R.color.CustomScreenTileDarkTint85;
            case CADENCE:
                return R.color.CustomScreenTileDarkTint85;
            case CADENCE_AVERAGE:
                return R.color.CustomScreenTileDarkTint85;
            case ESHIFT:
                return R.color.CustomScreenTileDarkTint85;
            case CALORIES:
                return R.color.CustomScreenTileDarkTint85;
            case CONSUMPTION:
                return R.color.CustomScreenTileDarkTint80;
            case CONSUMPTION_AVERAGE:
                return R.color.CustomScreenTileDarkTint80;
            case DISTANCE:
                return R.color.CustomScreenTileDarkTint85;
            case DRIVE_UNIT_TOTAL_DISTANCE:
                return R.color.CustomScreenTileDarkTint85;
            case USER_TOTAL_DISTANCE:
                return R.color.CustomScreenTileDarkTint85;
            case POWER:
                return R.color.CustomScreenTileDarkTint85;
            case POWER_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileDarkTint85;
            case RANGE_DISTANCE_AND_BATTERY:
                return R.color.CustomScreenTileDarkTint85;
            case BATTERY:
                return R.color.CustomScreenTileDarkTint80;
            default:
                throw new IllegalArgumentException("Unsupported value: " + tileContent);
        }
    }

    /**
     * Returns the background colour for a content, each constant naming its own colour resource.
     * The adapter applies it both to the icon view and to the separate icon background view of a
     * selected row.
     */
    static int getBackgroundColorRes(CustomScreen.TileContent tileContent) {
        switch (tileContent) {
            case EMPTY:
                return R.color.CustomScreenTileEmpty;
            case ALTIMETER:
                return R.color.CustomScreenTileAltimeter;
            case ALTIMETER_ASC_AND_DESC:
                return R.color.CustomScreenTileAltimeterAscAndDesc;
            case ASSISTANCE_LEVEL:
                return R.color.CustomScreenTileAssistanceLevel;
            case CLOCK:
                return R.color.CustomScreenTileClock;
            case HEARTRATE:
                return R.color.CustomScreenTileHeartrate;
            case HEARTRATE_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileHeartrateAverageAndMax;
            case REMAINING_DISTANCE_AND_TIME:
                return R.color.CustomScreenTileRemainingDistanceAndTime;
            case SPEED:
                return R.color.CustomScreenTileSpeed;
            case SPEED_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileSpeedAverageAndMax;
            case STOPWATCH:
                return R.color.CustomScreenTileStopwatch;
            case TORQUE:
                return R.color.CustomScreenTileTorque;
            case TORQUE_AVERAGE_AND_MAX:
                return R.color.CustomScreenTileTorqueAverageAndMax;
            case TRAINING_EFFECT:
                return R.color.CustomScreenTileTrainingEffect;
            case ALTIMETER_SLOPE:
                return R.color.CustomScreenTileAltimeterSlope;
            case CADENCE:
                return R.color.CustomScreenTileCadence;
            case CADENCE_AVERAGE:
                return R.color.CustomScreenTileCadenceAverage;
            case ESHIFT:
                return R.color.CustomScreenTileEshift;
            case CALORIES:
                return R.color.CustomScreenTileCalories;
            case CONSUMPTION:
                return R.color.CustomScreenTileConsumption;
            case CONSUMPTION_AVERAGE:
                return R.color.CustomScreenTileConsumptionAverage;
            case DISTANCE:
                return R.color.CustomScreenTileDistance;
            case DRIVE_UNIT_TOTAL_DISTANCE:
                // DRIVE_UNIT_TOTAL_DISTANCE and USER_TOTAL_DISTANCE map to different colour
                // resources, CustomScreenTileTotalDistance and CustomScreenTileUserTotalDistance.
                return R.color.CustomScreenTileTotalDistance;
            case USER_TOTAL_DISTANCE:
                return R.color.CustomScreenTileUserTotalDistance;
            case POWER:
                return R.color.CustomScreenTilePower;
            case POWER_AVERAGE_AND_MAX:
                return R.color.CustomScreenTilePowerAverageAndMax;
            case RANGE_DISTANCE_AND_BATTERY:
                return R.color.CustomScreenTileRangeDistanceAndBattery;
            case BATTERY:
                return R.color.CustomScreenTileBattery;
            default:
                throw new IllegalArgumentException("Unsupported value: " + tileContent);
        }
    }

    /**
     * Returns the layout inflated for a tile type. SINGLE, DOUBLE and the two graph types, 2 by 2
     * and 3 by 3, each have their own layout. Unlike the content lookups, this method is public.
     */
    public static
    int getLayoutRes(CustomScreen.TileType tileType) {
        switch (tileType) {
            case SINGLE:
                return R.layout.custom_screen_tile_single;
            case DOUBLE:
                return R.layout.custom_screen_tile_double;
            case GRAPH_2_BY_2:
                return R.layout.custom_screen_tile_graph_2x2;
            case GRAPH_3_BY_3:
                return R.layout.custom_screen_tile_graph_3x3;
            // Any tile type other than the four listed throws, as the content lookups do.
            default:
                throw new IllegalArgumentException("Unsupported tile type: " + tileType);
        }
    }

    /**
     * Returns the view id of the slot for a screen position, one id per position; for example,
     * CENTER_LEFT gives custom_screen_tile_center_left.
     */
    public static
    int getViewId(CustomScreen.Position pos) {
        switch (pos) {
            case BOTTOM_CENTER:
                return R.id.custom_screen_tile_bottom_center;
            case BOTTOM_LEFT:
                return R.id.custom_screen_tile_bottom_left;
            case BOTTOM_RIGHT:
                return R.id.custom_screen_tile_bottom_right;
            case CENTER:
                return R.id.custom_screen_tile_center;
            case CENTER_LEFT:
                return R.id.custom_screen_tile_center_left;
            case CENTER_RIGHT:
                return R.id.custom_screen_tile_center_right;
            case TOP_CENTER:
                return R.id.custom_screen_tile_top_center;
            case TOP_RIGHT:
                return R.id.custom_screen_tile_top_right;
            // TOP_LEFT_OR_GRAPH resolves to the top-left slot id, so whatever that position holds
            // is placed in that one view.
            case TOP_LEFT_OR_GRAPH:
                return R.id.custom_screen_tile_top_left;
            default:
                throw new IllegalArgumentException("Unsupported pos: " + pos);
        }
    }
}
