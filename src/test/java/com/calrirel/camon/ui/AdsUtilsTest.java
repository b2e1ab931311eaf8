/*
 * Checks AdsUtils' ad consent rules against the TCF strings kept in the default shared
 * preferences: whether GDPR applies, and which purpose and vendor bits, by consent or by
 * legitimate interest, let ads be shown.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A TCF bit string with the given 1-based positions set. */
    private static String bits(int... set) {
        // 800 characters, all '0' at first; bits(2, 5) sets the 2nd and 5th, giving "01001"
        // followed by zeros. A position of 0 or one above 800 throws.
        char[] bits = new char[800];
        Arrays.fill(bits, '0');
        for (int position : set)
            bits[position - 1] = '1';
        return new String(bits);
    }

    @Test
    public void adsNeedTheGooglePurposesByConsentOrLegitimateInterest() {
        assertFalse(AdsUtils.isGDPR(app));
        assertFalse("nothing stored, nothing allowed", AdsUtils.canShowAds(app));
        prefs.edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", bits(1, 2, 7, 9, 10))
                .putString("IABTCF_VendorConsents", bits(755)).commit();
        assertTrue(AdsUtils.isGDPR(app));
        assertTrue(AdsUtils.canShowAds(app));

        prefs.edit().putString("IABTCF_PurposeConsents", bits(1, 2, 9, 10))
                .putString("IABTCF_PurposeLegitimateInterests", bits(7)).commit();
        assertFalse("purpose 7 by interest needs the vendor's interest too", AdsUtils.canShowAds(app));
        prefs.edit().putString("IABTCF_VendorLegitimateInterests", bits(755)).commit();
        assertTrue(AdsUtils.canShowAds(app));

        // Moving the vendor consent bit from 755 to 754 is enough to refuse ads.
        prefs.edit().putString("IABTCF_VendorConsents", bits(754)).commit();
        assertFalse("storing on the device needs the vendor's consent", AdsUtils.canShowAds(app));
    }
}
