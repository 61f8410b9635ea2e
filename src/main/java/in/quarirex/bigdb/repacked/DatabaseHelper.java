/*
 * Opens the SQLite file bigdb.db at schema version 5 and, on a fresh install, creates data_table
 * using the table SQL from BigDB. Older files are brought forward by altering every user table.
 * Each upgrade step runs when the stored version is below that step's number, so a file at version
 * 1 passes through all three steps in order.
 */
package in.quarirex.bigdb.repacked;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.quarirex.bigdb.BigDB;

/** Opens, creates and migrates the BigDB SQLite database. */
public final class DatabaseHelper extends SQLiteOpenHelper {
  private final BigDB database;

  public DatabaseHelper(final BigDB db, final Context context) {
    super(context, "bigdb.db", null, 5);
    this.database = db;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onCreate(final SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(BigDB.buildCreateTableSql("data_table"));
  }
  
  /** {@inheritDoc} */
  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // The steps add up: a file at version 2 runs only the index step and the metadata step.
    if (oldVersion < 2) {
      // Version 2 added TTL support
      // Just add the column to existing tables
      Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
      while (cursor.moveToNext()) {
        String tableName = cursor.getString(0);
        // android_metadata is the platform's locale table, so it is skipped. Every other table,
        // whatever its name, gets the column, and existing rows read 0, which the tasks treat as
        // never expiring.
        if (tableName.equals("android_metadata")) continue;
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN expiry INTEGER DEFAULT 0");
      }
      cursor.close();
    }
    
    // Add indices on the key column
    if (oldVersion < 3) {
      // Version 3 adds indices
      Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
      while (cursor.moveToNext()) {
        String tableName = cursor.getString(0);
        if (tableName.equals("android_metadata")) continue;
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_key_" + tableName + " ON " + tableName + "(key)");
      }
      cursor.close();
    }
    
    // Add metadata column support
    if (oldVersion < 4) {
      // Version 4 added metadata column
      Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
      while (cursor.moveToNext()) {
        String tableName = cursor.getString(0);
        if (tableName.equals("android_metadata")) continue;
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN metadata TEXT DEFAULT ''");
      }
      cursor.close();
    }
  }
}
