package com.calrirel.camon.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

/**
 * Serves the default shared preferences to every process of the app. The static accessors go
 * through the provider, so a value put in one process is what the others read.
 */
public class SettingsContentProvider extends ContentProvider {

    private static final Uri CONTENT_URI = Uri.parse("content://com.calrirel.camon.settings");

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Bundle extras = new Bundle();
        extras.putBoolean(key, defaultValue);
        return call(context, "getBoolean", key, extras).getBoolean(key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        Bundle extras = new Bundle();
        extras.putBoolean(key, value);
        call(context, "putBoolean", key, extras);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        Bundle extras = new Bundle();
        extras.putInt(key, defaultValue);
        return call(context, "getInt", key, extras).getInt(key);
    }

    public static String getString(Context context, String key, String defaultValue) {
        Bundle extras = new Bundle();
        extras.putString(key, defaultValue);
        return call(context, "getString", key, extras).getString(key);
    }

    private static Bundle call(Context context, String method, String key, Bundle extras) {
        return context.getContentResolver().call(CONTENT_URI, method, key, extras);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The extras hold the default (get) or the value (put) under the key. */
    @Override
    public Bundle call(String method, String key, Bundle extras) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle result = new Bundle();
        switch (method) {
            case "getBoolean":
                result.putBoolean(key, prefs.getBoolean(key, extras.getBoolean(key)));
                break;
            case "putBoolean":
                prefs.edit().putBoolean(key, extras.getBoolean(key)).apply();
                break;
            case "getInt":
                result.putInt(key, prefs.getInt(key, extras.getInt(key)));
                break;
            case "getString":
                result.putString(key, prefs.getString(key, extras.getString(key)));
                break;
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
