/*
 * Estimates, off the main thread, how many bytes the live rows take. The total goes to
 * BigDB.TableSizeRetrieved with the caller's tag.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

/** Asynchronous task to retrieve the approximate table size in bytes. */
public final class TableSizeTask extends AsyncTask<Void, Void, Long> {
  private final BigDB database;
  private final String tag;

  public TableSizeTask(final BigDB db, final String tag) {
    this.database = db;
    this.tag = tag;
  }

  @Override
  protected Long doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT COUNT(*), SUM(LENGTH(key) + LENGTH(value) + LENGTH(metadata)) FROM "
        + BigDB.getTableName(database) + " WHERE expiry = 0 OR expiry >= ?";
    long now = System.currentTimeMillis();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(now) });
    long size = 0;
    if (cursor.moveToFirst()) {
      long count = cursor.getLong(0);
      // Example: 3 live rows whose key, value and metadata lengths add up to 250 give 3 * 100 +
      // 250 = 550. For text, LENGTH counts characters, not encoded bytes.
      long sumLen = cursor.getLong(1);
      // Approximate: 100 bytes overhead per row + sum of content lengths
      size = count * 100 + sumLen;
    }
    cursor.close();
    return size;
  }

  @Override
  protected void onPostExecute(final Long result) {
    database.TableSizeRetrieved(tag, result);
  }
}
