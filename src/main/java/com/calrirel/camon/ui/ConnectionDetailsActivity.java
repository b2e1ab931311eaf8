/*
 * Shows one row of the connections table. The row id arrives as the long extra "ID"; when present,
 * the activity queries that row by _id and fills six text views with host name, IP, user agent,
 * info, start and stop. A missing extra, or an id that matches no row, leaves the views as
 * inflated.
 */
package com.calrirel.camon.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrirel.camon.R;
import com.calrirel.camon.db.ConnectionsDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_details);

        // -1 marks a missing extra. ConnectionsLogActivity passes the list item id, which a
        // CursorAdapter takes from the _id column.
        long ID = getIntent().getLongExtra("ID", -1);
        if (ID != -1)
        {
            SQLiteDatabase db = ConnectionsDbHelper.getInstance(this).getReadableDatabase();
            // The id is passed as a bound argument for the "_id = ?" selection rather than joined
            // into the SQL text.
            Cursor c = db.query("connections",
                    new String[]{"_id",
                            "host_name",
                            "host_ip",
                            "userAgent",
                            "info",
                            "start",
                            "stop"},
                    "_id = ?",
                    new String[]{String.valueOf(ID)},
                    null, null, null);

            // Only the first matching row is read; with no match, the views are not touched.
            if (c.moveToNext())
            {
                TextView host = findViewById(R.id.host);
                TextView ip = findViewById(R.id.ip);
                TextView ua = findViewById(R.id.user_agent);
                TextView info = findViewById(R.id.info);
                TextView start = findViewById(R.id.start);
                TextView stop = findViewById(R.id.stop);

                String host_name = c.getString(c.getColumnIndexOrThrow("host_name"));
                String host_ip = c.getString(c.getColumnIndexOrThrow("host_ip"));
                String user_agent = c.getString(c.getColumnIndexOrThrow("userAgent"));
                String log_info = c.getString(c.getColumnIndexOrThrow("info"));
                long start_ts = c.getLong(c.getColumnIndexOrThrow("start"));
                long stop_ts = c.getLong(c.getColumnIndexOrThrow("stop"));

                host.setText(host_name);
                ip.setText(host_ip);
                ua.setText(user_agent);
                info.setText(log_info);
                // Date takes epoch milliseconds, and getDateTimeInstance formats them in the
                // default locale's date and time style.
                start.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(start_ts)));
                // A stop value of 0 is treated as no recorded end and shown as "-".
                stop.setText(stop_ts == 0 ? "-" : SimpleDateFormat.getDateTimeInstance().format(new Date(stop_ts)));
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }
}
