/*
 * Lists all logged connections, newest first, from a cursor kept for the activity's lifetime. Each
 * item shows host, info and a start and stop line, and a tap opens ConnectionDetailsActivity with
 * that row's id. When the table is empty on first creation, an explanatory dialog is shown.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrirel.camon.R;
import com.calrirel.camon.db.ConnectionsDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionsLogActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * The activity owns this cursor: it opens it in onCreate and closes it in onDestroy, and the
     * adapter reads from it while the list is shown.
     */
    private Cursor mCursor;

    public static Intent MakeIntent(Context context) {
        return new Intent(context, ConnectionsLogActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections_log);

        SQLiteDatabase db = ConnectionsDbHelper.getInstance(this).getReadableDatabase();
        // CursorAdapter requires a column named _id, which is why the projection includes it.
        // Sorting by "start DESC" puts the newest connection first.
        mCursor = db.query("connections",
                new String[] {"_id",
                        "host_name",
                        "info",
                        "start",
                        "stop"},
                null, null,null,
                null, "start DESC");

        ListView list = findViewById(R.id.list);
        list.setAdapter(new LogCursorAdapter(this, mCursor));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ConnectionDetailsActivity.class);
            // id is the adapter's item id, which is the row's _id, so it matches the lookup in
            // ConnectionDetailsActivity.
            intent.putExtra("ID", id);
            startActivity(intent);
        });

        // On recreation the fragment manager restores a dialog that was already shown, so skipping
        // it when savedInstanceState is set avoids a second copy.
        if (savedInstanceState == null && mCursor.getCount() == 0)
            new EmptyConnectionsLogDialogFragment().show(
                    getSupportFragmentManager(), "fragment_empty_connections_log");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCursor.close();
    }

    private class LogCursorAdapter extends CursorAdapter {

        private LogCursorAdapter(Context context, Cursor c) {
            // Passing false registers no content observer, so the list is a snapshot taken in
            // onCreate.
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            // The inflated view is not attached here because the ListView adds it itself.
            return LayoutInflater.from(context).inflate(R.layout.item_connection, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView host = view.findViewById(R.id.host);
            TextView info = view.findViewById(R.id.info);
            TextView timestamp = view.findViewById(R.id.timestamp);

            String host_name = c.getString(c.getColumnIndexOrThrow("host_name"));
            String log_info = c.getString(c.getColumnIndexOrThrow("info"));
            long start = c.getLong(c.getColumnIndexOrThrow("start"));
            long stop = c.getLong(c.getColumnIndexOrThrow("stop"));

            host.setText(host_name);
            info.setText(log_info);

            String start_str = SimpleDateFormat.getDateTimeInstance().format(new Date(start));
            // A stop of 0 gives an empty end string. The resource is then formatted with the start
            // string first and the stop string second.
            String stop_str = stop == 0 ? "" : SimpleDateFormat.getDateTimeInstance().format(new Date(stop));
            timestamp.setText(getString(R.string.log_connections_time_info, start_str, stop_str));
        }
    }
}
