/*
 * Tests BigDB end to end by building the example screen under Robolectric, calling the component's
 * blocks on its db and comparing the events that screen prints. Calls such as Store, Delete, Count
 * and Exists answer or fire their event at once. Get, Keys, GetRecord and similar calls run as
 * AsyncTasks held on a paused executor, so a test must call run() before their event appears.
 * Failures are read back as ErrorOccurred events, not exceptions.
 */
package in.quarirex.bigdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.YailList;

import in.quarirex.bigdb.example.ExampleScreen;
import in.quarirex.bigdb.helpers.DataFormat;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BigDBTest {
    /**
     * Imported through ImportJSON to plant a row that the component already treats as expired; the
     * expiry and purge tests below depend on that.
     */
    private static final String EXPIRED_ROW = "[{\"key\":\"old\",\"value\":\"v\",\"expiry\":1}]";

    /**
     * Background work waits here until runAll, so each test decides exactly when async results are
     * produced.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ExampleScreen screen;
    private BigDB db;

    @Before
    public void startScreen() {
        // This must happen before the screen is built so that every task BigDB starts lands on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        db = screen.db;
    }

    /** Lets the started tasks and then the main looper run, and gives the last event. */
    private String run() {
        // Tasks run first so their results are posted to the main looper; idling then delivers
        // them, and without it lastEvent would still show an older event or "".
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.lastEvent();
    }

    /**
     * Always uses tag g, which is why the expected strings read "Got [g, ...]".
     */
    private String get(String key) {
        db.Get("g", key);
        return run();
    }

    // start
    @Test
    public void startCreatesDefaultTableAndCountsStoredValue() {
        assertTrue(db.CheckTableExists("data_table"));
        db.Store("a", "1", false, 0, "");
        assertEquals(1, db.Count());
    }

    // store and read
    @Test
    public void getAnswersWithTagAndValue() {
        db.Store("a", "1", false, 0, "m1");
        // Store fires DataChanged with no arguments synchronously, so no run() is needed here.
        assertEquals("DataChanged []", screen.lastEvent());
        db.Get("t1", "a");
        assertEquals("Got [t1, 1]", run());
        assertTrue(db.Exists("a"));
    }

    @Test
    public void missingKeyReadsAsEmpty() {
        // A missing key answers with an empty value rather than an error event.
        assertEquals("Got [g, ]", get("nope"));
        assertFalse(db.Exists("nope"));
    }

    // remove
    @Test
    public void deleteAndClearRemoveRows() {
        db.BulkStore(new YailList("a", "b", "c"), new YailList("1", "2", "3"));
        db.Delete("a");
        assertEquals("DataChanged []", screen.lastEvent());
        assertFalse(db.Exists("a"));
        db.Clear();
        assertEquals(0, db.Count());
    }

    // rename a key
    @Test
    public void renameKeyMovesValue() {
        db.Store("a", "1", false, 0, "");
        db.RenameKey("a", "b");
        assertEquals("Got [g, 1]", get("b"));
        assertFalse(db.Exists("a"));
    }

    // bulk store and delete
    @Test
    public void bulkStoreAndDelete() {
        // A null value is stored: it reads back empty, yet unlike a missing key the key still
        // exists.
        db.BulkStore(new YailList("a", "b"), new YailList("1", null));
        assertEquals("Got [g, ]", get("b"));
        assertTrue(db.Exists("b"));
        db.BulkDelete(new YailList("a", "b"));
        assertEquals(0, db.Count());
    }

    @Test
    public void bulkListsThatDoNotFitAreRefused() {
        // Two keys against one value is refused, and the final count of 0 shows nothing was stored
        // by any of these calls.
        db.BulkStore(new YailList("a", "b"), new YailList("1"));
        assertEquals("ErrorOccurred [Keys and values lists must have the same length]", screen.lastEvent());
        db.BulkStore(new YailList("a"), null);
        assertEquals("ErrorOccurred [Keys or values list is invalid]", screen.lastEvent());
        db.BulkDelete(null);
        assertEquals("ErrorOccurred [Keys list is invalid]", screen.lastEvent());
        // SetBulkExpiry uses its own wording for the same kind of error.
        db.SetBulkExpiry(null, 5);
        assertEquals("ErrorOccurred [Invalid keys list]", screen.lastEvent());
        assertEquals(0, db.Count());
    }

    // list keys, random key
    @Test
    public void keysAndRandomKey() {
        db.BulkStore(new YailList("a", "b"), new YailList("1", "2"));
        db.Keys("k");
        assertEquals("KeyList [k, [a, b]]", run());
        db.Delete("b");
        db.GetRandomKey("r");
        // After b is deleted only a is left, which makes the random key predictable.
        assertEquals("RandomKeyRetrieved [r, a]", run());
    }

    // whole record
    @Test
    public void getRecordAnswersWithJson() {
        db.Store("a", "1", false, 0, "m1");
        db.GetRecord("t2", "a");
        // The record is JSON holding value, expiry and metadata, with expiry 0 when none was set.
        assertEquals("Got [t2, {\"value\":\"1\",\"expiry\":0,\"metadata\":\"m1\"}]", run());
    }

    // metadata
    @Test
    public void metadataIsSetReadAndSearched() {
        db.Store("a", "1", false, 0, "m1");
        db.Store("b", "2", false, 0, "other");
        db.SetMetadata("b", "xM1x");
        assertEquals("xM1x", db.GetMetadata("b"));
        // Both keys match: a has "m1" and b's "xM1x" contains "M1", so the search matches a
        // substring and ignores case.
        db.FindByMetadata("t3", "m1");
        assertEquals("KeyList [t3, [a, b]]", run());
    }

    // expiry
    @Test
    public void expirySetAndCleared() {
        db.Store("a", "1", true, 100, "");
        // The TTL is in seconds; the window of 98 to 100 allows up to two seconds to pass between
        // Store and the check.
        assertTrue(db.GetTTL("a") > 98 && db.GetTTL("a") <= 100);
        db.Expire("a", 0);
        assertEquals(0, db.GetTTL("a"));
        db.SetBulkExpiry(new YailList("a"), 50);
        assertTrue(db.GetTTL("a") > 48 && db.GetTTL("a") <= 50);
        assertTrue(db.Exists("a"));
    }

    @Test
    public void expiredRowsAreHiddenUntilPurged() {
        db.Store("live", "1", false, 0, "");
        db.ImportJSON(EXPIRED_ROW);
        // The expired row is hidden from Get, Exists, Count (1 counts only "live"), GetTTL,
        // ExportJSON and Keys, yet GetExpiredKeys lists it until PurgeExpired.
        assertEquals("Got [g, ]", get("old"));
        assertFalse(db.Exists("old"));
        assertEquals(1, db.Count());
        assertEquals(0, db.GetTTL("old"));
        assertFalse(db.ExportJSON().contains("old"));
        db.Keys("k");
        assertEquals("KeyList [k, [live]]", run());
        db.GetExpiredKeys("e");
        assertEquals("ExpiredKeysRetrieved [e, [old]]", run());
        db.PurgeExpired();
        db.GetExpiredKeys("e");
        assertEquals("ExpiredKeysRetrieved [e, []]", run());
    }

    // auto cleanup
    private boolean purgedAfter(ExampleScreen target, int seconds) {
        target.db.ImportJSON(EXPIRED_ROW);
        target.events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        boolean changed = target.events.contains("DataChanged []");
        db.GetExpiredKeys("e");
        return run().equals("ExpiredKeysRetrieved [e, []]") && changed;
    }

    @Test
    public void autoCleanupPurgesEveryIntervalUntilStopped() {
        db.EnableAutoCleanup(60);
        // After 59 seconds nothing is purged; one more second makes 60 in total and the purge
        // runs, then it repeats 60 seconds later.
        assertFalse(purgedAfter(screen, 59));
        assertTrue(purgedAfter(screen, 1));
        assertTrue(purgedAfter(screen, 60));
        db.EnableAutoCleanup(0);
        // With an interval of 0 the purge stops: 120 seconds pass without one.
        assertFalse(purgedAfter(screen, 120));
    }

    @Test
    public void autoCleanupIsRestoredByANewComponent() {
        db.EnableAutoCleanup(30);
        ExampleScreen next = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        // The first component's timer is stopped, so the purge after 30 seconds can only come from
        // the new screen picking up the saved interval.
        db.EnableAutoCleanup(0);
        assertTrue(purgedAfter(next, 30));
    }

    // tables
    @Test
    public void setTableKeepsRowsApart() {
        // SetTable switches the table every later call uses, so counts differ per table.
        db.SetTable("other");
        db.Store("a", "1", false, 0, "");
        db.SetTable("data_table");
        assertEquals(0, db.Count());
        db.SetTable("other");
        assertEquals(1, db.Count());
    }

    @Test
    public void copyAndMergeTables() {
        db.Store("a", "1", false, 0, "");
        db.CopyTable("src");
        db.SetTable("src");
        db.BulkStore(new YailList("a", "b"), new YailList("2", "3"));
        db.SetTable("data_table");
        // Target a stays 1 under "ignore" while b=3 is added from src; "OVERWRITE" then replaces a
        // with 2. Both casings are accepted, while "keep" is refused.
        db.MergeTables("src", "ignore");
        assertEquals("Got [g, 1]", get("a"));
        assertEquals("Got [g, 3]", get("b"));
        db.MergeTables("src", "OVERWRITE");
        assertEquals("Got [g, 2]", get("a"));
        db.CopyTable("src");
        assertEquals("ErrorOccurred [Target table already exists]", screen.lastEvent());
        db.MergeTables("src", "keep");
        assertEquals("ErrorOccurred [Invalid conflict strategy]", screen.lastEvent());
        db.MergeTables("nope", "ignore");
        assertEquals("ErrorOccurred [Source table does not exist]", screen.lastEvent());
    }

    @Test
    public void renameDeleteAndListTables() {
        db.Store("a", "1", false, 0, "");
        db.SetTable("other");
        // Renaming the current table onto an existing name fails; later the current table follows
        // a rename, since a is still read after it.
        db.RenameTable("data_table");
        assertEquals("ErrorOccurred [New table name already exists]", screen.lastEvent());
        db.SetTable("data_table");
        db.RenameTable("renamed");
        assertTrue(Arrays.asList(db.ListTables()).containsAll(Arrays.asList("renamed", "other")));
        assertFalse(db.CheckTableExists("data_table"));
        assertEquals("Got [g, 1]", get("a"));
        // Deleting the current table makes data_table current again, which exists anew and takes
        // stores.
        db.DeleteTable("renamed");
        assertFalse(db.CheckTableExists("renamed"));
        assertTrue(db.CheckTableExists("data_table"));
        db.Store("b", "2", false, 0, "");
        assertTrue(db.Exists("b"));
        db.DeleteDatabase();
        assertFalse(db.CheckTableExists("other"));
        assertEquals(0, db.Count());
    }

    // table size
    @Test
    public void tableSizeIsRowsTimesHundredPlusCharacters() {
        db.Store("ab", "cde", false, 0, "f");
        db.GetTableSize("s");
        // 1 row × 100 + 2 ("ab") + 3 ("cde") + 1 ("f") = 106.
        assertEquals("TableSizeRetrieved [s, 106]", run());
    }

    // password
    @Test
    public void passwordOnPlainSqliteIsRefusedAndRemoved() {
        // On plain SQLite SetPassword fails with an error event and the database stays
        // unencrypted.
        db.SetPassword("it's");
        assertTrue(screen.lastEvent().startsWith("ErrorOccurred [SetPassword failed"));
        assertFalse(db.IsEncrypted());
        db.RemovePassword();
        assertFalse(db.IsEncrypted());
    }

    // CSV
    @Test
    public void exportCsvToAGivenPathNeedsWritePermission() {
        // An explicit path, even inside the app's own files directory, is refused with this error.
        db.ExportCSV(screen.getFilesDir() + "/out.csv");
        assertEquals("ErrorOccurred [No write permission]", screen.lastEvent());
    }

    @Test
    public void csvRoundTripKeepsCommasQuotesAndLineBreaks() {
        db.Store("a", "say \"hi\",\nbye", false, 0, "m\"");
        db.Store("b", "x", false, 0, "");
        // An empty path exports to bigdb_export.csv in the external files directory, which is the
        // file imported below.
        db.ExportCSV("");
        db.Clear();
        db.ImportCSV(screen.getExternalFilesDir(null) + "/bigdb_export.csv");
        assertEquals("Got [g, say \"hi\",\nbye]", get("a"));
        assertEquals("m\"", db.GetMetadata("a"));
        assertEquals(2, db.Count());
    }

    // JSON
    @Test
    public void jsonRoundTrip() {
        db.Store("a", "1", false, 0, "m");
        String json = db.ExportJSON();
        db.Clear();
        db.ImportJSON(json);
        assertEquals("Got [g, 1]", get("a"));
        assertEquals("m", db.GetMetadata("a"));
        db.ImportJSON("not json");
        assertTrue(screen.lastEvent().startsWith("ErrorOccurred [ImportJSON failed"));
    }

    // database file size
    @Test
    public void dbSizeIsTheFileSize() {
        // DBSize is the byte length of the bigdb.db file.
        assertEquals(screen.getDatabasePath("bigdb.db").length(), db.DBSize());
        assertTrue(db.DBSize() > 0);
    }

    // watchers
    @Test
    public void watchersHearStoreRenameAndDeleteUntilUnwatched() {
        db.Watch("a", "wa");
        db.Watch("b", "wb");
        db.Store("a", "1", false, 0, "");
        assertTrue(screen.events.contains("Got [wa, 1]"));
        db.RenameKey("a", "b");
        // RenameKey tells the new key's watcher the value and the old key's watcher an empty
        // value.
        assertTrue(screen.events.containsAll(Arrays.asList("Got [wb, 1]", "Got [wa, ]")));
        db.Delete("b");
        assertTrue(screen.events.contains("Got [wb, ]"));
        db.Unwatch("a", "wa");
        screen.events.clear();
        db.Store("a", "2", false, 0, "");
        // After Unwatch only DataChanged is fired, with no Got for tag wa.
        assertEquals("[DataChanged []]", screen.events.toString());
    }

    // upgrade an older database
    @Test
    public void versionOneDatabaseIsUpgraded() {
        // The file made by the screen in @Before is deleted so that the version 1 layout replaces
        // it.
        SQLiteDatabase.deleteDatabase(screen.getDatabasePath("bigdb.db"));
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(screen.getDatabasePath("bigdb.db"), null);
        old.execSQL("CREATE TABLE data_table (key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO data_table VALUES ('a', '1'), ('b', '2')");
        old.setVersion(1);
        // The old database is closed before a new screen makes BigDB open and upgrade it; metadata
        // and expiry working afterwards shows the missing columns were added.
        old.close();
        screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        db = screen.db;
        assertEquals("Got [g, 1]", get("a"));
        assertEquals("Got [g, 2]", get("b"));
        db.SetMetadata("a", "m");
        assertEquals("m", db.GetMetadata("a"));
        db.Expire("b", 100);
        assertTrue(db.GetTTL("b") > 98);
    }

    // data format option
    @Test
    public void dataFormatMatchesOnlyJsonAndCsv() {
        assertEquals(DataFormat.JSON, DataFormat.fromUnderlyingValue("json"));
        assertEquals("csv", DataFormat.fromUnderlyingValue("csv").toUnderlyingValue());
        // Matching is exact and case-sensitive; an unknown value gives null.
        assertNull(DataFormat.fromUnderlyingValue("JSON"));
    }
}
