package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to retrieve a full entry from the BigDB database.
 * Returns JSON {@code {"value":"...","expiry":N,"metadata":"..."}} or empty
 * string if the key doesn't exist or is expired.
 */
public final class GetEntryTask extends AsyncTask<Void, Void, String> {
  private final BigDB database;
  private final String key;
  private final String tag;

  public GetEntryTask(final BigDB db, final String key, final String tag) {
    this.database = db;
    this.key = key;
    this.tag = tag;
  }

  /**
   * Column indices below follow the SELECT list: value, expiry, metadata.
   */
  private String buildEntryJson() {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT value, expiry, metadata FROM " + BigDB.getTableName(database)
        + " WHERE key=? AND (expiry = 0 OR expiry >= ?)";
    long now = System.currentTimeMillis();
    // Stays empty when the key is missing or expired, or when JSON building fails, so callers
    // can't tell these cases apart.
    String json = "";
    Cursor cursor = db.rawQuery(selectQuery, new String[] { key, String.valueOf(now) });
    if (cursor.moveToFirst()) {
      JSONObject entry = new JSONObject();
      try {
        entry.put("value", cursor.getString(0));
        entry.put("expiry", cursor.getLong(1));
        entry.put("metadata", cursor.getString(2));
        json = entry.toString();
      } catch (JSONException e) {
        // Should not happen with simple string values
      }
    }
    // JSONException is caught above, so the cursor is still closed on that path.
    cursor.close();
    return json;
  }

  @Override
  protected String doInBackground(final Void... params) {
    return buildEntryJson();
  }

  @Override
  protected void onPostExecute(final String result) {
    database.Got(tag, result);
  }
}
