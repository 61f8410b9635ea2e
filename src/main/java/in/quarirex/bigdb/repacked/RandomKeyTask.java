/*
 * Picks one live key at random on a background thread and passes it to BigDB.RandomKeyRetrieved
 * with the caller's tag.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

/** Asynchronous task to retrieve a random non-expired key from the database. */
public final class RandomKeyTask extends AsyncTask<Void, Void, String> {
  private final BigDB database;
  private final String tag;

  public RandomKeyTask(final BigDB db, final String tag) {
    this.database = db;
    this.tag = tag;
  }

  @Override
  protected String doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT key FROM " + BigDB.getTableName(database)
        + " WHERE expiry = 0 OR expiry >= ? ORDER BY RANDOM() LIMIT 1";
    long now = System.currentTimeMillis();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(now) });
    // Stays empty when there is no live row.
    String key = "";
    if (cursor.moveToFirst()) {
      key = cursor.getString(0);
    }
    cursor.close();
    return key;
  }

  @Override
  protected void onPostExecute(final String result) {
    database.RandomKeyRetrieved(tag, result);
  }
}
