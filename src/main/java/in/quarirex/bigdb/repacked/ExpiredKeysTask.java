/*
 * Collects, on a background thread, the keys whose expiry time has passed but which are still
 * stored. It then hands them to BigDB.ExpiredKeysRetrieved on the main thread with the caller's
 * tag.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

import java.util.ArrayList;
import java.util.List;

/** Asynchronous task to retrieve all expired but not yet purged keys. */
public final class ExpiredKeysTask extends AsyncTask<Void, Void, String[]> {
  private final BigDB database;
  private final String tag;

  public ExpiredKeysTask(final BigDB db, final String tag) {
    this.database = db;
    this.tag = tag;
  }

  @Override
  protected String[] doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT key FROM " + BigDB.getTableName(database)
        + " WHERE expiry > 0 AND expiry < ?";
    List<String> keys = new ArrayList<>();
    long now = System.currentTimeMillis();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(now) });
    while (cursor.moveToNext()) {
      keys.add(cursor.getString(0));
    }
    cursor.close();
    return keys.toArray(new String[0]);
  }

  @Override
  protected void onPostExecute(final String[] result) {
    database.ExpiredKeysRetrieved(tag, result);
  }
}
