/*
 * Drives the main screen with the stream service running and the camera from HostCamera, and
 * checks what reaches the camera and the screen. start() starts the service and then the activity,
 * and binder() reaches the service as a bound screen does. The camera side is read back through
 * the capture requests HostCamera records. The tests cover the status line and frame rate, each
 * control, a settings restart, pausing and leaving, refused consent and Wi-Fi off.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.R;
import com.calrirel.camon.media.CameraInfo;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.StreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Set by start().
    private ServiceController<StreamService> service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HostCamera.install(app);
    }

    // The service is started before the activity is set up, so the screen finds it already
    // running.
    private ActivityController<MainActivity> start() {
        service = AppHost.startService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        return main;
    }

    /** The service as a bound screen reaches it. */
    private IStreamService binder() {
        return IStreamService.Stub.asInterface(service.get().onBind(null));
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startsTheServiceInTheForegroundAndShowsItsFramesAndLog() {
        MainActivity activity = start().get();
        // The activity is expected to start StreamService itself and put it in the foreground with
        // a notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), started.getComponent().getClassName());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(status(activity).contains(":8080"));
        // Before any frame arrives the rate reads 0.0 fps.
        assertTrue(status(activity).contains("0.0 fps"));

        // 12 frames, one per 100 ms of scheduler time, followed by another second: the status
        // should then read 10.0 fps.
        for (int i = 0; i < 12; i++) {
            HostCamera.deliver(HostCamera.frame(100));
            AppHost.idleFor(100);
        }
        AppHost.idleFor(1000);
        assertTrue(status(activity), status(activity).contains("10.0 fps"));

        // The error is expected in both the log line and the status once the screen catches up.
        service.get().onCameraError(4);
        AppHost.idleFor(1000);
        assertEquals("Camera error 4", ((TextView) activity.findViewById(R.id.log)).getText().toString());
        assertTrue(status(activity).contains("Camera error 4"));
    }

    @Test
    public void everyControlReachesTheCamera() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.torch).performClick();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) HostCamera.lastRequest().get(CaptureRequest.FLASH_MODE));
        ((SeekBar) activity.findViewById(R.id.zoom)).setProgress(10);
        assertEquals(2000, HostCamera.lastRequest().get(CaptureRequest.SCALER_CROP_REGION).width());
        ((Spinner) activity.findViewById(R.id.focus_mode)).setSelection(1);
        // A Spinner reports its selection through a posted callback, so idle() lets it reach the
        // camera.
        AppHost.idle();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) HostCamera.lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        activity.findViewById(R.id.exposure_lock).performClick();
        assertTrue(HostCamera.lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));
        activity.findViewById(R.id.white_balance_lock).performClick();
        assertTrue(HostCamera.lastRequest().get(CaptureRequest.CONTROL_AWB_LOCK));

        // a tap on the preview's centre focuses there: a single request that starts the autofocus
        View preview = ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
        // The request at index before is the first one sent after the tap, so it is the tap's own
        // request that must start autofocus.
        int before = HostCamera.requests.size();
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
                (int) HostCamera.requests.get(before).get(CaptureRequest.CONTROL_AF_TRIGGER));
        MeteringRectangle area = HostCamera.requests.get(before).get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        Rect crop = HostCamera.requests.get(before).get(CaptureRequest.SCALER_CROP_REGION);
        // The first focus area's centre must lie within 2 units of the crop region's centre.
        assertEquals("the area is centred on the tap", crop.centerX(), area.getX() + area.getWidth() / 2, 2);
        assertEquals(crop.centerY(), area.getY() + area.getHeight() / 2, 2);

        // night vision: after more than ten seconds of dark frames the camera turns to night mode
        activity.findViewById(R.id.night_vision).performClick();
        // 24 frames one second apart give 24 s of scheduler time, more than the ten seconds
        // needed.
        for (int i = 0; i < 24; i++) {
            HostCamera.deliver(HostCamera.frame(10));
            AppHost.idleFor(1000);
        }
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_NIGHT, (int) HostCamera.lastRequest().get(CaptureRequest.CONTROL_SCENE_MODE));

        activity.findViewById(R.id.mute).performClick();
        assertTrue(binder().getMute());
    }

    /** The camera threads that run now (LiveCamera2's background threads). */
    private static long cameraThreads() {
        // getAllStackTraces lists only live threads, so a thread that has ended drops out of the
        // count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("camera2")).count();
    }

    @Test
    public void settingsHintsRestartTheCameraWithTheChosenSize() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<CameraInfo> cameras = settings.getParcelableArrayListExtra("Cameras");
        assertEquals("the camera and the screen", 2, cameras.size());
        assertEquals(2, cameras.get(0).getSizes().size());

        // The size is stored before the result comes back, as the settings screen would store it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_frame_size", "320x240").commit();
        long before = cameraThreads();
        // RESTART_CAMERA should reopen the camera at 320x240.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("RESTART_CAMERA", true));
        HostCamera.idleBackground();
        assertEquals(new Point(320, 240), binder().getFrameSize());
        // threads starts above before so that the loop runs at least once; it then polls every 50
        // ms, at most 40 times (2 s in all), until the old camera's thread is gone.
        long threads = before + 1;
        for (int i = 0; i < 40 && threads > before; i++) {
            Thread.sleep(50);
            threads = cameraThreads();
        }
        assertTrue("the closed camera's thread has ended", threads <= before);
    }

    @Test
    public void leavingSavesPowerAndBackKeepsTheServiceWhileExitStopsIt() {
        ActivityController<MainActivity> main = start();
        AppHost.createGlSurface((GLSurfaceView) ((FrameLayout) main.get().findViewById(R.id.preview)).getChildAt(0));
        AppHost.idle();
        // Once the GL surface exists the request has two targets; stopping the screen drops the
        // preview, and resuming brings it back.
        assertEquals("preview and frames", 2, HostCamera.lastRequest().getTargets().size());
        main.pause().stop();
        assertEquals("frames only", 1, HostCamera.lastRequest().getTargets().size());
        main.start().resume();
        assertEquals(2, HostCamera.lastRequest().getTargets().size());

        // Back finishes the screen but leaves the service running.
        main.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.get().isFinishing());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The exit button of a new screen finishes it and stops the service.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        again.findViewById(R.id.exit).performClick();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedConsentStopsTheServiceAndTheScreen() {
        // GDPR applies with nothing consented, so the screen asks again; the negative button stops
        // the service and finishes the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1).commit();
        MainActivity activity = start().get();
        AlertDialog rationale = (AlertDialog) AppHost.dialog();
        assertNotNull("consent is asked for again", rationale);
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiOffOffersItsSettings() {
        ((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is turned off before start(), so the screen should show a message about it.
        MainActivity activity = start().get();
        assertTrue(AppHost.describe(activity).contains("Wi-Fi is off"));
    }
}
