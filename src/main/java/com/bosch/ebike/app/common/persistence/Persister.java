/*
 * Keeps the e-bike app's local data in SQLite: the user profile, feed cards with key/value
 * attributes, bikes and their extras (battery level, lock service), batteries, trips and rides
 * with their details, news, statistics, destinations, routes with GPX and intermediate points,
 * licenses, and a queue of activity uploads. Each public method gets a readable or writable
 * database from the helper when it is called, and multi-row writes run inside one transaction.
 * Several save paths read the old row first, write the new one, then compare the two and post an
 * added, removed or updated event on the EventBus. The instance registers itself on the bus so
 * that a user-deletion event wipes the stored rows. A cached unit-system string is the shared
 * state: it is filled from the stored user and cleared whenever the user goes away or the tables
 * are wiped.
 */
package com.bosch.ebike.app.common.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.bosch.ebike.app.common.card.CardAttribute;
import com.bosch.ebike.app.common.card.CardItem;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.card.NewsItem;
import com.bosch.ebike.app.common.card.StatisticsCard;
import com.bosch.ebike.app.common.card.action.CardActionHolder;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.model.Trip;
import com.bosch.ebike.app.common.model.event.LocationHolder;
import com.bosch.ebike.app.common.model.event.OriginLocationHolder;
import com.bosch.ebike.app.common.model.event.RouteUpdatedEvent;
import com.bosch.ebike.app.common.model.event.TripRideDetailsAddedEvent;
import com.bosch.ebike.app.common.model.event.TripRideDetailsRemovedEvent;
import com.bosch.ebike.app.common.model.event.TripRideDetailsUpdatedEvent;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.RoutePoint;
import com.bosch.ebike.app.common.rest.dto.Destination;
import com.bosch.ebike.app.common.rest.dto.GpxPoint;
import com.bosch.ebike.app.common.rest.dto.LocationDTO;
import com.bosch.ebike.app.common.rest.dto.ProductPurchase;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.system.Battery;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeExtra;
import com.bosch.ebike.app.common.system.LockServiceStatus;
import com.bosch.ebike.app.common.system.event.BikeAddedEvent;
import com.bosch.ebike.app.common.system.event.BikeRemovedEvent;
import com.bosch.ebike.app.common.system.event.BikeUpdatedEvent;
import com.bosch.ebike.app.common.system.event.BikesAndExtrasLoadedEvent;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.user.events.UserLoadedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdatedEvent;
import com.bosch.ebike.app.common.user.model.License;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Persister extends SqliteTableUtil {

    /**
     * Log tag passed to the AppLog calls in this class; setLockServiceStatus logs under the simple
     * class name instead.
     */
    private static final String TAG = "d";

    /**
     * Supplies the readable and writable databases; methods fetch one on each call instead of
     * holding it.
     */
    private final EbikeDatabaseHelper dbHelper;

    private final EventBus eventBus;

    /**
     * Units of the stored user, or null when unknown; loadUser and storeUser fill it, the delete
     * paths clear it, and a null value makes getUnitSystem read the user table again.
     */
    private String unitSystem;

    /**
     * Registration happens in the constructor, so onUserDeletedEvent is delivered from the moment
     * the object exists and the bus keeps a reference to it.
     */
    public Persister(final EbikeDatabaseHelper dbHelper, EventBus eventBus) {
        this.dbHelper = dbHelper;
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    /**
     * Base-class hook; dropping the cached units here makes the next getUnitSystem call read the
     * table instead of returning units of a user whose row is being deleted.
     */
    @Override
    protected void onBeforeDelete() {
        clearUnitSystemCache();
    }

    /**
     * Does the same work as clearUser: wipes rows through the inherited deleteAllRows and drops
     * the cached units, but in response to a posted UserDeletedEvent.
     */
    @Subscribe
    public void onUserDeletedEvent(UserDeletedEvent event) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteAllRows(db);
        clearUnitSystemCache();
    }

    /**
     * The key and value tests sit in the join condition, so only matching attribute rows come back
     * and each built card carries just the matched attribute, not its full attribute set. Results
     * are ordered by priority, then by created time, newest first.
     */
    public List<CardItem> queryCardsByAttribute(final String attribute, final String value) {
        try (final Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
            "SELECT c.type, c.created_time, c.priority, c.visibility, ca.* FROM card c " + "JOIN card_attributes ca "
                + "ON ca.key = ? AND ca.value = ? " + "AND ca._id = c._id  "
                + "ORDER BY priority DESC, created_time DESC",
            new String[] {attribute, value})) {
            return readCards(cursor);
        }
    }

    /**
     * Visibility is stored as the text "true" or "false" (see setCardVisibility), so the filter
     * compares strings. Because this is an inner join, a visible card that has no attribute rows
     * yields no rows and is left out.
     */
    public List<CardItem> queryVisibleCards() {
        try (final Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
            "SELECT c.type, c.created_time, c.priority, c.visibility, ca.* " + "FROM card c JOIN card_attributes ca "
                + "ON (ca._id = c._id) WHERE c.visibility = \"true\" "
                + "ORDER BY priority DESC, created_time DESC", new String[] {})) {
            return readCards(cursor);
        }
    }

    /**
     * The join returns one row per attribute, so rows are grouped by card id (read through
     * getEndTime) into one builder per card. LinkedHashMap keeps first-seen order, which preserves
     * the SQL ordering. Example: rows (id 7, attr a), (7, b), (3, c) give two cards, 7 with a and
     * b, then 3 with c.
     */
    private List<CardItem> readCards(final Cursor cursor) {
        final LinkedHashMap<Long, FeedCard.Builder> result = new LinkedHashMap<>();
        // A null cursor skips the loop and produces an empty list.
        while (cursor != null && cursor.moveToNext()) {
            // Card columns are parsed on every row, but only the first row for an id seeds the
            // builder; later rows only add their attribute.
            final FeedCard partialCard = FeedCard.fromCursor(cursor);
            final Long cardId = partialCard.getEndTime();
            FeedCard.Builder builder = result.get(cardId);
            if (builder == null) {
                builder = new FeedCard.Builder(partialCard);
                result.put(cardId, builder);
            }
            final CardAttribute attribute = CardAttribute.fromCursor(cursor);
            builder.putAttribute(attribute);
        }
        final List<CardItem> cards = new ArrayList<>(result.size());
        for (final FeedCard.Builder builder : result.values()) {
            cards.add(builder.build());
        }
        return cards;
    }

    /**
     * Matches the card row by the id from getEndTime; when no row has that id, nothing changes and
     * nothing is reported.
     */
    public void setCardVisibility(FeedCard card, boolean visible) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String[] whereArgs = {Long.toString(card.getEndTime())};
        final ContentValues newValues = new ContentValues();
        newValues.put("visibility", visible ? "true" : "false");
        db.update("card", newValues, "_id =? ", whereArgs);
    }

    public void deleteCard(FeedCard card) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("card", "_id =? ", new String[] {Long.toString(card.getEndTime())});
    }

    /**
     * An id of -1 marks a card never stored: a new card row is inserted and its generated row id
     * keys the attributes. For a stored card, the card row is left as is and only its attributes
     * are replaced. Both paths run in one transaction, so a failure leaves neither a new card nor
     * half its attributes. Callers must use the returned card, built with the resolved id, to
     * learn a newly assigned id.
     */
    public FeedCard saveCard(FeedCard card) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final long resolvedCardId;
        db.beginTransaction();
        try {
            long currentCardId = card.getEndTime();
            if (currentCardId == -1) {
                final ContentValues cardValues = card.toContentValues();
                // A null _id lets SQLite assign a fresh row id, whatever toContentValues put in
                // that column.
                cardValues.put("_id", (Long) null);
                currentCardId = db.insert("card", null, cardValues);
                if (currentCardId == -1) {
                    throw new SQLException("Failed to insert card");
                }
            } else {
                // Old attributes are deleted before the current ones are written, so an attribute
                // removed from the card does not linger in the table.
                db.delete("card_attributes", "_id =? ", new String[] {String.valueOf(currentCardId)});
            }
            // The card is iterated as key/value entries, and each entry becomes one
            // card_attributes row keyed by the card id.
            for (Map.Entry<String, String> entry : card) {
                final CardAttribute attr = CardAttribute.create(entry.getKey(), entry.getValue());
                final ContentValues attrValues = attr.toContentValues();
                attrValues.put("_id", currentCardId);
                db.insert("card_attributes", null, attrValues);
            }
            // The transaction is marked successful only after every insert; an exception skips
            // this line, and endTransaction then rolls everything back.
            db.setTransactionSuccessful();
            resolvedCardId = currentCardId;
        } finally {
            db.endTransaction();
        }
        return new FeedCard.Builder(card).setId(resolvedCardId).build();
    }

    /**
     * With CONFLICT_REPLACE a row whose key clashes is replaced by the new user. On failure the
     * cache is cleared before throwing, so it never keeps units from a user that was not saved; on
     * success it takes the new user's units.
     */
    private void storeUser(User user) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.insertWithOnConflict("user", null, user.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            clearUnitSystemCache();
            throw new SQLException("Failed to store user");
        }
        cacheUnitSystem(user);
    }

    /**
     * The previous user is read before the write so the change can be classified, and events are
     * posted only after the write, so listeners that read the table already see the new user.
     */
    public void replaceUser(User newUser) {
        User oldUser = loadUser();
        storeUser(newUser);
        notifyUserChange(oldUser, newUser);
    }

    /**
     * Only the null-to-user, user-to-null and user-to-different-user cases post an event. A user
     * equal to the old one posts nothing, and null to null is only logged. checkNotInTransaction
     * runs before any event is posted.
     */
    private void notifyUserChange(User oldUser, User newUser) {
        checkNotInTransaction(dbHelper);
        if (oldUser == null && newUser == null) {
            AppLog.error(TAG, "Cannot handle user change from null to null.");
        } else if (oldUser == null) {
            eventBus.post(new UserLoadedEvent(newUser));
        } else if (newUser == null) {
            eventBus.post(new UserDeletedEvent(true));
        } else if (!oldUser.equals(newUser)) {
            eventBus.post(new UserUpdatedEvent(oldUser, newUser));
        }
    }

    /**
     * Get current user profile.
     *
     * @return a {@link User} representing the stored user,
     * {@code null} if no user is stored locally.
     */
    public User loadUser() {
        // Only the first row of the user table is read. As a side effect the cached units are
        // refreshed, or cleared when the table is empty.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor c = db.query("user", null, null, null, null, null, null)) {
            final User result;
            if (c.moveToFirst()) {
                result = User.fromCursor(c);
                cacheUnitSystem(result);
            } else {
                result = null;
                clearUnitSystemCache();
            }
            return result;
        }
    }

    /**
     * Loads the units lazily. When no user is stored, "metric" is cached and returned, and it
     * stays cached until storeUser, loadUser or a delete path changes it. Example: empty table, so
     * loadUser clears the cache, then "metric" is stored and returned.
     */
    public String getUnitSystem() {
        if (unitSystem == null) {
            final User user = loadUser();
            unitSystem = user != null ? user.getUnits() : "metric";
        }
        return unitSystem;
    }

    private void clearUnitSystemCache() {
        unitSystem = null;
    }

    private void cacheUnitSystem(User user) {
        unitSystem = user.getUnits();
    }

    /**
     * Performs the same wipe as onUserDeletedEvent but is called directly, and it posts no event.
     */
    public void clearUser() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteAllRows(db);
        clearUnitSystemCache();
    }

    /**
     * Bikes are saved one by one without an enclosing transaction. If one insert throws, the bikes
     * before it stay saved and their events have already been posted.
     */
    public void saveBikes(List<Bike> bikes) {
        for (final Bike bike : bikes) {
            saveBike(bike);
        }
    }

    /**
     * The lookup by serial number comes before the write so that notifyBikeChange can tell an
     * added bike from an updated one.
     */
    private void saveBike(Bike bike) {
        final Bike existing = getBikeBySerial(bike.getSerialNumber());
        insertBike(bike);
        notifyBikeChange(existing, bike);
    }

    /**
     * Returns the first row with that serial number, or null when none matches.
     */
    public Bike getBikeBySerial(String serialNumber) {
        final String[] args = {serialNumber};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query("bike", null, "serial_number = ?", args, null, null,
            null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Bike.fromCursor(cursor);
            }
            return null;
        }
    }

    /**
     * Removes the bike row only; it posts no event and leaves any bike_extra row alone.
     */
    public void deleteBike(String serialNumber) {
        final String[] args = {serialNumber};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("bike", "serial_number = ?", args);
    }

    /**
     * CONFLICT_REPLACE turns the insert into an upsert on the table's unique key, and a -1 result
     * is turned into an exception.
     */
    private void insertBike(Bike bike) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.insertWithOnConflict("bike", null, bike.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new SQLException("Failed to insert or update bike");
        }
    }

    /**
     * Uses the same classification as notifyUserChange: BikeAddedEvent for a new serial,
     * BikeUpdatedEvent when the stored bike differs, and nothing when the two are equal.
     */
    private void notifyBikeChange(final Bike oldBike, final Bike newBike) {
        checkNotInTransaction(dbHelper);
        if (oldBike == null && newBike == null) {
            AppLog.error(TAG, "Cannot handle Bike from null to null.");
        } else if (oldBike == null) {
            eventBus.post(new BikeAddedEvent(newBike));
        } else if (newBike == null) {
            eventBus.post(new BikeRemovedEvent(oldBike));
        } else if (!oldBike.equals(newBike)) {
            eventBus.post(new BikeUpdatedEvent(oldBike, newBike));
        }
    }

    /**
     * Ordered by device name, case-insensitive and ascending, through the base-class appendColumns
     * helper.
     */
    public List<Bike> getAllBikes() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Bike> bikes = new ArrayList<>();
        try (final Cursor cursor = db.query("bike", null, null, null, null, null,
            appendColumns("COLLATE NOCASE ASC", "device_name"))) {
            while (cursor.moveToNext()) {
                final Bike bike = Bike.fromCursor(cursor);
                bikes.add(bike);
            }
            return bikes;
        }
    }

    /**
     * Bikes without an extra row appear only in the first list, so the two lists can differ in
     * length. They must be matched by serial number, not by index.
     */
    public Pair<List<Bike>, List<BikeExtra>> getBikesWithExtras() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Bike> bikes = new ArrayList<>();
        final List<BikeExtra> bikeExtras = new ArrayList<>();
        try (final Cursor cursor = db.query("bike", null, null, null, null, null,
            appendColumns("COLLATE NOCASE ASC", "device_name"))) {
            while (cursor.moveToNext()) {
                final Bike bike = Bike.fromCursor(cursor);
                bikes.add(bike);

                // getBikeExtra scans the whole bike_extra table, so this costs one full scan per
                // bike.
                final BikeExtra bikeExtra = getBikeExtra(bike.getSerialNumber());
                if (bikeExtra != null) {
                    bikeExtras.add(bikeExtra);
                }
            }
            return new Pair<>(bikes, bikeExtras);
        }
    }

    /**
     * The caller passes the encoded serial, which is matched against each bike, but the extra row
     * is keyed by the plain serial. Only the first matching bike is written. Under
     * CONFLICT_REPLACE a conflicting row is deleted and reinserted with only the columns put here,
     * and the others take their defaults.
     */
    public void setBatteryLevel(final String encodedSerialNumber, final int level) {
        for (Bike bike : getAllBikes()) {
            if (bike.getEncodedSerialNumber().equals(encodedSerialNumber)) {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                final ContentValues bikeExtra = new ContentValues();
                bikeExtra.put("drive_unit_serial", bike.getSerialNumber());
                // A level of zero or below stores neither level nor timestamp, so the row then
                // holds only the serial number.
                if (level > 0) {
                    bikeExtra.put("battery_level", level);
                    bikeExtra.put("battery_level_timestamp", System.currentTimeMillis());
                }
                if (db.insertWithOnConflict("bike_extra", null, bikeExtra,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    throw new SQLException("Failed to store battery level");
                }
                break;
            }
        }
        // The reload event is posted even when no bike matched the encoded serial, so listeners
        // always get a fresh bike and extra snapshot.
        final Pair<List<Bike>, List<BikeExtra>> bikesWithExtras = getBikesWithExtras();
        eventBus.post(new BikesAndExtrasLoadedEvent(bikesWithExtras.first, bikesWithExtras.second));
    }

    /**
     * Unlike setLockServiceStatus, this takes the plain drive-unit serial directly.
     * updateWithOnConflict returns the number of rows changed, so with no matching row it returns
     * 0: nothing is created and no exception is thrown. Only -1 throws.
     */
    public void setLockServiceBui(final String bikeExtraSerialNumber, final String disablerServiceBui) {
        final String[] args = {bikeExtraSerialNumber};
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("disabler_service_bui", disablerServiceBui);
            if (db.updateWithOnConflict("bike_extra", values,
                "drive_unit_serial = ?", args, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLException("Failed to update lock service bui name ");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        final Pair<List<Bike>, List<BikeExtra>> bikesWithExtras = getBikesWithExtras();
        eventBus.post(new BikesAndExtrasLoadedEvent(bikesWithExtras.first, bikesWithExtras.second));
    }

    /**
     * The encoded serial is resolved to the plain serial through the stored bikes. An unknown bike
     * is logged and the method returns without writing or posting an event.
     */
    public void setLockServiceStatus(final String bikeExtraSerialNumber, final LockServiceStatus status) {
        String driveUnitSerialNumber = null;
        for (Bike bike : getAllBikes()) {
            if (bike.getEncodedSerialNumber().equals(bikeExtraSerialNumber)) {
                driveUnitSerialNumber = bike.getSerialNumber();
                break;
            }
        }

        if (driveUnitSerialNumber == null) {
            AppLog.warn(Persister.class.getSimpleName(), "setBikeExtraLockServiceStatus: bike not found");
            return;
        }
        final String[] args = {driveUnitSerialNumber};
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            final ContentValues values = new ContentValues();
            // With a status present, the serial is also put into the values so that the fallback
            // insert carries its key column.
            if (status != null) {
                values.put("disabler_service_status", status.getCode());
                values.put("drive_unit_serial", driveUnitSerialNumber);
            }
            long result = db
                .updateWithOnConflict("bike_extra", values, "drive_unit_serial = ?", args,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // Zero changed rows means no extra row exists yet, so one is inserted. Under
            // CONFLICT_IGNORE that insert returns -1 if a conflicting row exists, and the check
            // below then throws.
            if (result == 0L) {
                result = db.insertWithOnConflict("bike_extra", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            if (result == -1L) {
                throw new SQLException("Failed to update lock service status ");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        final Pair<List<Bike>, List<BikeExtra>> bikesWithExtras = getBikesWithExtras();
        eventBus.post(new BikesAndExtrasLoadedEvent(bikesWithExtras.first, bikesWithExtras.second));
    }

    /**
     * A null serial returns null without touching the database. Otherwise every bike_extra row is
     * read and the serial is compared in Java, and the first match is turned into a BikeExtra,
     * with the status mapped through LockServiceStatus.fromCode.
     */
    public BikeExtra getBikeExtra(final String bikeExtraSerialNumber) {
        if (bikeExtraSerialNumber == null) {
            return null;
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query("bike_extra", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final String serialNumber = getString(cursor, "drive_unit_serial");
                if (serialNumber != null && bikeExtraSerialNumber.equals(serialNumber)) {
                    return new BikeExtra(serialNumber, getInt(cursor, "battery_level"), getLong(cursor, "battery_level_timestamp"),
                        LockServiceStatus.fromCode(getInt(cursor, "disabler_service_status")), getString(cursor, "disabler_service_bui"));
                }
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any row's status equals ACTIVATED_WITHOUT_SOUND,
     * ACTIVATED_WITH_SOUND or DEACTIVATED, so a deactivated lock also counts. Any other code, or
     * an empty table, gives false.
     */
    public boolean hasActiveLock() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query("bike_extra", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final int serviceStatus = getInt(cursor, "disabler_service_status");
                if (serviceStatus == LockServiceStatus.ACTIVATED_WITHOUT_SOUND.getCode()
                    || serviceStatus == LockServiceStatus.ACTIVATED_WITH_SOUND.getCode()
                    || serviceStatus == LockServiceStatus.DEACTIVATED.getCode()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each battery is upserted on its own, with no transaction and no change events.
     */
    public void saveBatteries(List<Battery> batteries) {
        for (final Battery battery : batteries) {
            saveBattery(battery);
        }
    }

    private void saveBattery(Battery battery) {
        insertBattery(battery);
    }

    /**
     * Removes the row for that serial number and posts no event.
     */
    public void deleteBattery(String serialNumber) {
        final String[] args = {serialNumber};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("battery", "serial_number = ?", args);
    }

    private void insertBattery(Battery battery) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.insertWithOnConflict("battery", null, battery.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE)
            == -1) {
            throw new SQLException("Failed to insert or update battery");
        }
    }

    /**
     * Ordered by serial number ascending.
     */
    public List<Battery> getAllBatteries() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final List<Battery> batteries = new ArrayList<>();

        try (final Cursor cursor = db
            .query("battery", null, null, null, null, null, appendColumns("ASC", "serial_number"))) {
            while (cursor.moveToNext()) {
                final Battery bike = Battery.fromCursor(cursor);
                batteries.add(bike);
            }
        }
        return batteries;
    }

    /**
     * All trips are written in one transaction. Each header is upserted, then one relation row is
     * written per entry of getSampleTimes, linking the trip id to a ride id. Example: trip 5 with
     * [10, 11] gives relation rows (5, 10) and (5, 11). Relations already stored for the trip that
     * are not in the list are kept.
     */
    public void saveTrips(List<Trip> trips) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Trip trip : trips) {
                if (db.insertWithOnConflict("trip_header", null, trip.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    throw new SQLException("Failed to insert trip header");
                }
                final Long tripId = trip.getId();
                for (Long rideId : trip.getSampleTimes()) {
                    final ContentValues relation = new ContentValues();
                    relation.put("trip_id", tripId);
                    relation.put("ride_id", rideId);
                    if (db
                        .insertWithOnConflict("trip_ride_relation", null, relation, SQLiteDatabase.CONFLICT_REPLACE)
                        == -1) {
                        throw new SQLException("Failed to insert trip/ride relation");
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each id, relation rows are removed before the header, all in one transaction. The rides
     * themselves are left in ride_header.
     */
    public void deleteTrips(List<Long> trips) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Long tripId : trips) {
                final String[] args = {Long.toString(tripId)};
                db.delete("trip_ride_relation", "trip_id = ? ", args);
                db.delete("trip_header", "id = ? ", args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Trip> getAllTrips() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Trip> trips = new ArrayList<>();
        try (final Cursor cursor = db
            .query("trip_header", null, null, null, null, null, appendColumns("DESC", "start_time"))) {
            while (cursor.moveToNext()) {
                final Trip trip = Trip.fromCursor(cursor);
                trips.add(trip);
            }
        }
        return trips;
    }

    /**
     * Only ride headers are upserted, in one transaction; no relations are written and no events
     * are posted.
     */
    public void saveRides(List<Ride> rides) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Ride ride : rides) {
                if (db.insertWithOnConflict("ride_header", null, ride.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    throw new SQLException("Failed to insert ride header");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Mirrors deleteTrips from the ride side: relation rows that point at the ride go first, then
     * the header. Trips are not touched.
     */
    public void deleteRides(List<Long> rides) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Long rideId : rides) {
                final String[] args = {Long.toString(rideId)};
                db.delete("trip_ride_relation", "ride_id = ? ", args);
                db.delete("ride_header", "id = ? ", args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rides titled with the placeholder "default_activity_title" are excluded. Under SQL null
     * rules, rows with a NULL title also fail NOT title = ?, so they are dropped too. Newest start
     * time comes first.
     */
    public List<Ride> getAllRides() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Ride> rides = new ArrayList<>();
        try (final Cursor cursor = db
            .query("ride_header", null, " NOT title = ?", new String[] {"default_activity_title"}, null, null,
                appendColumns("DESC", "start_time"))) {
            while (cursor.moveToNext()) {
                final Ride trip = Ride.fromCursor(cursor);
                rides.add(trip);
            }
        }
        return rides;
    }

    /**
     * Reads from a view that pairs trips with rides, filtered by trip id, with the newest ride
     * first.
     */
    public List<Ride> getRidesForTrip(long id) {
        final String[] args = {Long.toString(id)};
        final String orderBy = appendColumns("DESC", "start_time");
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Ride> rides = new ArrayList<>();
        try (final Cursor cursor = db
            .query("trip_and_ride_view", null, "trip_id = ?", args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                final Ride ride = Ride.fromCursor(cursor);
                rides.add(ride);
            }
        }
        return rides;
    }

    /**
     * Returns rides whose status column equals 0, newest start time first.
     */
    public List<Ride> getPendingRides() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Ride> rides = new ArrayList<>();
        try (final Cursor cursor = db.query("ride_header", null, "status = ?", new String[] {String.valueOf(0)}, null, null,
            appendColumns("DESC", "start_time"))) {
            while (cursor.moveToNext()) {
                final Ride ride = Ride.fromCursor(cursor);
                rides.add(ride);
            }
        }
        return rides;
    }

    /**
     * Trip details and ride details share the RideDetails type and the same insert and notify
     * code, differing only in table name. Listeners therefore get the same event classes for both.
     */
    public void saveTripDetails(RideDetails tripDetails) {
        RideDetails existing = getTripDetails(tripDetails.getId());

        insertTripRideDetails(tripDetails, "trip_details");

        notifyTripRideDetailsChange(existing, tripDetails);
    }

    public void saveRideDetails(RideDetails rideDetails) {
        RideDetails existing = getRideDetails(rideDetails.getId());

        insertTripRideDetails(rideDetails, "ride_details");

        notifyTripRideDetailsChange(existing, rideDetails);
    }

    /**
     * Unlike the user and bike notifiers, this one posts without calling checkNotInTransaction
     * first.
     */
    private void notifyTripRideDetailsChange(RideDetails oldRideDetails, RideDetails newRideDetails) {
        if (oldRideDetails == null && newRideDetails == null) {
            AppLog.error(TAG, "Cannot handle TripRideDetails change from null to null.");
        } else if (oldRideDetails == null) {
            eventBus.post(new TripRideDetailsAddedEvent(newRideDetails));
        } else if (newRideDetails == null) {
            eventBus.post(new TripRideDetailsRemovedEvent(oldRideDetails));
        } else if (!oldRideDetails.equals(newRideDetails)) {
            eventBus.post(new TripRideDetailsUpdatedEvent(oldRideDetails, newRideDetails));
        }
    }

    public RideDetails getTripDetails(long id){
        return getTripRideDetails(id, "trip_details");
    }

    public RideDetails getRideDetails(long id) {
        return getTripRideDetails(id, "ride_details");
    }

    /**
     * Returns the first row with that id, or null when none exists.
     */
    private RideDetails getTripRideDetails(long id, final String tableName) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query(tableName, null, "id = ?", new String[] {Long.toString(id)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return RideDetails.fromCursor(cursor);
            }
        }
        return null;
    }

    private void insertTripRideDetails(RideDetails rideDetails, final String tableName) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db.insertWithOnConflict(tableName, null, rideDetails.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new SQLException("Failed to insert or update trip/ride details");
        }
    }

    /**
     * Upserts a single news item and posts no event.
     */
    public void saveNewsEntry(NewsItem entry) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.insertWithOnConflict("news_entry", null, entry.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new SQLException("Failed to insert or update newsEntry");
        }
    }

    /**
     * A null where clause deletes every news row.
     */
    public void deleteAllNews() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("news_entry", null, null);
    }

    /**
     * Each row is parsed into a full NewsItem only to take its id, and the set collapses any
     * duplicate ids.
     */
    public Set<String> getNewsEntryIds() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Set<String> newsEntryIds = new HashSet<>();
        try (final Cursor cursor = db.query("news_entry", null, null, null, null,
            null, null)) {
            while (cursor.moveToNext()) {
                newsEntryIds.add(NewsItem.fromCursor(cursor).getId());
            }
            return newsEntryIds;
        }
    }

    /**
     * The current statistics, the first row of the table, are read before the replace so the
     * notifier can compare old and new.
     */
    public void saveStatistics(StatisticsCard statisticsCard) {
        StatisticsCard oldStatisticsCard = getStatistics();
        insertStatistics(statisticsCard);

        notifyStatisticsChange(oldStatisticsCard, statisticsCard);
    }

    private void insertStatistics(StatisticsCard statisticsCard) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.insertWithOnConflict("statistics_data", null, statisticsCard.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new SQLException("Failed to insert destinations");
        }
    }

    /**
     * Only the first row is read, or null is returned when the table is empty.
     */
    public StatisticsCard getStatistics() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query("statistics_data", null, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                return StatisticsCard.fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * A CardActionHolder wrapping the new card is posted whenever the new card differs from the
     * old one, including when no old card was stored. Equal cards post nothing.
     */
    private void notifyStatisticsChange(StatisticsCard oldStatisticsCard, StatisticsCard newStatisticsCard) {
        checkNotInTransaction(dbHelper);
        if (oldStatisticsCard == null && newStatisticsCard == null) {
            AppLog.error(TAG, "Cannot handle from null to null.");
        } else if (!newStatisticsCard.equals(oldStatisticsCard)) {
            eventBus.post(new CardActionHolder(newStatisticsCard));
        }
    }

    /**
     * Each remote Destination is converted through the locations-package Route, which is a
     * different class from the DTO Route imported here, and upserted. All rows share one
     * transaction, and no events are posted.
     */
    public void saveDestinations(List<Destination> destinations) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Destination destination : destinations) {
                final com.bosch.ebike.app.common.locations.Route destinationData = com.bosch.ebike.app.common.locations.Route.fromRemote(destination);
                if (db.insertWithOnConflict("destination_data", null, destinationData
                    .toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    throw new SQLException("Failed to insert destinations");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every destination sorted by name.
     */
    public List<com.bosch.ebike.app.common.locations.Route> getAllDestinations() {
        return getDestinations(true);
    }

    /**
     * Rows with last_modified at or after the timestamp, sorted by name.
     */
    public List<com.bosch.ebike.app.common.locations.Route> getDestinationsModifiedSince(long timestamp) {
        return queryDestinations(true, timestamp);
    }

    /**
     * includeSuggestions only picks the ordering in queryDestinations and filters no rows. A
     * timestamp of 0 keeps every row whose last_modified is at least 0.
     */
    public List<com.bosch.ebike.app.common.locations.Route> getDestinations(boolean includeSuggestions) {
        return queryDestinations(includeSuggestions, 0);
    }

    /**
     * The last_modified filter is always applied, so rows whose last_modified is NULL never match.
     * The argument is bound as a string.
     */
    private List<com.bosch.ebike.app.common.locations.Route> queryDestinations(boolean includeSuggestions, long timestamp) {
        final String orderBy = includeSuggestions ? appendColumns("ASC", "name") : null;
        String[] args = {Long.toString(timestamp)};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<com.bosch.ebike.app.common.locations.Route> destinations = new ArrayList<>();
        try (final Cursor cursor = db
            .query("destination_data", null, "last_modified >= ?", args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                final com.bosch.ebike.app.common.locations.Route destination = com.bosch.ebike.app.common.locations.Route.fromCursor(cursor);
                destinations.add(destination);
            }
        }
        return destinations;
    }

    public void deleteDestination(String destinationId) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("destination_data", "id =? ", new String[] {destinationId});
    }

    /**
     * All routes share one transaction. For each route the old version is read on the same
     * connection, so it sees earlier writes in this loop, then the header and its intermediate
     * points are upserted. The change event is posted right away, before commit, so if a later
     * route throws, events for earlier routes are already out while the rollback undoes their
     * rows.
     */
    public void saveRoutes(List<Route> routes) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Route route : routes) {
                // getRoute takes a string id and also loads the route's points, so the
                // old-versus-new comparison covers them too.
                final Route2 oldRoute = getRoute(String.valueOf(route.getId()));
                final Route2 newRoute = Route2.fromDto(route);
                if (db.insertWithOnConflict("route_data", null, newRoute.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    throw new SQLException("Failed to insert routes");
                }

                for (final LocationDTO locationDTO : route.getIntermediateDestinations()) {
                    final RoutePoint routePoint = RoutePoint.fromDto(locationDTO, route.getId());
                    if (db.insertWithOnConflict("route_intermediate_data", null, routePoint.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        throw new SQLException("Failed to insert intermediate routes");
                    }
                }

                notifyRouteChange(oldRoute, newRoute);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * LocationHolder carries a newly seen route, OriginLocationHolder a removed one, and
     * RouteUpdatedEvent a changed one. Equal routes post nothing.
     */
    private void notifyRouteChange(Route2 oldRoute, Route2 newRoute) {
        if (oldRoute == null && newRoute == null) {
            AppLog.error(TAG, "Cannot handle route change from null to null.");
        } else if (oldRoute == null) {
            eventBus.post(new LocationHolder(newRoute));
        } else if (newRoute == null) {
            eventBus.post(new OriginLocationHolder(oldRoute));
        } else if (!oldRoute.equals(newRoute)) {
            eventBus.post(new RouteUpdatedEvent(oldRoute, newRoute));
        }
    }

    /**
     * Returns routes with last_modified at or after the timestamp, most recently modified first.
     */
    public List<Route2> getRoutesModifiedSince(final long timestamp) {
        return queryRoutes("last_modified >= ?", new String[] {Long.toString(timestamp)});
    }

    /**
     * Null selection and null arguments make queryRoutes return every route.
     */
    public List<Route2> getAllRoutes() {
        return queryRoutes((String) null, (String[]) null);
    }

    /**
     * For each route row, the type column picks the child table: the GPX type loads GPX points,
     * and any other type, including null, loads intermediate points. The unused list stays null,
     * and each route costs one extra query.
     */
    private List<Route2> queryRoutes(final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String orderBy = appendColumns("DESC", "last_modified");
        final List<Route2> routes = new ArrayList<>();

        try (final Cursor cursor = db.query("route_data", null, selection, selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                final String routeType = getString(cursor, "type");
                List<com.bosch.ebike.app.common.locations.GpxPoint> gpxPoints = null;
                List<RoutePoint> intermediatePoints = null;
                if (Route2.RouteType.GPX.toString().equals(routeType)) {
                    gpxPoints = queryGpxPoints(db, Long.toString(getLong(cursor, "id")));
                } else {
                    intermediatePoints = queryIntermediatePoints(db, Long.toString(getLong(cursor, "id")));
                }

                routes.add(Route2.fromCursor(cursor, gpxPoints, intermediatePoints));
            }
            return routes;
        }
    }

    /**
     * Same point loading as queryRoutes, but for a single id; returns null when no route has that
     * id.
     */
    public Route2 getRoute(final String routeId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (final Cursor cursor = db.query("route_data", null, "id = ? ", new String[] {routeId},
            null, null, null)) {
            if (cursor.moveToFirst()) {
                final String routeType = getString(cursor, "type");
                List<com.bosch.ebike.app.common.locations.GpxPoint> gpxPoints = null;
                List<RoutePoint> intermediatePoints = null;
                if (Route2.RouteType.GPX.toString().equals(routeType)) {
                    gpxPoints = queryGpxPoints(db, routeId);
                } else {
                    intermediatePoints = queryIntermediatePoints(db, routeId);
                }

                return Route2.fromCursor(cursor, gpxPoints, intermediatePoints);
            }

            return null;
        }
    }

    /**
     * The query has no ORDER BY, so points come back in whatever order SQLite returns them.
     */
    private List<com.bosch.ebike.app.common.locations.GpxPoint> queryGpxPoints(SQLiteDatabase db, String routeId) {
        final List<com.bosch.ebike.app.common.locations.GpxPoint> gpxPoints = new ArrayList<>();
        try (final Cursor cursor = db.query("route_gpx_data", null, "route_id = ? ", new String[] {routeId},
            null, null, null)) {
            while (cursor.moveToNext()) {
                final com.bosch.ebike.app.common.locations.GpxPoint gpxPoint = com.bosch.ebike.app.common.locations.GpxPoint.fromCursor(cursor);
                gpxPoints.add(gpxPoint);
            }
            return gpxPoints;
        }
    }

    /**
     * Same as queryGpxPoints, but reads the intermediate-point table; it likewise has no ORDER BY.
     */
    private List<RoutePoint> queryIntermediatePoints(SQLiteDatabase db, String routeId) {
        final List<RoutePoint> routePoints = new ArrayList<>();
        try (final Cursor cursor = db
            .query("route_intermediate_data", null, "route_id = ? ", new String[] {routeId},
                null, null, null)) {
            while (cursor.moveToNext()) {
                final RoutePoint routePoint = RoutePoint.fromCursor(cursor);
                routePoints.add(routePoint);
            }
            return routePoints;
        }
    }

    /**
     * When the DTO has no GPX point list, nothing happens. Otherwise the stored points for the
     * route are replaced as a whole, delete then insert, in one transaction, so an empty list
     * clears them. Individual insert results are not checked.
     */
    public void saveRouteGpxData(final Route route) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (route.getGpxPoints() != null) {
            db.beginTransaction();
            try {
                final String[] whereArgs = new String[] {Long.toString(route.getId())};
                db.delete("route_gpx_data", "route_id = ? ", whereArgs);

                for (GpxPoint gpxPoint : route.getGpxPoints()) {
                    final com.bosch.ebike.app.common.locations.GpxPoint point = com.bosch.ebike.app.common.locations.GpxPoint.fromRemote(gpxPoint);
                    final ContentValues values = point.toContentValues();
                    values.put("route_id", route.getId());
                    db.insert("route_gpx_data", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Only the route_data row is targeted. Point rows are keyed by route_id in their own tables.
     */
    public void deleteRoute(String routeId) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("route_data", "id =? ", new String[] {routeId});
    }

    /**
     * Deletion and insertion share one transaction. insertLicenses sees that transaction and joins
     * it, so a failure keeps the old license set.
     */
    public void replaceLicenses(List<ProductPurchase> licenses) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            deleteLicenses(db);
            insertLicenses(db, licenses);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds licenses without removing existing ones; CONFLICT_IGNORE keeps the stored row when a
     * key clashes.
     */
    public void saveLicenses(List<ProductPurchase> licenses) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        insertLicenses(db, licenses);
    }

    /**
     * Opens its own transaction only when the caller has none, and leaves the commit to an outer
     * caller otherwise. Rows that clash with an existing key are skipped silently, and insert
     * results are not checked.
     */
    private void insertLicenses(SQLiteDatabase db, List<ProductPurchase> licenses) {
        boolean newTransaction = !db.inTransaction();
        if (newTransaction) {
            db.beginTransaction();
        }
        try {
            for (final ProductPurchase license : licenses) {
                final License item = License.fromData(license);
                db.insertWithOnConflict("licenses", null, item.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
            }
            if (newTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (newTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns every stored license, in table order.
     */
    public List<License> getLicenses() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final List<License> licenses = new ArrayList<>();
        try (final Cursor cursor = db.query("licenses", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final License license = License.fromCursor(cursor);
                licenses.add(license);
            }
            return licenses;
        }
    }

    private void deleteLicenses(SQLiteDatabase db) {
        db.delete("licenses", null, null);
    }

    /*
     * ACTIVITY UPLOAD TABLE METHODS
     */

    /**
     * Persists locally the activity to be uploaded.
     *
     * @param rawData the raw data of the activity.
     * @return true if the activity was inserted
     */
    public boolean queueActivityUpload(final String user, final byte[] rawData) {
        // A new queue entry gets the current time, a retry time of 0 and a retry count of 0, and
        // incrementRetryCount reads the zero retry time as never retried. Failure is reported as
        // false rather than thrown, because insert returns -1 on error and a thrown SQLException
        // is also caught.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("user_id", user);
        cv.put("time", System.currentTimeMillis());
        cv.put("data", rawData);
        cv.put("retry_time", 0L);
        cv.put("retry_count", 0);
        try {
            if (db.insert("activity_upload", null, cv) >= 0) {
                return true;
            }
        } catch (final SQLException e) {
            AppLog.debug(TAG, "Failed to insert activities", e);
        }
        return false;
    }

    /**
     * Queries the pending activities to be uploaded for an specific user.
     *
     * @param user the user id for which to query.
     * @return a List of {@link ActivityUploadData}
     */
    public List<ActivityUploadData> getPendingUploads(final String user) {
        // Only the given user's entries are returned, oldest first, with column indexes looked up
        // once before the loop.
        final List<ActivityUploadData> list = new ArrayList<>();
        final String[] args = {user};
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try (final Cursor cursor = db.query("activity_upload", null, "user_id = ? ", args, null,
            null, appendColumns("ASC", "time"))) {

            final int columnId = cursor.getColumnIndex("_id");
            final int columnTime = cursor.getColumnIndex("time");
            final int columnData = cursor.getColumnIndex("data");
            final int columnRetryCount = cursor.getColumnIndex("retry_count");
            final int columnRetryTime = cursor.getColumnIndex("retry_time");

            while (cursor.moveToNext()) {
                final long id = cursor.getInt(columnId);
                final long time = cursor.getLong(columnTime);
                final byte[] data = cursor.getBlob(columnData);
                final int retryCount = cursor.getInt(columnRetryCount);
                final long retryTime = cursor.getLong(columnRetryTime);
                list.add(new ActivityUploadData(id, time, data, retryCount, retryTime));
            }
            return list;
        }
    }

    /**
     * Delete activity from the activity upload table.
     *
     * @param id identifier of the cached uploaded activity
     * @return true if the deletion was successful
     */
    public boolean deleteUpload(final long id) {
        // Returns true whenever delete does not throw, including when no row had that id.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String whereArgs[] = {String.valueOf(id)};
        try {
            db.delete("activity_upload", "_id = ? ", whereArgs);
            return true;
        } catch (final SQLException e) {
            AppLog.error(TAG, "Failed to delete activities", e);
            return false;
        }
    }

    /**
     * Increment the retry count on an activity.
     *
     * @param activity the queued ActivityData
     * @return true if the activity was found and updated.
     */
    public boolean incrementRetryCount(final ActivityUploadData activity) {
        // The new count comes from the caller's snapshot plus one, not from an increment in SQL.
        // Example: a snapshot with retryCount 2 writes 3 whatever the row currently holds.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String whereArgs[] = {String.valueOf(activity.getId())};

        final ContentValues cv = new ContentValues();
        cv.put("retry_count", activity.getRetryCount() + 1);
        // The retry time is set only while it is still 0, so it records the time of the first
        // retry and later calls leave it alone.
        if (activity.getRetryTime() == 0) {
            cv.put("retry_time", System.currentTimeMillis());
        }
        try {
            // Success means exactly one row was updated. An unknown id changes zero rows and falls
            // through to false.
            if (db.update("activity_upload", cv, "_id = ? ", whereArgs) == 1) {
                return true;
            }
        } catch (final SQLException e) {
            AppLog.error(TAG, "Failed to update activity upload table", e);
        }
        return false;
    }
}
