/*
 * Holds one immutable via point of a route and converts it between a SQLite row, the REST
 * LocationDTO and ContentValues. routeId links the point to its route. The DTO path takes it as an
 * argument because LocationDTO has no such field, while the cursor path reads it from the route_id
 * column.
 */
package com.bosch.ebike.app.common.locations;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.LocationDTO;

import java.io.Serializable;

public class RoutePoint implements Serializable {
    private final long id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final long routeId;

    public static RoutePoint fromCursor(Cursor cursor) {
        return new RoutePoint(cursor);
    }

    public static RoutePoint fromDto(LocationDTO dto, long routeId) {
        return new RoutePoint(dto, routeId);
    }

    /**
     * routeId comes from the owning route, as Route2 passes its own id here.
     */
    private RoutePoint(LocationDTO dto, long routeId) {
        this.id = dto.getId();
        this.name = dto.getName();
        this.latitude = dto.getLatitude();
        this.longitude = dto.getLongitude();
        this.routeId = routeId;
    }

    /**
     * Reads the cursor's current row using the same column names that toContentValues writes, so a
     * saved point reads back unchanged.
     */
    private RoutePoint(Cursor cursor) {
        this.id = SqliteTableUtil.getLong(cursor, "id");
        this.name = SqliteTableUtil.getString(cursor, "name");
        this.latitude = SqliteTableUtil.getDouble(cursor, "latitude");
        this.longitude = SqliteTableUtil.getDouble(cursor, "longitude");
        this.routeId = SqliteTableUtil.getLong(cursor, "route_id");
    }

    /**
     * Includes route_id, so a stored row can be matched to its route.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        contentValues.put("name", this.name);
        contentValues.put("latitude", this.latitude);
        contentValues.put("longitude", this.longitude);
        contentValues.put("route_id", this.routeId);
        return contentValues;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Also prints routeId, which no getter exposes.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Route{");
        sb.append("id=").append(this.id);
        sb.append(", name=").append(this.name);
        sb.append(", routeid=").append(this.routeId);
        sb.append(", latitude=").append(this.latitude);
        sb.append(", longitude=").append(this.longitude);
        sb.append('}');
        return sb.toString();
    }

}
