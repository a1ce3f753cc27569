/*
 * Holds the ride statistics shown as a single feed card: current month, last month, best month and
 * totals. It is built from a REST StatisticsDTO or read back from a database cursor.
 * toContentValues and the cursor constructor use the same fourteen column names. As a CardItem it
 * always reports type STATISTICS and visible, and it sorts with the same priority-then-time rule
 * as FeedCard.
 */
package com.bosch.ebike.app.common.card;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.StatisticsDTO;

import java.util.Objects;

public final class StatisticsCard implements CardItem {

	public static StatisticsCard fromCursor(Cursor cursor) {
		return new StatisticsCard(cursor);
	}

	public static StatisticsCard fromRest(StatisticsDTO stat) {
		return new StatisticsCard(stat);
	}

	private final long id;

	private final long time;

	private final int priority;

	private final long currentMonthDistance;

	private final double currentMonthSpeed;

	private final long currentMonthCalories;

	private final long currentMonthElevation;

	private final long lastMonthDistance;

	private final double lastMonthSpeed;

	private final long lastMonthCalories;

	private final long lastMonthElevation;

	private final long bestMonthDistance;

	private final long totalDistance;

	private final long totalElevation;

	/**
	 * The id and time are written as well, so a card made from REST data and saved here keeps
	 * Long.MAX_VALUE as its id when restored.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("id", id);
		values.put("time", time);
		values.put("priority", priority);
		values.put("current_month_distance", currentMonthDistance);
		values.put("current_month_speed", currentMonthSpeed);
		values.put("current_month_calories", currentMonthCalories);
		values.put("current_month_elevation", currentMonthElevation);
		values.put("last_month_distance", lastMonthDistance);
		values.put("last_month_speed", lastMonthSpeed);
		values.put("last_month_calories", lastMonthCalories);
		values.put("last_month_elevation", lastMonthElevation);
		values.put("best_month_distance", bestMonthDistance);
		values.put("total_distance", totalDistance);
		values.put("total_elevation", totalElevation);

		return values;
    }

	private StatisticsCard(Cursor cursor) {
		this.id = SqliteTableUtil.getLong(cursor, "id");
		this.time = SqliteTableUtil.getLong(cursor, "time");
		this.priority = SqliteTableUtil.getInt(cursor, "priority");
		this.currentMonthDistance = SqliteTableUtil.getLong(cursor, "current_month_distance");
		// The speeds are read with getDouble; every other statistic is a long.
		this.currentMonthSpeed = SqliteTableUtil.getDouble(cursor, "current_month_speed");
		this.currentMonthCalories = SqliteTableUtil.getLong(cursor, "current_month_calories");
		this.currentMonthElevation = SqliteTableUtil.getLong(cursor, "current_month_elevation");
		this.lastMonthDistance = SqliteTableUtil.getLong(cursor, "last_month_distance");
		this.lastMonthSpeed = SqliteTableUtil.getDouble(cursor, "last_month_speed");
		this.lastMonthCalories = SqliteTableUtil.getLong(cursor, "last_month_calories");
		this.lastMonthElevation = SqliteTableUtil.getLong(cursor, "last_month_elevation");
		this.bestMonthDistance = SqliteTableUtil.getLong(cursor, "best_month_distance");
		this.totalDistance = SqliteTableUtil.getLong(cursor, "total_distance");
		this.totalElevation = SqliteTableUtil.getLong(cursor, "total_elevation");
	}

	/**
	 * Fresh REST data gets the largest long id and the largest int priority, so compareWith places
	 * it ahead of any card with lower priority. Its time is the moment of conversion. The DTO's
	 * current month, last month and total statistics are each dereferenced, so none of them may be
	 * null.
	 */
	private StatisticsCard(StatisticsDTO stat) {
		this.id = Long.MAX_VALUE;
		this.time = System.currentTimeMillis();
		this.priority = Integer.MAX_VALUE;

		this.currentMonthDistance = stat.getCurrentMonth().getDistance();
		this.currentMonthSpeed = stat.getCurrentMonth().getAverageSpeed();
		this.currentMonthCalories = stat.getCurrentMonth().getCaloriesBurned();
		this.currentMonthElevation = stat.getCurrentMonth().getElevationGain();

		this.lastMonthDistance = stat.getLastMonth().getDistance();
		this.lastMonthSpeed = stat.getLastMonth().getAverageSpeed();
		this.lastMonthCalories = stat.getLastMonth().getCaloriesBurned();
		this.lastMonthElevation = stat.getLastMonth().getElevationGain();

		this.bestMonthDistance = stat.getBestMonthDistance();

		this.totalDistance = stat.getTotalStatistics().getDistance();
		this.totalElevation = stat.getTotalStatistics().getElevationGain();
	}

	@Override
	public long getStartTime() {
		return time;
	}

	@Override
	public CardType getType() {
		return CardType.STATISTICS;
	}

	@Override
	public long getEndTime() {
		// Returns the id, which is Long.MAX_VALUE for cards made from REST data.
		return id;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	/**
	 * Uses the same rule as FeedCard.compareWith: higher priority first, so Integer.MAX_VALUE
	 * against 500 gives -1 for this card. On a tie, the later start time comes first.
	 */
	public int compareWith(CardItem another) {
		if (priority != another.getPriority()) {
			return Integer.compare(another.getPriority(), priority);
		}
		return Long.compare(another.getStartTime(), time);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		StatisticsCard that = (StatisticsCard) o;

		// Only the eleven statistics values are compared, not id, time or priority, so a card
		// fresh from REST equals a stored one with the same figures. Objects.equals boxes the
		// primitives. For the speeds this means Double.equals, under which NaN equals NaN and 0.0
		// differs from -0.0.
		return Objects.equals(currentMonthDistance, that.getCurrentMonthDistance()) &&
				Objects.equals(currentMonthSpeed, that.currentMonthSpeed) &&
				Objects.equals(currentMonthCalories, that.currentMonthCalories) &&
				Objects.equals(currentMonthElevation, that.currentMonthElevation) &&
				Objects.equals(lastMonthDistance, that.lastMonthDistance) &&
				Objects.equals(lastMonthSpeed, that.lastMonthSpeed) &&
				Objects.equals(lastMonthCalories, that.lastMonthCalories) &&
				Objects.equals(lastMonthElevation, that.lastMonthElevation) &&
				Objects.equals(bestMonthDistance, that.bestMonthDistance) &&
				Objects.equals(totalDistance, that.totalDistance) &&
				Objects.equals(totalElevation, that.totalElevation);

	}

	public long getCurrentMonthDistance() {
		return currentMonthDistance;
	}

	public double getCurrentMonthSpeed() {
		return currentMonthSpeed;
	}

	public long getCurrentMonthCalories() {
		return currentMonthCalories;
	}

	public long getCurrentMonthElevation() {
		return currentMonthElevation;
	}

	public long getLastMonthDistance() {
		return lastMonthDistance;
	}

	public double getLastMonthSpeed() {
		return lastMonthSpeed;
	}

	public long getLastMonthCalories() {
		return lastMonthCalories;
	}

	public long getLastMonthElevation() {
		return lastMonthElevation;
	}

	public long getBestMonthDistance() {
		return bestMonthDistance;
	}

	public long getTotalDistance() {
		return totalDistance;
	}

	@Override
	public boolean isVisible() {
        return true;
    }

}
