/*
 * Wraps dashboard JSON text that is stored unparsed as one key_value_data row under the key
 * dashboard_raw_json.
 */
package com.bosch.ebike.app.nyon.sync.records;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;

public class DashboardJson {
  private String rawJson;

  public DashboardJson(final String rawJson) {
    this.rawJson = rawJson;
  }

  public DashboardJson(final Cursor cursor) {
    // Reads only the value column; the caller must position the cursor on the dashboard row,
    // because the key is not checked.
    rawJson = SqliteTableUtil.getString(cursor, "value");
  }

  public String getRawJson() {
    return rawJson;
  }

  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    // The key is fixed, so every instance maps to the same single row.
    values.put("key", "dashboard_raw_json");
    values.put("value", rawJson);
    return values;
  }
}
