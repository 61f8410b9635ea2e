/*
 * Shows the smallest use of BigDB in tests: install the paused executor before building the
 * screen, call blocks on its db, then run the tasks and idle the main looper so the async Get and
 * Keys results reach ExampleScreen, which prints them.
 */
package in.quarirex.bigdb.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the example screen under Robolectric and uses a few blocks. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void start() {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        screen.db.Store("name", "Ada", false, 0, "");
        screen.db.Store("city", "London", false, 0, "");
        screen.db.Get("nameTag", "name");
        screen.db.Keys("keysTag");
        // Without these two steps the Get and Keys events would never be printed.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
