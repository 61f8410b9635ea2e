/*
 * Lists every key that has not expired, on a background thread, and passes the array to
 * BigDB.KeyList with the caller's tag. An empty table gives an empty array, not null.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

import java.util.ArrayList;
import java.util.List;

/** Asynchronous task to retrieve all keys from the database. */
public final class KeyListTask extends AsyncTask<Void, Void, String[]> {
  private final BigDB database;
  private final String tag;

  public KeyListTask(final BigDB db, final String tag) {
    this.database = db;
    this.tag = tag;
  }

  @Override
  protected String[] doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT key FROM " + BigDB.getTableName(database)
        + " WHERE expiry = 0 OR expiry >= ?";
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
    database.KeyList(tag, result);
  }
}
