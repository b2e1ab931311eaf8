/*
 * Runs the main screen and the stream service against a local test server (HostRtmpServer) and
 * checks live streaming end to end. start() stores a live URL and stream name, starts the service
 * and builds the activity. streamUntil() then feeds moving camera frames, advancing both the
 * scheduler clock and real time, until a condition on the log line, the binder or the connections
 * table holds. The first test goes on air, suspends with the live box, rebuilds the adapter from
 * settings and restarts the camera. The second points at a closed port and follows the retries and
 * the cleared log.
 */
package com.calrirel.camon.network.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.HostCodecs;
import com.calrirel.camon.HostRtmpServer;
import com.calrirel.camon.R;
import com.calrirel.camon.db.ConnectionsDbHelper;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.IStreamServiceCallBack;
import com.calrirel.camon.services.StreamService;
import com.calrirel.camon.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class LiveStreamTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Set by start(), which each test calls first; tearDown() destroys it.
    private ServiceController<StreamService> service;
    private MainActivity main;
    // Frames sent so far; each one moves the bright block 8 pixels further across the picture.
    private int mFrame;

    @After
    public void tearDown() {
        // Relies on start() having run; destroying the service after each test means the next test
        // starts a fresh one.
        service.destroy();
    }

    @Before
    public void setUp() {
        // Granted before start() runs, so the service and screen already hold both permissions
        // when they first start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HostCamera.install(app);
        HostCodecs.install();
    }

    /** With a live URL set, the main screen runs the service. */
    private void start(String url) throws Exception {
        // commit() writes synchronously, unlike apply(), so the service started next reads the new
        // URL and name.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_flash_url", url).putString("pref_flash_stream_name", "key").commit();
        service = AppHost.startService(app);
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
    }

    private IStreamService binder() {
        // In the same process asInterface returns the local stub, so these calls skip the parcels
        // that IStreamServiceTest routes them through.
        return IStreamService.Stub.asInterface(service.get().onBind(null));
    }

    private String logLine() {
        return ((TextView) main.findViewById(R.id.log)).getText().toString();
    }

    /** Camera frames at 10 fps, in real time, until the condition holds (at most 15 s). */
    private void streamUntil(BooleanSupplier condition) throws InterruptedException {
        // The 15 s deadline is real time; at 100 ms of sleep per frame it allows about 150 frames,
        // each also advancing the scheduler by 100 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            byte[] frame = HostCamera.frame(16);
            // a block moving over the picture
            for (int y = 100; y < 200; y++)
                for (int x = 0; x < 100; x++)
                    frame[y * HostCamera.WIDTH + (x + mFrame * 8) % HostCamera.WIDTH] = (byte) 235;
            mFrame++;
            HostCamera.deliver(frame);
            // the device's clock goes on with the real one
            AppHost.idleFor(100);
            Thread.sleep(100);
        }
        // The condition is checked once more, so a timeout fails here with the last log line in
        // the message.
        assertTrue("in time; the log shows " + logLine(), condition.getAsBoolean());
    }

    @Test
    public void streamsToTheServerLogsTheStreamAndLiveOffOnStopsAndResumesIt() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (HostRtmpServer server = new HostRtmpServer()) {
            long started = System.currentTimeMillis();
            start(server.url());
            streamUntil(() -> logLine().startsWith("Live: on air at 127.0.0.1"));
            // The whole wait, timed from before start(), must stay under 10 s of real time.
            assertTrue("the first attempt finds the encoder", System.currentTimeMillis() - started < 10000);
            // Two connection rows still open (stop = 0); the binder then reports one video and one
            // audio stream.
            streamUntil(() -> count("stop = 0") == 2);
            assertTrue(binder().isFlashConnected());
            assertTrue(binder().isH264Available());
            assertEquals(1, binder().getNumberOfStreams());
            assertEquals(1, binder().getNumberOfAudioStreams());
            // Waits until the service reports a video bitrate above zero.
            streamUntil(() -> bitrate() > 0);

            // Clicking the live box while on air suspends the stream.
            main.findViewById(R.id.live).performClick();
            assertTrue(binder().isFlashSuspended());
            // Both rows are now closed, with a stop later than their start.
            streamUntil(() -> count("stop > start") == 2);
            assertEquals(0, binder().getNumberOfStreams());
            // The server's probe of the stream named "key" lists an aac audio and an h264 video
            // track; sorting makes the check independent of their order.
            assertEquals("aac,audio\nh264,video", sorted(server.probe("key")));

            // Settings changes the stream name: the rebuilt adapter goes on air, and so does the box
            main.findViewById(R.id.settings).performClick();
            // The settings screen is started for a result, and its intent is needed to hand a
            // result back.
            Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_flash_stream_name", "again").commit();
            // With RESTART_FLASH_ADAPTER the rebuilt adapter is expected unsuspended and the live
            // box checked at once.
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("RESTART_FLASH_ADAPTER", true));
            assertFalse(binder().isFlashSuspended());
            assertTrue(((CheckBox) main.findViewById(R.id.live)).isChecked());
            streamUntil(() -> count("stop = 0") == 2);
            main.findViewById(R.id.live).performClick();
            // Closed rows add up across the test: two from "key" and two from "again".
            streamUntil(() -> count("stop > start") == 4);
            assertEquals("aac,audio\nh264,video", sorted(server.probe("again")));

            // a new frame size with autostart off: the box shows the rebuilt adapter's suspension
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_flash_autostart", false).commit();
            // This click resumes the stream suspended just above, so two rows are open again.
            main.findViewById(R.id.live).performClick();
            streamUntil(() -> count("stop = 0") == 2);
            main.findViewById(R.id.settings).performClick();
            settings = shadowOf(main).getNextStartedActivityForResult().intent;
            // RESTART_CAMERA with autostart off: the box goes unchecked and the log rests at
            // "Live: ready" until the next click puts the stream back on air.
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("RESTART_CAMERA", true));
            assertFalse(((CheckBox) main.findViewById(R.id.live)).isChecked());
            streamUntil(() -> logLine().equals("Live: ready"));
            main.findViewById(R.id.live).performClick();
            streamUntil(() -> count("stop = 0") == 2);
        }
    }

    private static String sorted(String lines) {
        // The TreeSet orders the lines and drops repeats, so "h264,video\naac,audio" becomes
        // "aac,audio\nh264,video".
        return String.join("\n", new java.util.TreeSet<>(java.util.Arrays.asList(lines.split("\n"))));
    }

    private int bitrate() {
        try {
            // RemoteException is checked and a BooleanSupplier lambda cannot throw it, so it is
            // rethrown as an AssertionError that fails the test.
            return binder().getVideoBitrate();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private int count(String where) {
        // where is pasted in as the WHERE clause. COUNT(*) always yields one row, read from column
        // 0, and try-with-resources closes the cursor.
        try (Cursor c = ConnectionsDbHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM connections WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aRefusedServerShowsItsErrorAndIsTriedAgain() throws Exception {
        int port;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
        // connections to it are refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start("rtmp://127.0.0.1:" + port + "/live");
        // A copy-on-write list lets the callback add lines while streamUntil streams over them.
        List<String> lines = new CopyOnWriteArrayList<>();
        binder().registerCallBack(new IStreamServiceCallBack.Stub() {
            @Override
            public void onLog(int priority, String message) {
                // Stored as priority, space, message; errors arrive with priority -1.
                lines.add(priority + " " + message);
            }
        });
        // At least two error lines show that the refused connection was tried again.
        streamUntil(() -> lines.stream().filter(line -> line.startsWith("-1 Live: connection error")).count() >= 2);
        assertTrue(logLine().startsWith("Live: "));
        assertFalse(binder().isFlashConnected());

        // no live URL any more: the adapter closes and its empty line clears the screen's
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_flash_url").commit();
        binder().restart("RESTART_FLASH_ADAPTER");
        // the closed adapter's thread ends, and a collection comes before the main thread takes its line
        Thread.sleep(100);
        System.gc();
        streamUntil(() -> logLine().isEmpty());
    }
}
