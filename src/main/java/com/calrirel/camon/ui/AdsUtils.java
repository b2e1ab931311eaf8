package com.calrirel.camon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.calrirel.camon.db.SettingsContentProvider;

public final class AdsUtils {
    private AdsUtils() {
    }

    // Debug constants
    private static final boolean DEBUG_ADS = false;
    private static final boolean RESET_CONSENT = false;
    private static final String ADS_DEVICE_ID = "CBC6745F6077880D9800C87364903122";

    // Consent information listener
    public interface ConsentListener {
        void onSuccess();

        void onFailure(int code, String message);
    }

    // Consent form listener
    private static class OnConsentFormDismissedListener implements ConsentForm.OnConsentFormDismissedListener {
        private final Activity activity;
        private final ConsentListener listener;

        public OnConsentFormDismissedListener(Activity activity, ConsentListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onConsentFormDismissed(@Nullable FormError formError) {
            // If there was an error then notify it and finish
            if (formError != null) {
                if (listener != null) {
                    listener.onFailure(formError.getErrorCode(), formError.getMessage());
                }

                return;
            }

            // If is GDPR but is not possible to show ads yet ask again for consent
            if (AdsUtils.isGDPR(activity) && !AdsUtils.canShowAds(activity)) {
                // Requires an AppCompatActivity, or this cast throws a ClassCastException.
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
                // The listener is bound to the activity's lifecycle, so it is removed when the
                // activity is destroyed.
                fragmentManager.setFragmentResultListener("fragment_ads_rationale", appCompatActivity, (requestKey, result) -> {
                    // Clearing the result stops a stored result from being delivered again to a
                    // listener registered later.
                    fragmentManager.clearFragmentResult(requestKey);
                    if (result.getBoolean("accepted", false)) {
                        // Accepting reopens the privacy options form. This repeats until the
                        // required consents are present or the user refuses.
                        AdsUtils.requestConsentInfoUpdate(activity, true, listener);
                    } else {
                        Intent intent = new Intent("com.calrirel.camon.services.STOP_SERVICE");
                        intent.setPackage("com.calrirel.camon");
                        activity.sendBroadcast(intent);

                        // Notify listener
                        if (listener != null) {
                            // The code -3 marks a refusal in the rationale dialog, separate from
                            // the form error codes.
                            listener.onFailure(-3, "Not accepted by user");
                        }
                    }
                });
                new AdsRationaleDialogFragment().show(fragmentManager, "fragment_ads_rationale");

                return;
            }

            // Ads are initialized
            AdsUtils.initialize(activity);

            // Notify listener
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * Initialize Google Mobile Ads SDK.
     *
     * @param context The context.
     */
    public static void initialize(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * Check the consent information. Call this method before attend any ad request.
     *
     * @param activity      The activity.
     * @param isGDPR        Show the privacy options form instead of the consent form.
     * @param consentListener The consent listener.
     */
    public static void requestConsentInfoUpdate(Activity activity, boolean isGDPR, ConsentListener consentListener) {
        // Consent parameters
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

        // Age of consent
        builder.setTagForUnderAgeOfConsent(false);

        // Consent listener
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, builder.build(), () -> {
            // The consent information state was updated.
            // The consent form dismiss listener
            OnConsentFormDismissedListener onConsentFormDismissedListener = new OnConsentFormDismissedListener(activity, consentListener);
            // The flag chooses which form is shown. onSuccess is reported only after that form is
            // dismissed, never directly from this callback.
            if (isGDPR) {
                // Show the privacy options form
                UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
            } else {
                // Load and show the consent form if is required
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, onConsentFormDismissedListener);
            }
        }, formError  -> {
            // Handle the error on the consent information.
            if (consentListener != null) {
                // No form was shown, so the SDK is not initialized on this path.
                consentListener.onFailure(formError.getErrorCode(), formError.getMessage());
            }
        });
    }

    /**
     * Check GDPR applies.
     *
     * @param context The context.
     */
    public static boolean isGDPR(Context context) {
        // When the key is missing it reads as 0, so the app treats GDPR as not applying.
        return SettingsContentProvider.getInt(context, "IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Check we can show ads.
     *
     * @return true if ads can be shown; false otherwise
     */
    public static boolean canShowAds(Context context) {
        // Load the IAB TCF settings
        final String strAdPurposeConsents = SettingsContentProvider.getString(context, "IABTCF_PurposeConsents", "");
        final String strAdPurposeLegitimate = SettingsContentProvider.getString(context, "IABTCF_PurposeLegitimateInterests", "");
        final String strAdVendorConsents = SettingsContentProvider.getString(context, "IABTCF_VendorConsents", "");
        final String strAdVendorLegitimate = SettingsContentProvider.getString(context, "IABTCF_VendorLegitimateInterests", "");
        // Vendor 755 is checked once and reused for every purpose.
        final boolean googleAdVendorConsent = hasAttribute(strAdVendorConsents, 755);
        final boolean googleAdVendorLegitimateInterest = hasAttribute(strAdVendorLegitimate, 755);
        // Purpose 1 needs explicit consent. Purposes 2, 7, 9 and 10 also pass through a legitimate
        // interest for both the purpose and vendor 755. Any missing key reads as "", so ads are
        // refused.
        return hasAttribute(strAdPurposeConsents, 1) && googleAdVendorConsent //Store and/or access information on a device
                && (hasAttribute(strAdPurposeConsents, 2) || (hasAttribute(strAdPurposeLegitimate, 2) && googleAdVendorLegitimateInterest)) //Select basic ads
                && (hasAttribute(strAdPurposeConsents, 7) || (hasAttribute(strAdPurposeLegitimate, 7) && googleAdVendorLegitimateInterest)) //Measure ad performance
                && (hasAttribute(strAdPurposeConsents, 9) || (hasAttribute(strAdPurposeLegitimate, 9) && googleAdVendorLegitimateInterest)) //Apply market research to generate audience insights
                && (hasAttribute(strAdPurposeConsents, 10) || (hasAttribute(strAdPurposeLegitimate, 10) && googleAdVendorLegitimateInterest)); //Develop and improve products
    }

    // Utility to check if there are consents
    private static boolean hasAttribute(String input, int index) {
        // Reads a 1-based position in a string of '0'/'1' flags, e.g. "1101" at index 3 is '0' and
        // gives false. A string shorter than the index, including an empty one, gives false.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }
}
