/*
 * Stores string values with an optional expiry time in milliseconds and a metadata string in
 * SQLite tables for an App Inventor app, and reports results and changes through component events.
 * Two pieces of shared state drive most methods: one writable database handle, and the name of the
 * current table. Most methods build their SQL against whichever table tableName names at call
 * time, so SetTable, RenameTable and the table-dropping methods change where later calls read and
 * write. Reads treat a row as live when its expiry is 0 or not yet past, while expired rows stay
 * stored until a purge removes them. Lookups that report through events are handed to task objects
 * along with a caller tag, and most writes fire DataChanged plus Got for watched keys.
 */
package in.quarirex.bigdb;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;

import in.quarirex.bigdb.repacked.ExpiryPurger;
import in.quarirex.bigdb.repacked.GetValueTask;
import in.quarirex.bigdb.repacked.KeyListTask;
import in.quarirex.bigdb.repacked.GetEntryTask;
import in.quarirex.bigdb.repacked.FindByMetadataTask;
import in.quarirex.bigdb.repacked.RandomKeyTask;
import in.quarirex.bigdb.repacked.ExpiredKeysTask;
import in.quarirex.bigdb.repacked.TableSizeTask;
import in.quarirex.bigdb.repacked.DatabaseHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BigDB — a non-visible App Inventor extension for storing data with the power
 * of SQLite.
 */
public class BigDB extends AndroidNonvisibleComponent {

    /**
     * The single handle used for every query and write, opened once in the constructor and shared
     * with the task classes through getDatabase.
     */
    private SQLiteDatabase database;
    /**
     * The current table, which most operations target; it starts as "data_table" and is reset to
     * that name whenever the current table is dropped.
     */
    private String tableName = "data_table";
    /**
     * Set only after an encryption check succeeds; IsEncrypted reads this field, not the database
     * file itself.
     */
    private String password = "";
    private final Form form;
    private final Context context;
    /**
     * Maps "table:key" to the listener tags watching that key; a list may hold the same tag more
     * than once.
     */
    private final Map<String, List<String>> watchers = new HashMap<>();
    private SharedPreferences preferences;
    private Handler handler;
    /**
     * The purge runnable now posted on the handler, or null when no auto cleanup is scheduled.
     */
    private ExpiryPurger cleanupTask;

