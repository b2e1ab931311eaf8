/*
 * Exercises SettingsActivity through its preference fragment: each test picks values on the
 * screen, then reads them back through the static accessors and the result intent, whose boolean
 * extras say which part has to restart. Every test opens the screen through open, which passes two
 * cameras in MakeIntent so the camera and frame-size lists have entries. fragment finds the
 * PreferenceFragmentCompat placed in android.R.id.content, and result insists on RESULT_OK before
 * returning the intent. Further tests cover the reset confirmation for pref_mango_uuid, the
 * start-on-boot switch with its dialog, the log entry and the STOP_SERVICE broadcast.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.media.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        // Camera 0 lists two sizes and camera 1 only one, so switching camera must rebuild the
        // frame-size list, as the first test checks.
        ArrayList<CameraInfo> cameras = new ArrayList<>(Arrays.asList(
                new CameraInfo("Camera 0 (back)", 0, Arrays.asList(new Point(640, 480), new Point(320, 240))),
                new CameraInfo("Camera 1 (front)", 1, Arrays.asList(new Point(1280, 720)))));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.MakeIntent(app, cameras)).setup().get();
        AppHost.idle();
        return activity;
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Intent result(Activity activity) {
        // Every change in these tests is expected to leave RESULT_OK set; any other code fails
        // here before the extras are read.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void theAccessorsReadWhatTheScreenStoresAndChangesBecomeRestartHints() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat fragment = fragment(activity);
        ListPreference camera = fragment.findPreference("pref_camera");
        assertArrayEquals(new CharSequence[] {"Camera 0 (back)", "Camera 1 (front)"}, camera.getEntries());
        assertArrayEquals(new CharSequence[] {"640x480", "320x240"}, ((ListPreference) fragment.findPreference("pref_frame_size")).getEntries());

        // Values are camera ids as strings: choosing "1" swaps the size list to camera 1's single
        // 1280x720 entry, and getCameraId then returns the int 1.
        camera.setValue("1");
        assertArrayEquals(new CharSequence[] {"1280x720"}, ((ListPreference) fragment.findPreference("pref_frame_size")).getEntries());
        ((ListPreference) fragment.findPreference("pref_frame_size")).setValue("1280x720");
        assertEquals(1, SettingsActivity.getCameraId(app));
        assertEquals(new Point(1280, 720), SettingsActivity.getFrameSize(app));
        assertTrue(result(activity).getBooleanExtra("RESTART_CAMERA", false));

        // Text fields with nothing entered show an empty summary, not a placeholder.
        for (String key : new String[] {"pref_drive_account", "pref_youtube_title", "pref_flash_url", "pref_flash_stream_name", "pref_flash_username", "pref_flash_password"})
            assertEquals("nothing entered yet", "", fragment.findPreference(key).getSummary().toString());
        EditTextPreference password = fragment.findPreference("pref_flash_password");
        password.setText("secret");
        // The summary is masked, while the accessor returns the stored text unchanged.
        assertEquals("******", password.getSummary().toString());
        assertEquals("secret", SettingsActivity.getFlashPassword(app));
        ((EditTextPreference) fragment.findPreference("pref_flash_url")).setText("rtmp://127.0.0.1/live");
        assertEquals("rtmp://127.0.0.1/live", SettingsActivity.getFlashUrl(app));
        assertTrue(result(activity).getBooleanExtra("RESTART_FLASH_ADAPTER", false));
        ((EditTextPreference) fragment.findPreference("pref_drive_period")).setText("60");
        // The period is entered as text and read back as an int, and its summary appends the unit,
        // so 60 shows as "60 s".
        assertEquals(60, SettingsActivity.getGoogleDrivePeriod(app));
        assertEquals("60 s", fragment.findPreference("pref_drive_period").getSummary().toString());
        ((ListPreference) fragment.findPreference("pref_motion_objects_size")).setValue("large");
        assertEquals("large", SettingsActivity.getMotionDetectionObjectsSize(app));
        // Keys never touched fall back to their defaults: sensitivity medium and server port 8080.
        assertEquals("medium", SettingsActivity.getMotionDetectionSensitivity(app));
        assertEquals(8080, SettingsActivity.getServerPort(app));
    }

    @Test
    public void mangoResetClearsItsIdAndAsksForItsRestart() {
        // The id is written before the screen opens so the reset has a value to clear; afterwards
        // it must be an empty string, not a removed key, since the read uses a null default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_mango_uuid", "1234").commit();
        SettingsActivity activity = open();
        // The reset runs only after the positive button of the confirmation dialog this click
        // opens.
        fragment(activity).findPreference("pref_mango_reset").performClick();
        AppHost.idle();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_mango_uuid", null));
        assertTrue(result(activity).getBooleanExtra("RESTART_MANGO_ADAPTER", false));
    }

    @Test
    public void startOnBootChecksTheLauncherAndTheLogEntryOpensTheLog() {
        SettingsActivity activity = open();
        SwitchPreferenceCompat boot = fragment(activity).findPreference("pref_start_on_boot");
        // Turning the switch on first leaves it checked and shows a dialog about the launcher;
        // confirming that dialog turns the switch back off because no launcher is present on this
        // host.
        boot.performClick();
        AppHost.idle();
        assertTrue(boot.isChecked());
        assertTrue(AppHost.describe(activity).contains("install Camon Launcher"));
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse("no launcher, no start on boot", boot.isChecked());

        fragment(activity).findPreference("pref_connections_log").performClick();
        assertEquals(ConnectionsLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopServiceClosesTheScreen() {
        SettingsActivity activity = open();
        // The broadcast is limited to the app's own package with setPackage, and the open screen
        // is expected to finish on receiving it.
        app.sendBroadcast(new Intent("com.calrirel.camon.services.STOP_SERVICE").setPackage(app.getPackageName()));
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
