/*
 * Stand-in for Google's Mobile Ads SDK, which no registry serves in a usable version here.
 * No ad is ever loaded: initialize only records that the app asked for it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "ads initialized (stand-in, no ads are shown)");
    }
}