    /**
     * The order of steps matters: the database must be open before createTable runs, and the
     * handler must exist before scheduleCleanup posts to it.
     */
    public BigDB(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        context = container.$context();
        database = new DatabaseHelper(this, context).getWritableDatabase();
        createTable(tableName);
        preferences = context.getSharedPreferences("BigDBPrefs", Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
        // Restores auto cleanup from the values EnableAutoCleanup saved, so the schedule survives
        // a restart of the app; a stored interval of 0 or less schedules nothing.
        if (preferences.getBoolean("autoCleanupEnabled", false)) {
            int interval = preferences.getInt("autoCleanupInterval", 0);
            if (interval > 0) scheduleCleanup(interval);
        }
    }

    /**
     * Both statements use IF NOT EXISTS, so calling this on a table that already exists keeps its
     * rows; the index name is built from the table name, which gives each table its own index.
     */
    private void createTable(String table) {
        database.execSQL(buildCreateTableSql(table));
        database.execSQL("CREATE INDEX IF NOT EXISTS " + quoteIdentifier("idx_key_" + table)
                + " ON " + quoteIdentifier(table) + "(key)");
    }

    // Auto Cleanup
    public void EnableAutoCleanup(int intervalSeconds) {
        // Settings are saved to preferences so the constructor can restore them, and the interval
        // is kept even when cleanup is turned off.
        SharedPreferences.Editor editor = preferences.edit();
        if (intervalSeconds > 0) {
            editor.putBoolean("autoCleanupEnabled", true);
            editor.putInt("autoCleanupInterval", intervalSeconds);
            scheduleCleanup(intervalSeconds);
        } else {
            editor.putBoolean("autoCleanupEnabled", false);
            if (cleanupTask != null) {
                handler.removeCallbacks(cleanupTask);
                cleanupTask = null;
            }
        }
        editor.apply();
    }

    /**
     * Any earlier pending task is cancelled first, so only one purge is ever waiting on the
     * handler; for example, 30 seconds becomes a delay of 30000 ms.
     */
    private void scheduleCleanup(int intervalSeconds) {
        if (cleanupTask != null) {
            handler.removeCallbacks(cleanupTask);
            cleanupTask = null;
        }
        cleanupTask = new ExpiryPurger(this, intervalSeconds);
        // The 1000L multiplier makes the product a long, so large intervals don't overflow int.
        handler.postDelayed(cleanupTask, intervalSeconds * 1000L);
    }

    /**
     * Only rows with a positive expiry that has already passed are deleted, and rows with expiry 0
     * never are. DataChanged fires even when no rows matched, and watchers get no Got here.
     */
    public void PurgeExpired() {
        long now = System.currentTimeMillis();
        try {
            database.execSQL("DELETE FROM " + quoteIdentifier(tableName) + " WHERE expiry > 0 AND expiry < " + now);
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("PurgeExpired failed: " + e.getMessage());
        }
    }

    /**
     * The table is created if it is missing, and later calls then use it; watchers registered
     * under the old table name stay tied to that name.
     */
    public void SetTable(String table) {
        tableName = table;
        createTable(table);
    }

    public void SetPassword(String newPassword) {
        try {
            // Single quotes are doubled so the password stays inside the SQL literal
            database.execSQL("PRAGMA key = '" + String.valueOf(newPassword).replace("'", "''") + "'");
            // Plain SQLite ignores PRAGMA key; only an encryption library answers cipher_version.
            Cursor cursor = database.rawQuery("PRAGMA cipher_version", null);
            boolean encrypted = cursor.moveToFirst();
            cursor.close();
            if (!encrypted) {
                ErrorOccurred("SetPassword failed: this SQLite has no encryption");
                return;
            }
            password = newPassword;
        } catch (Exception e) {
            ErrorOccurred("SetPassword failed: " + e.getMessage());
        }
    }

    /**
     * The field is cleared before the rekey runs, so IsEncrypted returns false even when the rekey
     * throws.
     */
    public void RemovePassword() {
        try {
            password = "";
            database.execSQL("PRAGMA rekey = ''");
        } catch (Exception e) {
            ErrorOccurred("RemovePassword failed: " + e.getMessage());
        }
    }

    public boolean IsEncrypted() {
        return !password.isEmpty();
    }

    /**
     * With hasExpiry set, the expiry becomes an absolute time: for example, 60 seconds at now =
     * 1000000 ms gives 1060000. Without it, expiry is 0 and the row never expires. Because key is
     * the primary key, INSERT OR REPLACE overwrites an existing row, metadata included.
     */
    public void Store(String key, String value, boolean hasExpiry, int expiryTime, String metadata) {
        long expiry = hasExpiry ? System.currentTimeMillis() + expiryTime * 1000L : 0L;
        try {
            database.execSQL("INSERT OR REPLACE INTO " + quoteIdentifier(tableName)
                    + " (key, value, expiry, metadata) VALUES (?, ?, ?, ?)", new Object[]{key, value, expiry, metadata});
            // Watchers are told about the new value before the general DataChanged event fires.
            notifyWatchers(tableName, key, value);
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    /**
     * The result arrives later through an event, and the tag lets the caller match that reply to
     * this request.
     */
    public void Get(String tag, String key) {
        new GetValueTask(this, key, tag).execute();
    }

    public void Delete(String key) {
        try {
            database.execSQL("DELETE FROM " + quoteIdentifier(tableName) + " WHERE key=?", new Object[]{key});
            // An empty string is sent to watchers to stand for a deleted value.
            notifyWatchers(tableName, key, "");
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    /**
     * Empties only the current table, and no per-key Got is fired for the removed rows.
     */
    public void Clear() {
        try {
            database.execSQL("DELETE FROM " + quoteIdentifier(tableName));
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    /**
     * If no row has oldKey, the UPDATE changes nothing, but both notifications still fire. The
     * value sent for newKey is then whatever live row newKey already had, or "" if it had none.
     */
    public void RenameKey(String oldKey, String newKey) {
        try {
            // Rename key without changing value
            database.execSQL("UPDATE " + quoteIdentifier(tableName) + " SET key=? WHERE key=?", new Object[]{newKey, oldKey});
            // Notify watchers of rename
            String value = "";
            long now = System.currentTimeMillis();
            // The value is read back after the update, and an expired row yields "".
            Cursor cursor = database.rawQuery("SELECT value FROM " + quoteIdentifier(tableName) + " WHERE key=? AND (expiry = 0 OR expiry >= ?)", 
                new String[]{newKey, String.valueOf(now)});
            if (cursor.moveToFirst()) value = cursor.getString(0);
            cursor.close();
            notifyWatchers(tableName, newKey, value);
            notifyWatchers(tableName, oldKey, "");
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    /**
     * Each pair goes through Store, so every pair fires its own watcher and DataChanged events,
     * with no expiry and empty metadata. Store catches its own errors, so one failing pair does
     * not stop the rest.
     */
    public void BulkStore(YailList keys, YailList values) {
        try {
            String[] keyArray = toStringArray(keys);
            String[] valueArray = toStringArray(values);
            if (keyArray == null || valueArray == null) {
                ErrorOccurred("Keys or values list is invalid");
                return;
            }
            if (keyArray.length != valueArray.length) {
                ErrorOccurred("Keys and values lists must have the same length");
                return;
            }
            int len = Math.min(keyArray.length, valueArray.length);
            for (int i = 0; i < len; i++) {
                Store(keyArray[i], valueArray[i], false, 0, "");
            }
        } catch (Exception e) {
            ErrorOccurred("BulkStore failed: " + e.getMessage());
        }
    }

    /**
     * Each key goes through Delete on its own, so watchers and DataChanged fire once per key, and
     * keys that don't exist are skipped quietly.
     */
    public void BulkDelete(YailList keys) {
        try {
            String[] keyArray = toStringArray(keys);
            if (keyArray == null) {
                ErrorOccurred("Keys list is invalid");
                return;
            }
            for (String key : keyArray) {
                Delete(key);
            }
        } catch (Exception e) {
            ErrorOccurred("BulkDelete failed: " + e.getMessage() );
        }
    }

    /**
     * Returns null for a null list, which callers report as invalid input; a null element becomes
     * "" rather than the text "null".
     */
    private static String[] toStringArray(YailList list) {
        if (list == null) return null;
        Object[] objects = list.toArray();
        String[] result = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = objects[i] != null ? objects[i].toString() : "";
        }
        return result;
    }

    public void Keys(String tag) {
        new KeyListTask(this, tag).execute();
    }

    /**
     * A row that has expired but not yet been purged counts as absent.
     */
    public boolean Exists(String key) {
        long now = System.currentTimeMillis();
        Cursor cursor = database.rawQuery("SELECT 1 FROM " + quoteIdentifier(tableName) + " WHERE key=? AND (expiry = 0 OR expiry >= ?)", new String[]{key, String.valueOf(now)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void GetRecord(String tag, String key) {
        new GetEntryTask(this, key, tag).execute();
    }

    public void FindByMetadata(String tag, String keyword) {
        new FindByMetadataTask(this, keyword, tag).execute();
    }

    /**
     * For 0 or less, expiry is set to 0, which removes any expiry the row had; for example, 10
     * seconds becomes now + 10000 ms.
     */
    public void Expire(String key, int seconds) {
        long expiry = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
        try {
            database.execSQL("UPDATE " + quoteIdentifier(tableName) + " SET expiry=? WHERE key=?", new Object[]{expiry, key});
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    public void SetMetadata(String key, String metadata) {
        try {
            database.execSQL("UPDATE " + quoteIdentifier(tableName) + " SET metadata=? WHERE key=?", new Object[]{metadata, key});
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred(e.getMessage());
        }
    }

    /**
     * Returns "" when the key is missing or has expired.
     */
    public String GetMetadata(String key) {
        long now = System.currentTimeMillis();
        String metadata = "";
        Cursor cursor = database.rawQuery("SELECT metadata FROM " + quoteIdentifier(tableName) + " WHERE key=? AND (expiry = 0 OR expiry >= ?)", 
            new String[]{key, String.valueOf(now)});
        if (cursor.moveToFirst()) metadata = cursor.getString(0);
        cursor.close();
        return metadata;
    }

    /**
     * Returns whole seconds left, truncated: an expiry 90500 ms ahead gives 90. A missing key, a
     * key with no expiry and an expired key all return 0, since the query already filters out
     * expired rows.
     */
    public int GetTTL(String key) {
        long now = System.currentTimeMillis();
        Cursor cursor = database.rawQuery("SELECT expiry FROM " + quoteIdentifier(tableName) + " WHERE key=? AND (expiry = 0 OR expiry >= ?)", 
            new String[]{key, String.valueOf(now)});
        if (cursor.moveToFirst()) {
            long expiry = cursor.getLong(0);
            if (expiry <= 0 || expiry <= now) {
                cursor.close();
                return 0;
            }
            cursor.close();
            return (int) ((expiry - now) / 1000L);
        }
        cursor.close();
        return 0;
    }

    public void GetRandomKey(String tag) {
        new RandomKeyTask(this, tag).execute();
    }

    public void GetExpiredKeys(String tag) {
        new ExpiredKeysTask(this, tag).execute();
    }

    /**
     * The expiry is computed once, so every key gets the same deadline.
     */
    public void SetBulkExpiry(YailList keys, int seconds) {
        String[] keyArray = toStringArray(keys);
        if (keyArray == null) {
            ErrorOccurred("Invalid keys list");
            return;
        }
        long expiry = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
        try {
            // All updates run in one transaction; ending it without setTransactionSuccessful rolls
            // back every update made so far.
            database.beginTransaction();
            for (String key : keyArray) {
                database.execSQL("UPDATE " + quoteIdentifier(tableName) + " SET expiry=? WHERE key=?", 
                    new Object[]{expiry, key});
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            DataChanged();
        } catch (Exception e) {
            database.endTransaction();
            ErrorOccurred("SetBulkExpiry failed: " + e.getMessage());
        }
    }

    /**
     * The new table gets the same schema and every row, expired ones included, and the current
     * table stays the same.
     */
    public void CopyTable(String newTableName) {
        if (tableExists(newTableName)) {
            ErrorOccurred("Target table already exists");
            return;
        }
        try {
            database.execSQL(buildCreateTableSql(newTableName));
            // SELECT * copies columns by position, which works because both tables come from
            // buildCreateTableSql.
            database.execSQL("INSERT INTO " + quoteIdentifier(newTableName) + " SELECT * FROM " + quoteIdentifier(tableName));
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("CopyTable failed: " + e.getMessage());
        }
    }

    /**
     * The strategy name is case-insensitive. "overwrite" replaces target rows that share a key,
     * and "ignore" keeps them. SELECT * maps columns by position, so the source table must share
     * the target's column order, and expired source rows are copied too.
     */
    public void MergeTables(String sourceTable, String strategy) {
        if (!tableExists(sourceTable)) {
            ErrorOccurred("Source table does not exist");
            return;
        }
        String sql;
        if ("overwrite".equalsIgnoreCase(strategy)) {
            sql = "INSERT OR REPLACE INTO " + quoteIdentifier(tableName) + " SELECT * FROM " + quoteIdentifier(sourceTable);
        } else if ("ignore".equalsIgnoreCase(strategy)) {
            sql = "INSERT OR IGNORE INTO " + quoteIdentifier(tableName) + " SELECT * FROM " + quoteIdentifier(sourceTable);
        } else {
            ErrorOccurred("Invalid conflict strategy");
            return;
        }
        try {
            database.execSQL(sql);
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("MergeTables failed: " + e.getMessage());
        }
    }

    public void GetTableSize(String tag) {
        new TableSizeTask(this, tag).execute();
    }

    /**
     * tableName is updated only after the ALTER succeeds, so a failed rename leaves later calls on
     * the old table.
     */
    public void RenameTable(String newName) {
        if (tableExists(newName)) {
            ErrorOccurred("New table name already exists");
            return;
        }
        try {
            database.execSQL("ALTER TABLE " + quoteIdentifier(tableName) + " RENAME TO " + quoteIdentifier(newName));
            tableName = newName;
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("RenameTable failed: " + e.getMessage());
        }
    }

    public void DeleteTable(String table) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(table));
            // When the current table is dropped, the default table is recreated, so later calls
            // always have a table to use; dropping "data_table" while it is current leaves it
            // empty.
            if (table.equals(tableName)) {
                tableName = "data_table";
                createTable(tableName);
            }
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("DeleteTable failed: " + e.getMessage());
        }
    }

    public boolean CheckTableExists(String table) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", 
            new String[]{table});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Drops every table SQLite lists, not only ones made by this class, and then recreates the
     * default table as the current one.
     */
    public void DeleteDatabase() {
        try {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                database.execSQL("DROP TABLE " + quoteIdentifier(table));
            }
            cursor.close();
            tableName = "data_table";
            createTable(tableName);
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("DeleteDatabase failed: " + e.getMessage());
        }
    }

    /**
     * Writes one line per live row as key,value,expiry,metadata with no header line, and the
     * expiry stays in raw milliseconds. try-with-resources closes both the writer and the cursor,
     * even on failure.
     */
    public void ExportCSV(String filePath) {
        try {
            // The default path is in the app's own external files folder, which needs no permission.
            boolean hasPermission = filePath.isEmpty() || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                ErrorOccurred("No write permission");
                return;
            }
            // An empty path becomes bigdb_export.csv in the app's external files folder.
            String path = filePath.isEmpty() ? context.getExternalFilesDir(null) + "/bigdb_export.csv" : filePath;
            long now = System.currentTimeMillis();
            try (FileWriter writer = new FileWriter(path);
                    Cursor cursor = database.rawQuery("SELECT key, value, expiry, metadata FROM " + quoteIdentifier(tableName) + " WHERE expiry = 0 OR expiry >= ?", 
                        new String[]{String.valueOf(now)})) {
                while (cursor.moveToNext()) {
                    writer.append(escapeCsv(cursor.getString(0))).append(",")
                            .append(escapeCsv(cursor.getString(1))).append(",")
                            .append(String.valueOf(cursor.getLong(2))).append(",")
                            .append(escapeCsv(cursor.getString(3))).append("\n");
                }
            }
        } catch (Exception e) {
            ErrorOccurred("ExportCSV failed: " + e.getMessage());
        }
    }

    /**
     * Rows are inserted one by one with no transaction, so a parse error part way through stops
     * the import and leaves earlier rows in place. DataChanged fires only when the whole file is
     * read.
     */
    public void ImportCSV(String filePath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // An odd number of quotes leaves a quoted field open, so its line break and the
                // next line belong to the same record.
                String next;
                while (line.chars().filter(ch -> ch == '"').count() % 2 == 1 && (next = reader.readLine()) != null) {
                    line += "\n" + next;
                }
                List<String> tokens = new ArrayList<>();
                boolean inQuotes = false;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // A quote toggles the in-quotes state, so a comma inside quotes stays part of the
                    // field; a doubled quote inside quotes stands for one quote.
                    if (c == '"' && inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append(c);
                        i++;
                    } else if (c == '"') {
                        inQuotes = !inQuotes;
                    } else if (c == ',' && !inQuotes) {
                        tokens.add(sb.toString());
                        sb = new StringBuilder();
                    } else {
                        sb.append(c);
                    }
                }
                tokens.add(sb.toString());
                String[] parts = tokens.toArray(new String[0]);
                // A blank line yields a single empty token and is skipped. A missing expiry
                // becomes 0, and text that isn't a number throws, which ends the import.
                if (parts.length >= 2) {
                    String key = parts[0];
                    String value = parts[1];
                    long expiry = parts.length > 2 ? Long.parseLong(parts[2]) : 0L;
                    String metadata = parts.length > 3 ? parts[3] : "";
                    database.execSQL("INSERT OR REPLACE INTO " + quoteIdentifier(tableName) + 
                            " (key, value, expiry, metadata) VALUES (?, ?, ?, ?)",
                            new Object[]{key, value, expiry, metadata});
                }
            }
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("ImportCSV failed: " + e.getMessage());
        }
    }

    /**
     * Returns a JSON array of objects with key, value, expiry and metadata for the live rows only.
     * On error it returns "" and fires ErrorOccurred.
     */
    public String ExportJSON() {
        try {
            long now = System.currentTimeMillis();
            Cursor cursor = database.rawQuery("SELECT key, value, expiry, metadata FROM " + quoteIdentifier(tableName) + " WHERE expiry = 0 OR expiry >= ?", 
                new String[]{String.valueOf(now)});
            JSONArray array = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("key", cursor.getString(0));
                obj.put("value", cursor.getString(1));
                obj.put("expiry", cursor.getLong(2));
                obj.put("metadata", cursor.getString(3));
                array.put(obj);
            }
            cursor.close();
            return array.toString();
        } catch (Exception e) {
            ErrorOccurred("ExportJSON failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Key and value are required, and getString throws when either is absent; expiry defaults to 0
     * and metadata to "". The first bad entry ends the import, and rows already written stay.
     */
    public void ImportJSON(String jsonText) {
        try {
            JSONArray array = new JSONArray(jsonText);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String key = obj.getString("key");
                String value = obj.getString("value");
                long expiry = obj.optLong("expiry", 0L);
                String metadata = obj.optString("metadata", "");
                database.execSQL("INSERT OR REPLACE INTO " + quoteIdentifier(tableName) + 
                        " (key, value, expiry, metadata) VALUES (?, ?, ?, ?)",
                        new Object[]{key, value, expiry, metadata});
            }
            DataChanged();
        } catch (Exception e) {
            ErrorOccurred("ImportJSON failed: " + e.getMessage());
        }
    }

    /**
     * Counts live rows only, so rows that have expired but not been purged are left out.
     */
    public int Count() {
        long now = System.currentTimeMillis();
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + quoteIdentifier(tableName) + " WHERE expiry = 0 OR expiry >= ?", 
            new String[]{String.valueOf(now)});
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns the size in bytes of the file named bigdb.db in the app's database folder, which
     * File.length reports as 0 when the file is missing.
     */
    public long DBSize() {
        return context.getDatabasePath("bigdb.db").length();
    }

    /**
     * Lists every table SQLite reports, not only ones this component made.
     */
    public String[] ListTables() {
        List<String> tables = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables.toArray(new String[0]);
    }

    //  Watchers
    public void Watch(String key, String listenerTag) {
        // The watch is tied to the table that is current now, so it won't see writes made to the
        // same key after SetTable.
        String watchKey = tableName + ":" + key;
        watchers.computeIfAbsent(watchKey, k -> new ArrayList<>()).add(listenerTag);
    }

    public void Unwatch(String key, String listenerTag) {
        String watchKey = tableName + ":" + key;
        List<String> list = watchers.get(watchKey);
        // List.remove takes out only the first matching tag, so a tag added twice needs two
        // Unwatch calls.
        if (list != null) list.remove(listenerTag);
    }

    // Fires Got for every listener watching the key in the given table
    private void notifyWatchers(String table, String key, String value) {
        String watchKey = table + ":" + key;
        List<String> list = watchers.get(watchKey);
        if (list != null) {
            // Iterating over a copy lets a listener's handler watch or unwatch during the event
            // without disturbing the loop.
            for (String listenerTag : new ArrayList<>(list)) {
                Got(listenerTag, value);
            }
        }
    }

    private boolean tableExists(String tableName) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", 
            new String[]{tableName});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    //  Events
    public void Got(String tag, String value) {
        EventDispatcher.dispatchEvent(this, "Got", tag, value);
    }

    public void KeyList(String tag, String[] keys) {
        EventDispatcher.dispatchEvent(this, "KeyList", tag, keys);
    }

    public void DataChanged() {
        EventDispatcher.dispatchEvent(this, "DataChanged");
    }

    public void ErrorOccurred(String message) {
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", message);
    }

    public void RandomKeyRetrieved(String key, String value) {
        EventDispatcher.dispatchEvent(this, "RandomKeyRetrieved", key, value);
    }

    public void ExpiredKeysRetrieved(String tag, String[] expiredKeys) {
        EventDispatcher.dispatchEvent(this, "ExpiredKeysRetrieved", tag, expiredKeys);
    }

    public void TableSizeRetrieved(String tag, long size) {
        EventDispatcher.dispatchEvent(this, "TableSizeRetrieved", tag, size);
    }

    /**
     * Returns "" for null. A value holding a comma, quote, CR or LF is wrapped in quotes with its
     * inner quotes doubled: for example, say "hi" becomes "say ""hi""". ImportCSV parses this form
     * back.
     */
    private static String escapeCsv(String value) {
        if (value == null) return "";
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            String escaped = value.replace("\"", "\"\"");
            return "\"" + escaped + "\"";
        }
        return value;
    }

    /**
     * Doubles the inner quotes, so any name becomes one identifier: for example, my"tbl becomes
     * "my""tbl". A null name becomes "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * key is the primary key, which makes INSERT OR REPLACE work per key, and expiry defaults to
     * 0, meaning the row never expires.
     */
    public static String buildCreateTableSql(String table) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(table) +
                " (key TEXT PRIMARY KEY, value TEXT, expiry INTEGER DEFAULT 0, metadata TEXT DEFAULT '')";
    }

    /**
     * Static accessors that give other classes the handler, the current table name and the
     * database handle.
     */
    public static Handler getHandler(BigDB db) { return db.handler; }
    public static String getTableName(BigDB db) { return db.tableName; }
    public static SQLiteDatabase getDatabase(BigDB db) { return db.database; }
}
