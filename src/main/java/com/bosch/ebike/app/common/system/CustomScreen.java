package com.bosch.ebike.app.common.system;

import com.bosch.ebike.app.common.rest.dto.DisplayLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One custom display screen of a bike: a layout and the tile content shown at each of the
 * layout's positions. Immutable; {@link #withTile} returns a changed copy. Stored as Gson JSON
 * (by enum names) in the bike table.
 */
public final class CustomScreen implements java.io.Serializable {

    /**
     * The tile slots of the display's 3x3 grid. A graph takes the top-left slot and spreads over
     * the slots it covers.
     */
    public enum Position {
        /**
         * Declared row by row, top left to bottom right. VALUES uses Position.values(), so this
         * order is its field order. Gson stores the constant names, so renaming one breaks stored
         * screens.
         */
        TOP_LEFT_OR_GRAPH, TOP_CENTER, TOP_RIGHT,
        CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    public enum TileType {
        /**
         * The two graph types only ever occur at TOP_LEFT_OR_GRAPH; see Layout.getTileType.
         */
        SINGLE, DOUBLE, GRAPH_2_BY_2, GRAPH_3_BY_3
    }

    public enum DriveUnitType {
        NORMAL, SPEED_PEDELEC
    }

    /**
     * The screen layouts. The positions are listed in the order the server's "fields" list uses.
     */
    public enum Layout {
        /** Nine single tiles. */
        VALUES("values", null, Position.values()),
        /** A 2x2 graph at the top left, five single tiles around it. */
        MIXED("mixed", TileType.GRAPH_2_BY_2, Position.TOP_LEFT_OR_GRAPH, Position.TOP_RIGHT, Position.CENTER_RIGHT,
                Position.BOTTOM_LEFT, Position.BOTTOM_CENTER, Position.BOTTOM_RIGHT),
        /** One graph over the whole screen. */
        GRAPH("graph", TileType.GRAPH_3_BY_3, Position.TOP_LEFT_OR_GRAPH);

        private final String fieldName;
        private final TileType graphType;
        /**
         * In the server's field order; fromDto maps field i to entry i of this list.
         */
        private final List<Position> positions;

        Layout(String fieldName, TileType graphType, Position... positions) {
            this.fieldName = fieldName;
            this.graphType = graphType;
            // Wrapped unmodifiable, so getPositions can return it without a copy.
            this.positions = Collections.unmodifiableList(Arrays.asList(positions));
        }

        public List<Position> getPositions() {
            return positions;
        }

        /**
         * @return the tile type at the given position, or null if the layout has no tile there
         */
        public TileType getTileType(Position position) {
            // A position the layout does not list gives null, e.g. TOP_CENTER in MIXED, which the
            // graph covers.
            if (!positions.contains(position)) {
                return null;
            }
            // Only the top-left slot of a graph layout is a graph; every other listed position is
            // a single tile.
            if (graphType != null && position == Position.TOP_LEFT_OR_GRAPH) {
                return graphType;
            }
            return TileType.SINGLE;
        }

        /**
         * Exact, case-sensitive match. An unknown or null name gives null, since equals(null) is
         * false.
         */
        static Layout fromFieldName(String fieldName) {
            for (Layout layout : values()) {
                if (layout.fieldName.equals(fieldName)) {
                    return layout;
                }
            }
            return null;
        }
    }

    /**
     * What a tile shows, with its name in the server's "fields" list.
     */
    public enum TileContent {
        EMPTY(""),
        /**
         * These strings are the server's field names, while Gson stores the constant names. Each
         * side can change only in step with its own counterpart.
         */
        ALTIMETER("altimeter"),
        ALTIMETER_ASC_AND_DESC("altimeterAscDesc"),
        ALTIMETER_SLOPE("altimeterSlope"),
        ASSISTANCE_LEVEL("assistanceLevel"),
        CADENCE("cadence"),
        CADENCE_AVERAGE("cadenceAvg"),
        ESHIFT("eShift"),
        CALORIES("calories"),
        CLOCK("clock"),
        CONSUMPTION("consumption"),
        CONSUMPTION_AVERAGE("consumptionAvg"),
        DISTANCE("distance"),
        DRIVE_UNIT_TOTAL_DISTANCE("totalDistance"),
        USER_TOTAL_DISTANCE("userTotalDistance"),
        HEARTRATE("heartrate"),
        HEARTRATE_AVERAGE_AND_MAX("heartrateAvgMax"),
        POWER("power"),
        POWER_AVERAGE_AND_MAX("powerAvgMax"),
        RANGE_DISTANCE_AND_BATTERY("rangeDistBatt"),
        REMAINING_DISTANCE_AND_TIME("remainingDistTime"),
        SPEED("speed"),
        SPEED_AVERAGE_AND_MAX("speedAvgMax"),
        STOPWATCH("stopwatch"),
        TORQUE("torque"),
        TORQUE_AVERAGE_AND_MAX("torqueAvgMax"),
        TRAINING_EFFECT("trainingEffect"),
        BATTERY("battery");

