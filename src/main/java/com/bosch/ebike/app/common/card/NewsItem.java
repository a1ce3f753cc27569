/*
 * Holds one news article as an immutable, serializable value. It is created either from a REST
 * NewsArticle or from a database cursor, and written back through toContentValues. The column
 * names written by toContentValues match those the cursor constructor reads, so a saved item reads
 * back with the same values.
 */
package com.bosch.ebike.app.common.card;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.NewsArticle;

import java.io.Serializable;

public final class NewsItem implements Serializable {

	public static NewsItem fromCursor(Cursor cursor) {
		return new NewsItem(cursor);
	}

	public static NewsItem fromRest(NewsArticle news) {
		return new NewsItem(news);
	}

	private final String id;

	private final long date;

	private final String title;

	private final String teaser;

	private final String text;

	private final String imageId;

	private final String language;

	/**
	 * language is stored too, although it has no getter and is used only here and in toString.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("id", id);
		values.put("date", date);
		values.put("title", title);
		values.put("teaser", teaser);
		values.put("text", text);
		values.put("image_id", imageId);
		values.put("language", language);

		return values;
    }

	private NewsItem(Cursor cursor) {
		this.id = SqliteTableUtil.getString(cursor, "id");
		this.date = SqliteTableUtil.getLong(cursor, "date");
		this.title = SqliteTableUtil.getString(cursor, "title");
		this.teaser = SqliteTableUtil.getString(cursor, "teaser");
		this.text = SqliteTableUtil.getString(cursor, "text");
		this.imageId = SqliteTableUtil.getString(cursor, "image_id");
		this.language = SqliteTableUtil.getString(cursor, "language");
	}

	private NewsItem(NewsArticle news) {
		this.id = news.getId();
		// A missing date becomes 0 instead of failing on unboxing. The news card then uses 0 as
		// its created time.
		this.date = news.getDate() != null ? news.getDate() : 0;
		this.title = news.getTitle();
		this.teaser = news.getTeaser();
		this.text = news.getText();
		this.imageId = news.getImageId();
		this.language = news.getLanguage();
	}

	public String getId() {
		return id;
	}

	public long getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getTeaser() {
		return teaser;
	}

	public String getText() {
		return text;
	}

	public String getImageId() {
		return imageId;
	}

	@Override
	public String toString() {
		return "TripHeader{" +
				"id=" + id +
				", date=" + date +
				", title=" + title +
				", teaser=" + teaser +
				", text='" + text +
				", imageId='" + imageId +
				", language='" + language + '\'' +
				'}';
	}
}
