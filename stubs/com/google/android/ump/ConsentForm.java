/*
 * Stand-in for the consent form of Google's User Messaging Platform SDK (not served here).
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
