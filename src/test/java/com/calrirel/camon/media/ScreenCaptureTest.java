/*
 * Tests the screen as a camera source. setUp writes ScreenCamera's id as the camera preference
 * before starting the service, so the service asks for screen capture from the start. The answer
 * helper plays the user's reply: it takes the request activity the service started, builds it, and
 * feeds a result for the platform's dialog back to it. Then it runs the main looper and
 * HostCamera's background work. One test refuses, restarts the camera and allows capture, sends
 * pictures, checks the frame rate, and checks that leaving keeps the service running. The other
 * refuses and checks the error, the log, and that leaving stops the service.
 */
package com.calrirel.camon.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.R;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.StreamService;
import com.calrirel.camon.ui.MainActivity;
import com.calrirel.camon.ui.ScreenCaptureRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class, HostCamera.Projection.class})
public class ScreenCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StreamService> service;
    private IStreamService binder;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        // The preference is written before the service starts, so the service opens the screen
        // source first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera", String.valueOf(ScreenCamera.ID)).commit();
        service = AppHost.startService(app);
        binder = IStreamService.Stub.asInterface(service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
    }

    /** The service asks for the capture; the user answers the platform's dialog. */
    private void answer(int result, Intent data) {
        // Takes the next activity started on the application, which must be the request activity,
        // so each call to answer uses up one request.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenCaptureRequestActivity.class.getName(), request.getComponent().getClassName());
        ScreenCaptureRequestActivity activity = Robolectric.buildActivity(ScreenCaptureRequestActivity.class, request).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, result, data);
        // The request activity must finish itself once the result arrives.
        assertTrue(activity.isFinishing());
        AppHost.idle();
        HostCamera.idleBackground();
    }

    @Test
    public void anAuthorizedScreenIsTheSourceAndItsPicturesReachTheService() throws Exception {
        // The screen is the last entry in the camera list, at the camera count minus one.
        int screens = binder.getNumberOfCameras() - 1;
        assertTrue(binder.isScreenCaptureAvailable());
        assertEquals(ScreenCamera.ID, binder.getCameraInfo(screens).getId());
        assertEquals("Screen", binder.getCameraInfo(screens).getName());

        // refused first, then the camera restarts and the capture is allowed
        answer(Activity.RESULT_CANCELED, null);
        // After the refusal the camera is restarted, which must make a new request for answer to
        // find.
        binder.restart("RESTART_CAMERA");
        HostCamera.idleBackground();
        answer(Activity.RESULT_OK, HostCamera.projectionGrant());
        assertEquals("", ((TextView) main.findViewById(R.id.log)).getText().toString());
        assertEquals(0, binder.getCameraError());
        assertTrue(binder.isScreenCaptureCamera());
        Point size = binder.getFrameSize();
        // The frame size is the first size the screen camera lists.
        assertEquals(binder.getCameraInfo(screens).getSizes().get(0), size);
        // Four bytes per pixel, so each picture is a full RGBA frame.
        byte[] picture = new byte[size.x * size.y * 4];
        // Twelve pictures arrive 100 ms apart, each filled with a different value from 0 to 220,
        // so that no two are alike.
        for (int i = 0; i < 12; i++) {
            Arrays.fill(picture, (byte) (i * 20));
            HostCamera.deliverScreen(picture);
            AppHost.idleFor(100);
        }
        AppHost.idleFor(1000);
        // Pictures every 100 ms of device time must average exactly 10 frames a second.
        assertEquals(10f, binder.getAverageFrameRate(), 0.01);

        // Back on the main screen opens a dialog. Confirming it finishes the activity, but while
        // capture is authorized the service must not stop itself.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertTrue(AppHost.describe(main).contains("keeps being captured"));
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
        assertFalse("the capture goes on", shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRefusedCaptureLeavesNoSourceAndLeavingStopsTheService() throws Exception {
        answer(Activity.RESULT_CANCELED, null);
        AppHost.idleFor(1000);
        assertEquals("The screen capture was not authorized", ((TextView) main.findViewById(R.id.log)).getText().toString());
        // Any nonzero error code passes, and without a source there is no frame size.
        assertTrue(binder.getCameraError() != 0);
        assertEquals(null, binder.getFrameSize());

        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertTrue(AppHost.describe(main).contains("not authorized"));
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // With nothing authorized, confirming the same dialog must make the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
