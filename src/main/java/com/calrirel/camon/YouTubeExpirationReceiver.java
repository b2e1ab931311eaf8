/*
 * Broadcast receiver that, on any intent it is delivered, passes its context to
 * SettingsActivity.checkYouTubeExpiration and then logs a debug line.
 */
package com.calrirel.camon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calrirel.camon.ui.SettingsActivity;

public class YouTubeExpirationReceiver extends BroadcastReceiver {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    public YouTubeExpirationReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsActivity.checkYouTubeExpiration(context);
        Log.d(TAG, "YouTube settings expired");
    }
}
