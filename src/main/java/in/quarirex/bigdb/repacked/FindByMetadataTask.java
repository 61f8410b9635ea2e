/*
 * Searches the metadata column off the main thread. The matching live keys go to BigDB.KeyList,
 * the same event the full key listing uses, with a tag so the caller can tell the two apart.
 */
package in.quarirex.bigdb.repacked;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.quarirex.bigdb.BigDB;

import java.util.ArrayList;
import java.util.List;

/** Asynchronous task to find all keys whose metadata contains a pattern. */
public final class FindByMetadataTask extends AsyncTask<Void, Void, String[]> {
  private final BigDB database;
  private final String pattern;
  private final String tag;

  public FindByMetadataTask(final BigDB db, final String pattern, final String tag) {
    this.database = db;
    this.pattern = pattern;
    this.tag = tag;
  }

  @Override
  protected String[] doInBackground(final Void... params) {
    SQLiteDatabase db = BigDB.getDatabase(database);
    String selectQuery = "SELECT key FROM " + BigDB.getTableName(database)
        + " WHERE metadata LIKE ? AND (expiry = 0 OR expiry >= ?)";
    List<String> keys = new ArrayList<>();
    long now = System.currentTimeMillis();
    // The pattern is wrapped in percent signs, so it matches anywhere in the text: "red" finds
    // metadata "shade:red,big". Rows whose expiry is before now are left out.
    Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + pattern + "%", String.valueOf(now) });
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
