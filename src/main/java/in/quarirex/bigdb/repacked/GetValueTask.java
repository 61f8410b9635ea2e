/*
 * Looks up one key's value off the main thread, ignoring a row whose expiry has passed. The value
 * is delivered to BigDB.Got with the caller's tag.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

/** Asynchronous task to retrieve a value from the database. */
public final class GetValueTask extends AsyncTask<Void, Void, String> {
  private final BigDB database;
  private final String key;
  private final String tag;

  public GetValueTask(final BigDB db, final String key, final String tag) {
    this.database = db;
    this.key = key;
    this.tag = tag;
  }

  @Override
  protected String doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT value FROM " + BigDB.getTableName(database)
        + " WHERE key=? AND (expiry = 0 OR expiry >= ?)";
    // Stays empty when the key is missing or expired, so the result alone cannot tell those cases
    // apart from a stored empty value.
    String value = "";
    long now = System.currentTimeMillis();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { key, String.valueOf(now) });
    if (cursor.moveToFirst()) {
      value = cursor.getString(0);
    }
    cursor.close();
    return value;
  }

  @Override
  protected void onPostExecute(final String result) {
    database.Got(tag, result);
  }
}
