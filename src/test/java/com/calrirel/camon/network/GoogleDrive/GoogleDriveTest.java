/*
 * Walks the settings path for choosing a Drive account, then watches the service's Drive adapter.
 * Each screen is built by hand from the intent the previous screen started for a result, and each
 * result is passed back the same way. The chain runs from sign-in to GoogleDriveActivity, then to
 * SettingsActivity, then to MainActivity. The service's log callback then counts the adapter's
 * sign-in failures over at most 80 seconds of device time. Finally, removing the account and
 * restarting the adapter must clear the log line and stop the snapshots.
 */
package com.calrirel.camon.network.GoogleDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.R;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.IStreamServiceCallBack;
import com.calrirel.camon.services.StreamService;
import com.calrirel.camon.ui.GoogleDriveActivity;
import com.calrirel.camon.ui.MainActivity;
import com.calrirel.camon.ui.SettingsActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class GoogleDriveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSignsInTheAccountAndTheServicesAdapterReportsItsSignIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        StreamService service = AppHost.startService(app).get();
        IStreamService binder = IStreamService.Stub.asInterface(service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();

        // Settings > Google account: the sign-in screen, where the host's account picker answers
        main.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        // The settings fragment is the one placed in the content view, and its preferences are
        // looked up there.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("pref_drive_account").performClick();
        ShadowActivity.IntentForResult toDrive = shadowOf(settings).getNextStartedActivityForResult();
        GoogleDriveActivity drive = Robolectric.buildActivity(GoogleDriveActivity.class, toDrive.intent).setup().get();
        // A second of device time passes before the sign-in request is taken from the drive
        // activity.
        AppHost.idleFor(1000);
        ShadowActivity.IntentForResult toSignIn = shadowOf(drive).getNextStartedActivityForResult();
        // The sign-in result is an OK result whose googleSignInAccount extra holds an account made
        // from a plain account of type com.google.
        shadowOf(drive).receiveResult(toSignIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("cam@example.com", "com.google"))));
        assertTrue(drive.isFinishing());
        // The drive activity's own result code and intent are passed on to settings, after which
        // the account must be stored and shown as the preference's summary.
        shadowOf(settings).receiveResult(toDrive.intent, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        assertEquals("cam@example.com", SettingsActivity.getGoogleDriveAccount(app));
        assertEquals("cam@example.com", fragment.findPreference("pref_drive_account").getSummary().toString());
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // the adapter signs in after ten seconds; this host has no Play services, so sign-in fails,
        // is logged and tried again a minute later
        List<String> lines = new CopyOnWriteArrayList<>();
        // The callback is registered only after the settings steps. Lines may arrive off the test
        // thread, so the list tolerates access from several threads.
        binder.registerCallBack(new IStreamServiceCallBack.Stub() {
            @Override
            public void onLog(int priority, String message) {
                lines.add(priority + " " + message);
            }
        });
        // One delivered frame must make snapshots available to the adapter.
        HostCamera.deliver(HostCamera.frame(100));
        assertTrue("snapshots are made for the adapter", binder.isMJPEGAvailable());
        // Advances device time one second at a time and runs the background work, stopping after
        // two failure lines or 80 rounds. The count uses startsWith to end the loop; the exact
        // match below then checks the full message and its priority of -1.
        for (int i = 0; i < 80 && lines.stream().filter(line -> line.startsWith("-1 GoogleDrive: cannot sign in")).count() < 2; i++) {
            AppHost.idleFor(1000);
            HostCamera.idleBackground();
        }
        assertEquals(2, lines.stream().filter(line -> line.equals("-1 GoogleDrive: cannot sign in to the account")).count());
        // The main screen's log must show the failure message without the priority.
        assertEquals("GoogleDrive: cannot sign in to the account", ((TextView) main.findViewById(R.id.log)).getText().toString());
        // without an account the adapter closes, and its empty line clears the screen's
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_drive_account").commit();
        // With the account removed, restarting only the Drive adapter must make it close and clear
        // the screen's log.
        binder.restart("RESTART_DRIVE_ADAPTER");
        AppHost.idle();
        assertEquals("", ((TextView) main.findViewById(R.id.log)).getText().toString());
        assertTrue(!binder.isMJPEGAvailable());
    }
}
