/*
 * Checks that PopupActivity, built from its MakeIntent with title and message extras, shows both
 * texts and finishes only once its dialog is dismissed, and that a missing message makes it finish
 * right away.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.calrirel.camon.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsItsTitleAndMessageUntilDismissed() {
        Intent intent = PopupActivity.MakeIntent(app).putExtra("title", "Motion").putExtra("message", "Someone at the door");
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // The described text is also the assertion message, so a failure prints what was on
        // screen.
        String shown = AppHost.describe(activity);
        assertTrue(shown, shown.contains("Motion") && shown.contains("Someone at the door"));
        assertFalse(activity.isFinishing());
        AppHost.dialog().dismiss();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenTheMessageIsMissing() {
        // Only the title is set here, and the activity is expected to be finishing straight after
        // setup.
        Intent intent = PopupActivity.MakeIntent(app).putExtra("title", "Motion");
        assertTrue(Robolectric.buildActivity(PopupActivity.class, intent).setup().get().isFinishing());
    }
}
