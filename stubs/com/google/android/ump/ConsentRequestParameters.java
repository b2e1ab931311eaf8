/*
 * Stand-in for the request parameters of Google's User Messaging Platform SDK (not served here).
 * No consent server is asked, so the parameters carry nothing.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