        private final String fieldName;

        TileContent(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * @return the content with the given field name; EMPTY for an unknown or missing name
         */
        static TileContent fromFieldName(String fieldName) {
            // Compares on the constant's own name, so a null argument does not throw and ends at
            // EMPTY.
            for (TileContent content : values()) {
                if (content.fieldName.equals(fieldName)) {
                    return content;
                }
            }
            return EMPTY;
        }
    }

    /**
     * Contents that change continuously over a ride and so can be drawn as a graph.
     */
    private static final Set<TileContent> GRAPH_CONTENTS = Collections.unmodifiableSet(EnumSet.of(
            TileContent.SPEED, TileContent.CADENCE, TileContent.HEARTRATE, TileContent.POWER,
            TileContent.TORQUE, TileContent.ALTIMETER, TileContent.ALTIMETER_SLOPE, TileContent.CONSUMPTION));

    private final Layout layout;
    private final DriveUnitType driveUnitType;
    /**
     * Positions missing from this map read as EMPTY through getTileContent.
     */
    private final Map<Position, TileContent> tiles;

    private CustomScreen(Layout layout, DriveUnitType driveUnitType, Map<Position, TileContent> tiles) {
        this.layout = layout;
        this.driveUnitType = driveUnitType;
        // Copies the caller's map, so later changes to it do not reach this screen. The EnumMap
        // copy constructor throws for an empty map that is not an EnumMap; every caller here
        // passes an EnumMap.
        this.tiles = Collections.unmodifiableMap(new EnumMap<>(tiles));
    }

    /**
     * The screen a bike starts with for the given layout.
     */
    public static CustomScreen createDefault(Layout layout, DriveUnitType driveUnitType) {
        Map<Position, TileContent> tiles = new EnumMap<>(Position.class);
        // A null layout throws NullPointerException at this switch. Only the layout's own
        // positions are filled; MIXED leaves out TOP_CENTER, CENTER_LEFT and CENTER, which its
        // graph covers.
        switch (layout) {
            case GRAPH:
                tiles.put(Position.TOP_LEFT_OR_GRAPH, TileContent.SPEED);
                break;
            case MIXED:
                tiles.put(Position.TOP_LEFT_OR_GRAPH, TileContent.SPEED);
                tiles.put(Position.TOP_RIGHT, TileContent.ASSISTANCE_LEVEL);
                tiles.put(Position.CENTER_RIGHT, TileContent.BATTERY);
                tiles.put(Position.BOTTOM_LEFT, TileContent.DISTANCE);
                tiles.put(Position.BOTTOM_CENTER, TileContent.STOPWATCH);
                tiles.put(Position.BOTTOM_RIGHT, TileContent.CLOCK);
                break;
            case VALUES:
            // Any layout without its own case gets the nine-tile screen.
            default:
                tiles.put(Position.TOP_LEFT_OR_GRAPH, TileContent.SPEED);
                tiles.put(Position.TOP_CENTER, TileContent.ASSISTANCE_LEVEL);
                tiles.put(Position.TOP_RIGHT, TileContent.BATTERY);
                tiles.put(Position.CENTER_LEFT, TileContent.DISTANCE);
                tiles.put(Position.CENTER, TileContent.STOPWATCH);
                tiles.put(Position.CENTER_RIGHT, TileContent.CLOCK);
                tiles.put(Position.BOTTOM_LEFT, TileContent.CADENCE);
                tiles.put(Position.BOTTOM_CENTER, TileContent.POWER);
                tiles.put(Position.BOTTOM_RIGHT, TileContent.RANGE_DISTANCE_AND_BATTERY);
                break;
        }
        return new CustomScreen(layout, driveUnitType, tiles);
    }

    /**
     * Builds a screen from the server's description.
     *
     * @return the screen, or null if the layout is unknown or the number of fields does not match
     * the layout's positions
     */
    public static CustomScreen fromDto(DisplayLayout dto, DriveUnitType driveUnitType) {
        // A missing layout name gives a null layout, and so a null result below.
        Layout layout = Layout.fromFieldName(dto.getLayout());
        List<String> fields = dto.getFields();
        // For example, "mixed" needs exactly 6 fields and "values" needs 9. A count that is off by
        // one gives null, not a partial screen.
        if (layout == null || fields == null || fields.size() != layout.getPositions().size()) {
            return null;
        }
        Map<Position, TileContent> tiles = new EnumMap<>(Position.class);
        for (int i = 0; i < fields.size(); i++) {
            // An unknown field name becomes EMPTY instead of failing the whole screen.
            tiles.put(layout.getPositions().get(i), TileContent.fromFieldName(fields.get(i)));
        }
        return new CustomScreen(layout, driveUnitType, tiles);
    }

