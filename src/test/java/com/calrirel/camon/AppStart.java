/*
 * Walks the app's launch path screen by screen on the Robolectric host and prints what each screen
 * shows, so the printed output is the result rather than assertions. Each screen is started from
 * the intent the one before it left behind. The host camera and the stream service are put in
 * place before the screens that use them.
 */
package com.calrirel.camon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app from its launcher activity, as a user would, and prints what each screen shows
 * from the first run to the main screen. The host gives it a camera that delivers frames and
 * creates the service the main screen binds. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostCamera.install(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Taps until onboarding finishes itself, so the loop relies on the taps eventually closing
        // it; a closing screen is not printed again.
        Activity onboarding = start(launch);
        Button button = onboarding.findViewById(R.id.buttonOnboardingAction);
        while (!onboarding.isFinishing()) {
            System.out.println("  the user taps " + button.getText());
            button.performClick();
            AppHost.idle();
            if (!onboarding.isFinishing())
                show(onboarding);
        }

        Activity startup = start(shadowOf(onboarding).getNextStartedActivity());
        // The startup screen starts the permissions screen for a result, so its intent comes from
        // the for-result queue.
        ShadowActivity.IntentForResult ask = shadowOf(startup).getNextStartedActivityForResult();
        Activity permissions = start(ask.intent);
        String[] requested = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        System.out.println("  the system asks for " + Arrays.toString(requested) + "; the user grants them");
        // Granted on the application first, so later permission checks agree with the result
        // passed in below.
        shadowOf(app).grantPermissions(requested);
        int[] granted = new int[requested.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode, requested, granted);
        // The same intent is handed back so the shadow matches this result to the startup screen's
        // pending request.
        shadowOf(startup).receiveResult(ask.intent, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());

        Intent main = shadowOf(startup).getNextStartedActivity();
        // Must come before the main screen starts, since only later bindService calls receive the
        // service's binder.
        AppHost.startService(app);
        Activity activity = start(main);
        System.out.println("  the camera delivers frames for two seconds");
        // Twenty frames 100 ms apart make two seconds, at grey levels 0, 10, and so on up to 190.
        for (int i = 0; i < 20; i++) {
            HostCamera.deliver(HostCamera.frame(i * 10));
            AppHost.idleFor(100);
        }
        show(activity);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Resolves the activity class the intent names; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        AppHost.idle();
        show(controller.get());
        return controller.get();
    }

    private static void show(Activity activity) {
        System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : "") + ":"
                + AppHost.describe(activity));
    }
}
