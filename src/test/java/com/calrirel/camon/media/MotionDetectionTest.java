/*
 * Drives the service's motion detector with synthetic camera frames through HostCamera and reads
 * the result over the service's binder. Each frame draws a bright block on a dark frame and either
 * moves it or leaves it in place. The helper then waits past the detector's real-time limit and
 * advances the device clock, so a test sets both how many frames are seen and how much device time
 * passes. The tests cover the object size preference, small blocks in opposite corners of a 320 x
 * 240 frame, and the start delay, hold time and shaking device. The main screen's status line must
 * follow the result.
 */
package com.calrirel.camon.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.R;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.StreamService;
import com.calrirel.camon.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class MotionDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Left edge of the block in the default-size frame; it is kept between frames so that moving
    // frames shift it.
    private int mPosition;

    /**
     * A frame of the camera, ten a second: the detector looks at most at ten a second by the
     * real clock; each frame lets the given time pass on the device's clock.
     */
    private void frame(boolean moving, long ms) throws InterruptedException {
        byte[] frame = HostCamera.frame(40);
        // A moving frame shifts the block 16 pixels to the right, so the left edge goes 0, 16, and
        // so on up to 384, then wraps back to 0.
        if (moving)
            mPosition = (mPosition + 16) % 400;
        // a 200 x 200 block: larger than a medium object
        for (int y = 140; y < 340; y++)
            for (int x = 0; x < 200; x++)
                frame[y * HostCamera.WIDTH + mPosition + x] = (byte) 220;
        HostCamera.deliver(frame);
        Thread.sleep(110);
        AppHost.idleFor(ms);
    }

    @Test
    public void aBlockSmallerThanTheChosenObjectSizeIsNoMotion() throws Exception {
        // With large objects chosen, even this 200 x 200 block moving 16 pixels a frame must not
        // count as motion.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_motion_objects_size", "large").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        IStreamService binder = IStreamService.Stub.asInterface(AppHost.startService(app).get().onBind(null));
        frame(false, 11000);
        for (int i = 0; i < 5; i++)
            frame(true, 100);
        assertFalse(binder.isMotionDetected());
    }

    /** A 320 x 240 frame with a square block whose top-left corner is at the given pixel. */
    private static void smallFrame(int x0, int y0, int size, long ms) throws InterruptedException {
        // An NV21 buffer is 320 x 240 luma bytes followed by half as many interleaved chroma
        // bytes, 115200 in all. The chroma is set to 128, a neutral value, and the luma stays 0,
        // so the 220 block stands out.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
        // Each block row fills size bytes from x0 in luma row y. A size of 0 draws nothing, which
        // gives an empty frame.
        for (int y = y0; y < y0 + size; y++)
            Arrays.fill(frame, y * 320 + x0, y * 320 + x0 + size, (byte) 220);
        HostCamera.deliver(frame);
        Thread.sleep(110);
        AppHost.idleFor(ms);
    }

    @Test
    public void aSmallBlockGivesTheSameAnswerInEitherCornerOfTheFrame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_frame_size", "320x240")
                .putString("pref_motion_sensitivity", "high").putString("pref_motion_objects_size", "small").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        IStreamService binder = IStreamService.Stub.asInterface(AppHost.startService(app).get().onBind(null));
        smallFrame(0, 0, 0, 11000);
        // a 24 x 24 block jumping by its width changes 48 x 24 pixels: too low for a small object
        for (int size : new int[] {24, 32}) {
            // The second corner mirrors the first. For size 24, 312 - 48 = 264 and 232 - 24 = 208,
            // so the block at x 264 or 288 ends at x 312 and y 232, 8 pixels from the right and
            // bottom edges, just as the first corner is 8 pixels from the left and top.
            for (int[] corner : new int[][] {{8, 8}, {312 - 2 * size, 232 - size}}) {
                for (int i = 0; i < 4; i++)
                    smallFrame(corner[0] + i % 2 * size, corner[1], size, 100);
                // Only the 32-pixel block must count: it changes 64 x 32 pixels, against the 48 x
                // 24 called too low above.
                assertEquals(size + " at " + corner[0], size == 32, binder.isMotionDetected());
                // Eight seconds pass with no moving block between cases, more than the six still
                // seconds after which the last test sees motion end.
                smallFrame(0, 0, 0, 8000);
            }
        }
    }

    @Test
    public void aMovingBlockIsMotionButNotDuringTheStartDelayNorWhileTheDeviceShakes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A shadow accelerometer is registered so the service finds one to listen to. Its events
        // are sent by hand in the last loop.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        StreamService service = AppHost.startService(app).get();
        IStreamService binder = IStreamService.Stub.asInterface(service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status);

        for (int i = 0; i < 8; i++)
            frame(true, 1000);
        assertFalse("the start delay holds detection", binder.isMotionDetected());
        for (int i = 0; i < 5; i++)
            frame(false, 1000);
        assertFalse("still frames are no motion", binder.isMotionDetected());

        // Once the delay has passed, four moving frames with 100 ms of device time between them
        // must be detected.
        for (int i = 0; i < 4; i++)
            frame(true, 100);
        assertTrue(binder.isMotionDetected());
        // One more second of device time passes before the main screen's status is read.
        AppHost.idleFor(1000);
        assertTrue(status.getText().toString().contains("Motion: yes"));
        // Moving frames a second apart keep the event going; the six still seconds that follow end
        // it.
        for (int i = 0; i < 4; i++)
            frame(true, 1000);
        assertTrue("moving on holds the event", binder.isMotionDetected());
        for (int i = 0; i < 6; i++)
            frame(false, 1000);
        assertFalse("it ends after the hold time", binder.isMotionDetected());
        assertTrue(status.getText().toString().contains("Motion: no"));

        AppHost.idleFor(3000);
        for (int i = 0; i < 10; i++) {
            // The x acceleration alternates between 3 and 0 with gravity on z: i = 0 gives 3 and i
            // = 1 gives 0. After each event comes a moving frame with 300 ms of device time, and
            // detection must stay off throughout.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {(i + 1) % 2 * 3, 0, SensorManager.GRAVITY_EARTH}).build());
            frame(true, 300);
            assertFalse("a shaking device holds detection", binder.isMotionDetected());
        }
    }
}
