package com.calrirel.camon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The connections log: one row per stream the adapters report, with its start and stop times in
 * milliseconds (stop 0 while the stream runs).
 */
public class ConnectionsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "connections.db";
    private static final int DATABASE_VERSION = 1;

    private static ConnectionsDbHelper sInstance;

    private final Context mContext;

    /** One helper per application (a new application, as in each test, gets a new one). */
    public static synchronized ConnectionsDbHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new ConnectionsDbHelper(context.getApplicationContext());
        return sInstance;
    }

    private ConnectionsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE connections ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "host_name TEXT, "
                + "host_ip TEXT, "
                + "userAgent TEXT, "
                + "info TEXT, "
                + "start INTEGER NOT NULL, "
                + "stop INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS connections");
        onCreate(db);
    }
}