    public Layout getLayout() {
        return layout;
    }

    public DriveUnitType getDriveUnitType() {
        return driveUnitType;
    }

    /**
     * @return the content at the given position; EMPTY where nothing is set
     */
    public TileContent getTileContent(Position position) {
        TileContent content = tiles.get(position);
        return content != null ? content : TileContent.EMPTY;
    }

    public TileContent getTile(Position position) {
        return getTileContent(position);
    }

    /**
     * @return the contents shown on this screen (without EMPTY)
     */
    public Set<TileContent> getSelectedContents() {
        // Duplicate contents collapse into one entry; EMPTY is removed after the loop.
        Set<TileContent> selected = EnumSet.noneOf(TileContent.class);
        for (Position position : layout.getPositions()) {
            selected.add(getTileContent(position));
        }
        selected.remove(TileContent.EMPTY);
        return selected;
    }

    /**
     * The contents that may be put at the given position: single tiles take every content, graph
     * slots only graph contents and EMPTY.
     *
     * @param includeUsed whether contents already shown at other positions are included
     */
    public Collection<TileContent> getAvailableContents(Position position, boolean includeUsed) {
        Set<TileContent> available = EnumSet.noneOf(TileContent.class);
        TileType tileType = layout.getTileType(position);
        // Outside the layout: an empty set, so canSetTile is false there.
        if (tileType == null) {
            return available;
        }
        // SINGLE and DOUBLE count as non-graph and take every content.
        boolean graph = tileType == TileType.GRAPH_2_BY_2 || tileType == TileType.GRAPH_3_BY_3;
        for (TileContent content : TileContent.values()) {
            if (!graph || content == TileContent.EMPTY || GRAPH_CONTENTS.contains(content)) {
                available.add(content);
            }
        }
        // Only other positions are checked, so the content already at this position stays
        // available and can be chosen again.
        if (!includeUsed) {
            for (Position other : layout.getPositions()) {
                if (other != position) {
                    TileContent used = getTileContent(other);
                    if (used != TileContent.EMPTY) {
                        available.remove(used);
                    }
                }
            }
        }
        return available;
    }

    /**
     * A content may be set where the layout has the position, the position takes that content,
     * and the content is not shown elsewhere on the screen already.
     */
    public boolean canSetTile(TileContent content, Position position) {
        // Null is never settable; the check uses includeUsed false, so a content shown elsewhere
        // is refused.
        return content != null && getAvailableContents(position, false).contains(content);
    }

    /**
     * @return a copy of this screen with the given content at the given position
     */
    public CustomScreen withTile(TileContent content, Position position) {
        // No check is done here; the copy may hold a content its slot does not take, or a repeat,
        // which isValid reports.
        Map<Position, TileContent> changed = new EnumMap<>(Position.class);
        changed.putAll(tiles);
        changed.put(position, content);
        return new CustomScreen(layout, driveUnitType, changed);
    }

    /**
     * Valid when every position of the layout has content its slot takes and no content is shown
     * twice.
     */
    public boolean isValid() {
        Set<TileContent> seen = EnumSet.noneOf(TileContent.class);
        for (Position position : layout.getPositions()) {
            TileContent content = getTileContent(position);
            // includeUsed is true here, so this checks only the slot's rule; repeats are caught by
            // seen below.
            if (!getAvailableContents(position, true).contains(content)) {
                return false;
            }
            // EMPTY may appear at any number of positions; any other content seen twice makes the
            // screen invalid.
            if (content != TileContent.EMPTY && !seen.add(content)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomScreen)) {
            return false;
        }
        CustomScreen that = (CustomScreen) o;
        // Tiles are compared as maps, so a position set to EMPTY is not equal to one left unset,
        // though both read as EMPTY.
        return layout == that.layout && driveUnitType == that.driveUnitType && tiles.equals(that.tiles);
    }

    @Override
    public int hashCode() {
        // createDefault and fromDto take driveUnitType unchecked, so it may be null; tiles is
        // always set by the constructor.
        int result = layout != null ? layout.hashCode() : 0;
        result = 31 * result + (driveUnitType != null ? driveUnitType.hashCode() : 0);
        return 31 * result + tiles.hashCode();
    }

    @Override
    public String toString() {
        return "CustomScreen{layout=" + layout + ", driveUnitType=" + driveUnitType + ", tiles=" + tiles + '}';
    }
}
