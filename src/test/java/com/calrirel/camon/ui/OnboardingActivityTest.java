/*
 * Drives OnboardingActivity under Robolectric through a first run and a later launch, reading its
 * state from the pager, the action button and two boolean settings in SettingsContentProvider. The
 * first test relies on those settings persisting in the test application, so the second launch
 * inside the same test sees the flags the first run wrote. The second test checks that Back on the
 * first page leaves the agreement flag unset and starts nothing.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.R;
import com.calrirel.camon.db.SettingsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunWalksThePagesAndALaterLaunchSkipsThem() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.onboardingViewPager);
        Button button = activity.findViewById(R.id.buttonOnboardingAction);
        // Before agreeing, user input on the pager is off, so the button is the only way past page
        // 0.
        assertFalse("swiping waits for the agreement", pager.isUserInputEnabled());

        button.performClick();
        AppHost.idle();
        assertTrue(SettingsContentProvider.getBoolean(app, "pref_legal_agreed", false));
        assertTrue(pager.isUserInputEnabled());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", button.getText().toString());

        // Back from page 1 steps the pager back to page 0 rather than closing, unlike Back on page
        // 0 in the other test.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // Page 4 is reached with smoothScroll false, so the pager switches straight to it and the
        // label can then be read.
        pager.setCurrentItem(4, false);
        AppHost.idle();
        assertEquals("Start", button.getText().toString());
        button.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(SettingsContentProvider.getBoolean(app, "pref_app_started", false));
        assertEquals(StartupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new launch with both flags set finishes at once and forwards to StartupActivity
        // without showing the pages.
        OnboardingActivity later = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(later.isFinishing());
        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnTheFirstPageClosesWithoutAgreeing() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(SettingsContentProvider.getBoolean(app, "pref_legal_agreed", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
