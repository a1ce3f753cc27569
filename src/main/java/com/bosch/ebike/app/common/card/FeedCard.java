/*
 * Holds one feed card: a few typed fields (id, type, created time, priority, visibility) plus a
 * string map of display attributes. Cards are made through Builder or read from a database cursor.
 * Because the fields are final, Builder can also copy an existing card so it can be edited.
 * toContentValues writes only the typed fields, and the cursor constructor reads those same five
 * columns back with an empty attribute map. Sorting uses compareWith: higher priority first, then
 * newer time first.
 */
package com.bosch.ebike.app.common.card;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a card in the feed. All data to be displayed is stored in the card's string attributes
 * (see {@link CardAttribute}).
 */
public class FeedCard implements CardItem, Iterable<Map.Entry<String, String>> {

	private static final String TAG = "e";

	private final long cardId;

	private final CardType type;

	private final long createdTime;

	private final int priority;

	private final boolean visible;

	private final ArrayMap<String, String> attributes;

	/**
	 * The argument is cast to CardItem, so comparing with any other type throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareWith((CardItem) another);
	}

	public static FeedCard fromCursor(Cursor cursor) {
		return new FeedCard(cursor);
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("_id", cardId);
		values.put("type", type.toString());
		values.put("created_time", createdTime);
		values.put("priority", priority);
		values.put("visibility", visible ? "true" : "false");

		return values;
	}

	private FeedCard(Cursor cursor) {
		cardId = SqliteTableUtil.getInt(cursor, "_id");
		type = CardType.valueOf(SqliteTableUtil.getString(cursor, "type"));
		createdTime = SqliteTableUtil.getLong(cursor, "created_time");
		priority = SqliteTableUtil.getInt(cursor, "priority");
		// Any stored value other than exactly "true" reads back as not visible.
		visible = "true".equals(SqliteTableUtil.getString(cursor, "visibility"));
		attributes = new ArrayMap<String, String>();
	}

	private FeedCard(Builder builder) {
		cardId = builder.id;
		type = builder.type;
		createdTime = builder.createdTime;
		priority = builder.priority;
		visible = builder.visible;
		attributes = builder.attributes;
	}

	/**
	 * Both comparisons take the other card's value first, which gives descending order. For
	 * priorities 1000 and 500, Integer.compare(500, 1000) returns -1 for the 1000 card, placing it
	 * first. On equal priority, the later time sorts first.
	 */
	public int compareWith(CardItem other) {
		if (priority != other.getPriority()) {
			return Integer.compare(other.getPriority(), priority);
		}
		return Long.compare(other.getStartTime(), createdTime);
	}

	@SuppressWarnings("UnusedDeclaration")
	public boolean isShowTime() {
		return getBooleanAttribute("show_time");
	}

	@Override
	public long getEndTime() {
		return cardId;
	}

	@Override
	public CardType getType() {
		return type;
	}

	@Override
	public long getStartTime() {
		return createdTime;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * A missing key gives null, which Boolean.parseBoolean turns into false; only a
	 * case-insensitive "true" gives true.
	 */
	private boolean getBooleanAttribute(String key) {
		return Boolean.parseBoolean(getAttribute(key));
	}

	@Override
	public boolean isVisible() {
		return getBooleanAttribute("sticky");
	}

	public String getTitle() {
		return attributes.get("generic.title");
	}

	public String getDescription() {
		return attributes.get("generic.description");
	}

	public String getIcon() {
		return attributes.get("generic.icon");
	}

	public String getImage() {
		return attributes.get("generic.image");
	}

	public String getButtonText() {
		return attributes.get("generic.button.text");
	}

	public String getButtonAction() {
		return attributes.get("generic.button.action");
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		return attributes.entrySet().iterator();
	}

	@Override
	public String toString() {
		return "Card{" +
				"id=" + cardId +
				", type=" + type +
				", time=" + createdTime +
				", priority=" + priority +
				", attributes=" + attributes +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FeedCard card = (FeedCard) o;

		// Equality and the hash use only cardId, so all cards left at the Builder's default id of
		// -1 are equal to one another.
		return !(cardId != card.cardId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cardId);
	}

	/**
	 * Defaults are id -1, type GENERIC and priority 0; the no-argument constructor also records
	 * the current time and makes the card visible.
	 */
	public static class Builder {

		private long id = -1;

		private ArrayMap<String, String> attributes = new ArrayMap<String, String>();

		private CardType type = CardType.GENERIC;

		private long createdTime;

		private boolean visible;

		private int priority;

		@SuppressWarnings("RedundantNoArgConstructor")
		public Builder() {
			this.createdTime = System.currentTimeMillis();
			this.visible = true;
		}

        public Builder(FeedCard card) {
			this.id = card.cardId;
			this.type = card.type;
			this.createdTime = card.createdTime;
			this.visible = card.visible;
			this.priority = card.priority;
			// The entries are copied into the builder's own map, so putAttribute on the builder
			// leaves the source card's map unchanged.
			this.attributes.putAll((Map<String, String>) card.attributes);
        }

		public Builder setId(long id) {
			this.id = id;
			return this;
		}

		public Builder setCreatedTime(long createdTime) {
			this.createdTime = createdTime;
			return this;
		}

		public Builder setPriority(int priority) {
			this.priority = priority;
			return this;
		}

		/**
		 * A repeated key overwrites the earlier value.
		 */
		public Builder putAttribute(String key, String value) {
			attributes.put(key, value);
			return this;
		}

		public Builder putAttribute(CardAttribute attr) {
			this.attributes.put(attr.getKey(), attr.getValue());
			return this;
		}

		/**
		 * build hands this map itself to the new card, so attributes put after build also appear
		 * on any card already built from this builder.
		 */
		public FeedCard build() {
			return new FeedCard(this);
		}

	}

}
