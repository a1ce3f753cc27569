/*
 * Builds the JSON profile for one device, identified by serial and part number, from the app's own
 * assistance-level and custom-screen objects. setCustomAssistanceLevels turns point lists into
 * PointDTO lists. buildFavoriteScreens turns two layout-keyed maps into DisplayLayout entries,
 * using getLayoutName, getScreenTileNames and getTileContentName to produce the string names Gson
 * writes. Each builder replaces its list on every call, and fields not yet built stay null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.system.AssistanceLevelPoint;
import com.bosch.ebike.app.common.system.AssistanceLevelPointList;
import com.bosch.ebike.app.common.system.CustomScreen;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreenProfile {

    /**
     * Stays null until setCustomAssistanceLevels runs, and Gson by default leaves null fields out
     * of the JSON; favoriteScreens and settingsModifiedAt behave the same way.
     */
    @Expose
    @SerializedName("custom_assistance_levels")
    private List<List<PointDTO>> customAssistanceLevels;

    @Expose
    @SerializedName("favorite_screens")
    private List<DisplayLayout> favoriteScreens;

    @Expose
    @SerializedName("settings_modified_at")
    private TimestampsDTO settingsModifiedAt;

    /**
     * Final and set only by the constructor, so a profile stays tied to one serial and part
     * number.
     */
    @Expose
    @SerializedName("serial_number")
    private final String serialNumber;

    @Expose
    @SerializedName("part_number")
    private final String partNumber;

    public ScreenProfile(String serialNumber, String partNumber) {
        this.serialNumber = serialNumber;
        this.partNumber = partNumber;
    }

    /**
     * Returns null before buildFavoriteScreens has run.
     */
    public List<DisplayLayout> getFavoriteScreens() {
        return favoriteScreens;
    }

    /**
     * Replaces customAssistanceLevels with one PointDTO list per input list, keeping both the list
     * order and the point order and copying x and y. Example: lists of 3 and 4 points give [[3
     * points], [4 points]]. An empty input gives an empty list, and a null input throws
     * NullPointerException.
     */
    public void setCustomAssistanceLevels(List<AssistanceLevelPointList> allCustomAssistanceLevelPointLists) {
        customAssistanceLevels = new ArrayList<>();
        for (AssistanceLevelPointList assistanceLevelPointList : allCustomAssistanceLevelPointLists) {
            List<PointDTO> pointDTOList = new ArrayList<>();
            for (AssistanceLevelPoint point : assistanceLevelPointList.getPoints()) {
                PointDTO pointDTO = new PointDTO();
                pointDTO.setX(point.getX());
                pointDTO.setY(point.getY());
                pointDTOList.add(pointDTO);
            }
            customAssistanceLevels.add(pointDTOList);
        }
    }

    /**
     * Replaces favoriteScreens with all fitness screens first, typed "fitness", then all bike
     * screens, typed "bike", each in its map's values() order. A screen is active when its own
     * getLayout(), not its map key, equals the matching last-active layout. A null last-active
     * layout therefore leaves that group with none active, unless a screen's layout is also null.
     * Example: fitness screens for VALUES and GRAPH with lastActiveFitnessLayout GRAPH give two
     * fitness entries, and only the GRAPH one is active.
     */
    public void buildFavoriteScreens(Map<CustomScreen.Layout, CustomScreen> favoriteFitnessScreens, Map<CustomScreen.Layout, CustomScreen> favoriteBikeScreens, CustomScreen.Layout lastActiveFitnessLayout, CustomScreen.Layout lastActiveBikeLayout) {
        favoriteScreens = new ArrayList<>();
        for (CustomScreen customScreen : favoriteFitnessScreens.values()) {
            DisplayLayout displayLayout = new DisplayLayout();
            displayLayout.setType("fitness");
            displayLayout.setLayout(getLayoutName(customScreen.getLayout()));
            displayLayout.setFields(getScreenTileNames(customScreen));
            // Enum constants are singletons, so == compares layouts correctly and tolerates null
            // on either side.
            if (lastActiveFitnessLayout == customScreen.getLayout()) {
                displayLayout.setActive(true);
            } else {
                displayLayout.setActive(false);
            }
            favoriteScreens.add(displayLayout);
        }
        // Bike entries are appended after every fitness entry, so their positions in the list
        // follow the fitness count.
        for (CustomScreen favoriteBikeScreen : favoriteBikeScreens.values()) {
            DisplayLayout displayLayout = new DisplayLayout();
            displayLayout.setType("bike");
            displayLayout.setFields(getScreenTileNames(favoriteBikeScreen));
            displayLayout.setLayout(getLayoutName(favoriteBikeScreen.getLayout()));

            if (lastActiveBikeLayout == favoriteBikeScreen.getLayout()) {
                displayLayout.setActive(true);
            } else {
                displayLayout.setActive(false);
            }
            favoriteScreens.add(displayLayout);
        }
    }

    /**
     * Stores the given reference; passing null drops settings_modified_at from the default Gson
     * output.
     */
    public void setSettingsModifiedAt(TimestampsDTO settingsModifiedAt) {
        this.settingsModifiedAt = settingsModifiedAt;
    }

    /**
     * Lists tile names in a fixed position order, and the count depends on the layout. GRAPH gives
     * 1 (TOP_LEFT_OR_GRAPH), and MIXED gives 6, skipping TOP_CENTER, CENTER_LEFT and CENTER. Any
     * other layout, null included, gives all 9, from top-left to bottom-right.
     */
    private List<String> getScreenTileNames(CustomScreen customScreen) {
        List<String> screenNames = new ArrayList<>();

        if (CustomScreen.Layout.GRAPH == customScreen.getLayout()) {
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_LEFT_OR_GRAPH)));
        } else if (CustomScreen.Layout.MIXED == customScreen.getLayout()) {
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_LEFT_OR_GRAPH)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_RIGHT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.CENTER_RIGHT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_LEFT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_CENTER)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_RIGHT)));
        } else {
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_LEFT_OR_GRAPH)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_CENTER)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.TOP_RIGHT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.CENTER_LEFT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.CENTER)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.CENTER_RIGHT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_LEFT)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_CENTER)));
            screenNames.add(getTileContentName(customScreen.getTileContent(CustomScreen.Position.BOTTOM_RIGHT)));
        }

        return screenNames;
    }

    /**
     * Maps a tile content to its camelCase JSON name. Any constant without a case yields an empty
     * string, and a null argument throws NullPointerException from the switch.
     */
    private String getTileContentName(CustomScreen.TileContent tileContent) {
        String name;
        switch (tileContent) {
            case ALTIMETER:
                name = "altimeter";
                break;
            case ALTIMETER_ASC_AND_DESC:
                name = "altimeterAscDesc";
                break;
            case ALTIMETER_SLOPE:
                name = "altimeterSlope";
                break;
            case ASSISTANCE_LEVEL:
                name = "assistanceLevel";
                break;
            case CADENCE:
                name = "cadence";
                break;
            case CADENCE_AVERAGE:
                name = "cadenceAvg";
                break;
            case ESHIFT:
                name = "eShift";
                break;
            case CALORIES:
                name = "calories";
                break;
            case CLOCK:
                name = "clock";
                break;
            case CONSUMPTION:
                name = "consumption";
                break;
            case CONSUMPTION_AVERAGE:
                name = "consumptionAvg";
                break;
            case DISTANCE:
                name = "distance";
                break;
            case DRIVE_UNIT_TOTAL_DISTANCE:
                name = "totalDistance";
                break;
            case USER_TOTAL_DISTANCE:
                name = "userTotalDistance";
                break;
            case HEARTRATE:
                name = "heartrate";
                break;
            case HEARTRATE_AVERAGE_AND_MAX:
                name = "heartrateAvgMax";
                break;
            case POWER:
                name = "power";
                break;
            case POWER_AVERAGE_AND_MAX:
                name = "powerAvgMax";
                break;
            case RANGE_DISTANCE_AND_BATTERY:
                name = "rangeDistBatt";
                break;
            case REMAINING_DISTANCE_AND_TIME:
                name = "remainingDistTime";
                break;
            case SPEED:
                name = "speed";
                break;
            case SPEED_AVERAGE_AND_MAX:
                name = "speedAvgMax";
                break;
            case STOPWATCH:
                name = "stopwatch";
                break;
            case TORQUE:
                name = "torque";
                break;
            case TORQUE_AVERAGE_AND_MAX:
                name = "torqueAvgMax";
                break;
            case TRAINING_EFFECT:
                name = "trainingEffect";
                break;
            case BATTERY:
                name = "battery";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

    /**
     * VALUES maps to "values" and MIXED to "mixed". Every other value, null included, maps to
     * "graph", since the checks use == and never dereference layout.
     */
    private String getLayoutName(CustomScreen.Layout layout) {
        String screenName;

        if (layout == CustomScreen.Layout.VALUES) {
            screenName = "values";
        } else if (layout == CustomScreen.Layout.MIXED) {
            screenName = "mixed";
        } else {
            screenName = "graph";
        }

        return screenName;
    }
}
