/*
 * Fills the connections table directly and checks the log screen. Rows are expected newest first,
 * a tap opens the details of the row tapped, and an empty table brings up a dialog whose dismissal
 * closes the screen.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.R;
import com.calrirel.camon.db.ConnectionsDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsLogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one row with a fixed user agent and info; a stop of 0 marks a stream still running,
     * shown as "-" in the details.
     */
    private void row(String host, String ip, long start, long stop) {
        ContentValues values = new ContentValues();
        values.put("host_name", host);
        values.put("host_ip", ip);
        values.put("userAgent", "FMS/3,0,1,123");
        values.put("info", "h264");
        values.put("start", start);
        values.put("stop", stop);
        ConnectionsDbHelper.getInstance(app).getWritableDatabase().insert("connections", null, values);
    }

    @Test
    public void listsTheStreamsNewestFirstAndATapShowsOne() {
        row("older.example", "192.0.2.1", 1000000L, 2000000L);
        row("newer.example", "192.0.2.2", 3000000L, 0);
        ConnectionsLogActivity activity = Robolectric.buildActivity(ConnectionsLogActivity.class).setup().get();
        AppHost.idle();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The host whose stream started later is listed before the other.
        assertTrue(AppHost.describe(activity).indexOf("newer.example") < AppHost.describe(activity).indexOf("older.example"));

        // Position 1 is the older row because the newer one is listed first; the details screen is
        // built from the intent the tap started.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        ConnectionDetailsActivity shown = Robolectric.buildActivity(ConnectionDetailsActivity.class, details).setup().get();
        assertEquals("older.example", ((TextView) shown.findViewById(R.id.host)).getText().toString());
        assertEquals("192.0.2.1", ((TextView) shown.findViewById(R.id.ip)).getText().toString());
        assertEquals("FMS/3,0,1,123", ((TextView) shown.findViewById(R.id.user_agent)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ConnectionDetailsActivity running = Robolectric.buildActivity(ConnectionDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("a running stream has no stop yet", "-", ((TextView) running.findViewById(R.id.stop)).getText().toString());
    }

    @Test
    public void anEmptyLogSaysSoAndCloses() {
        ConnectionsLogActivity activity = Robolectric.buildActivity(ConnectionsLogActivity.class).setup().get();
        AppHost.idle();
        assertTrue(AppHost.describe(activity).contains("The log is empty."));
        AppHost.dialog().dismiss();
        AppHost.idle();
        // Dismissing the dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
