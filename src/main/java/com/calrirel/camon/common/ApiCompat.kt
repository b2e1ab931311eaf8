/*
 * Wraps Android component calls that use newer platform overloads (startForegroundService,
 * registerReceiver with flags, startForeground with a service type) in stateless static helpers
 * that each forward straight to the given component. @JvmStatic lets Java callers use them as
 * plain static methods. The three registerReceiver overloads differ only in the component type
 * they accept.
 */
package com.calrirel.camon.common

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.calrirel.camon.services.StreamService
import com.calrirel.camon.ui.MainActivity
import com.calrirel.camon.ui.SettingsActivity

object ApiCompat {
    @JvmStatic
    fun startForegroundService(activity: MainActivity, intent: Intent): ComponentName? {
        // The platform's ComponentName result, including null, is returned unchanged.
        return activity.startForegroundService(intent)
    }

    @JvmStatic
    fun registerReceiver(service: StreamService, broadcastReceiver: BroadcastReceiver?, intentFilter: IntentFilter, flags: Int): Intent? {
        // flags go to the platform untouched, so the caller decides the receiver's export flags.
        return service.registerReceiver(broadcastReceiver, intentFilter, flags)
    }

    @JvmStatic
    fun registerReceiver(activity: MainActivity, broadcastReceiver: BroadcastReceiver?, intentFilter: IntentFilter, flags: Int): Intent? {
        return activity.registerReceiver(broadcastReceiver, intentFilter, flags)
    }

    @JvmStatic
    fun registerReceiver(activity: SettingsActivity, broadcastReceiver: BroadcastReceiver?, intentFilter: IntentFilter, flags: Int): Intent? {
        return activity.registerReceiver(broadcastReceiver, intentFilter, flags)
    }

    @JvmStatic
    fun startForeground(service: StreamService, id: Int, notification: Notification, foregroundServiceType: Int) {
        // foregroundServiceType must fit the types declared for this service in the manifest, or
        // the platform rejects the call.
        service.startForeground(id, notification, foregroundServiceType)
    }
}
