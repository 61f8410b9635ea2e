/*
 * Acts as the app's screen in tests: onCreate builds one BigDB bound to it, and every event that
 * component dispatches becomes one line of text, printed and kept in order so tests can check the
 * last one or search them all.
 */
package in.quarirex.bigdb.example;

import android.os.Bundle;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import in.quarirex.bigdb.BigDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An app's screen: it creates BigDB as a screen creates its components, and prints each event it receives. */
public class ExampleScreen extends Form {
    public BigDB db;
    /** Each event as printed, e.g. "Got [tag, value]". */
    public final List<String> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new BigDB(this);
    }

    @Override
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // deepToString also expands arrays nested in the arguments.
        String event = eventName + " " + Arrays.deepToString(args);
        System.out.println(event);
        events.add(event);
    }

    public String lastEvent() {
        // Gives "" when nothing has fired, so comparisons fail instead of throwing.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }
}
