package com.bosch.ebike.app.common.card;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;

/**
 * One key/value attribute of a {@link FeedCard}, stored as a row of the card_attributes table.
 */
public final class CardAttribute {

	private final String key;

	private final String value;

	private CardAttribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Key and value are stored as given; neither is checked for null.
	 */
	public static CardAttribute create(String key, String value) {
		return new CardAttribute(key, value);
	}

	public static CardAttribute fromCursor(Cursor cursor) {
		// Reads only the key and value columns by name. The card id column is not read, so the
		// attribute does not know its card.
		return new CardAttribute(SqliteTableUtil.getString(cursor, "key"), SqliteTableUtil.getString(cursor, "value"));
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Only key and value; the card id (_id) is added by the caller.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return values;
	}

	@Override
	public String toString() {
		return "CardAttribute{" + key + "=" + value + '}';
	}
}
