/*
 * Shows and removes one app notification, whose tap action, sound, priority and persistence depend
 * on a type code. The constructor registers a high-importance channel on Android 8+ and builds a
 * single builder that every notify call reuses. Each notify call sets the changing fields, then
 * posts under one fixed id, so a new call replaces the shown notification and cancel removes it.
 * The sound is left out when the app's silent-notifications setting is on.
 */
package com.calrirel.camon.network.angelcam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calrirel.camon.R;
import com.calrirel.camon.ui.PopupActivity;
import com.calrirel.camon.ui.SettingsActivity;

public class AngelcamNotification {
    /**
     * Type codes for notify; any value other than TYPE_WIFI or TYPE_REGISTER falls into the
     * default branch.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_REGISTER = 2;

    public static final String CHANNEL_ID = "com.calrirel.camon.network.Angelcam.CHANNEL";
    /**
     * A single fixed id means only one of these notifications is visible at a time.
     */
    private static final int NOTIFICATION_ID = 0x1080;

    private final Context mContext;
    /**
     * Shared across notify calls: icon, colour, vibration and auto-cancel are set once here, while
     * notify resets every other field it uses on each call, so nothing carries over from an
     * earlier type.
     */
    private final NotificationCompat.Builder mBuilder;
    private final NotificationManager mNotificationManager;

    public AngelcamNotification(Context context) {
        mContext = context;

        // Create notification channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // If the manager is unavailable, no channel is created, and posting on Android 8+
            // relies on the channel already existing.
            if (notificationManager != null) {
                CharSequence name = mContext.getString(R.string.mango_notification_name);
                String description = mContext.getString(R.string.mango_notification_description);
                // On Android 8+ this channel importance governs alerting; the priority set in
                // notify only matters on older versions.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }

        }

        // Create notification builder
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setVibrate(new long[] { })
                .setSmallIcon(R.drawable.ic_cloud_upload)
                .setColor(ContextCompat.getColor(mContext, R.color.angelcamPrimary))
                .setAutoCancel(true)
                .setShowWhen(false);
        // Obtain NotificationManager
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * title fills the ticker and title, text the collapsed line, and description the expanded text
     * (none when null) and the popup message for TYPE_REGISTER.
     */
    public void notify(int type, String title, String text, String description) {
        // Stays null for the default type, so tapping that notification opens nothing.
        PendingIntent pendingIntent = null;
        // CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the popup
        // receives the current title and message extras.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        // The default type uses notification2; the Wi-Fi and register types switch to
        // notification1.
        Uri soundURI = Uri
                .parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notification2);
        int priority = NotificationCompat.PRIORITY_HIGH;
        boolean ongoing = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;

        switch (type) {
            case TYPE_WIFI:
                // Open WiFi settings
                Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                pendingIntent = PendingIntent.getActivity(mContext, 0, wifiSettings, flags);

                soundURI = Uri
                        .parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notification1);

                break;

            case TYPE_REGISTER:
                Intent popupActivity = PopupActivity.MakeIntent(mContext);
                popupActivity.putExtra("title", title);
                popupActivity.putExtra("message", description);
                pendingIntent = PendingIntent.getActivity(mContext, 0, popupActivity, flags);

                soundURI = Uri
                        .parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notification1);

                // Ongoing keeps the register notification from being swiped away until cancel() or
                // another notify call replaces it.
                ongoing = true;
                break;

            default:
                priority = NotificationCompat.PRIORITY_DEFAULT;
                break;
        }

        mBuilder.setContentIntent(pendingIntent)
                .setPriority(priority)
                .setSound(SettingsActivity.getSilentNotifications(mContext) ?
                        null : soundURI) // disable sound alerts
                .setOngoing(ongoing)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(description != null ?
                        new NotificationCompat.BigTextStyle().bigText(description) : null);

        // Show notification
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void cancel() {
        // Cancel notification
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
