/*
 * Checks that the stream service's AIDL interface works through parcels, as it would from another
 * process. remote() hides the local binder behind a forwarding Binder, so asInterface on it builds
 * the generated Proxy. The test calls getters and setters through that proxy, then registers a
 * callback wrapped the same way, so the log lines come back through parcels too.
 */
package com.calrirel.camon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostCamera;
import com.calrirel.camon.media.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class})
public class IStreamServiceTest {

    /** The binder as another process sees it: every call goes through a parcel. */
    private static IBinder remote(IBinder local) {
        // A null queryLocalInterface makes asInterface build a Proxy instead of returning the
        // stub; onTransact hands each parcel to the real binder's transact.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsAndCallbacksCrossAProcessBoundaryIntact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        StreamService service = AppHost.startService(app).get();
        IStreamService proxy = IStreamService.Stub.asInterface(remote(service.onBind(null)));
        // The class name shows that the calls below go through the Proxy.
        assertTrue(proxy.getClass().getName().endsWith("Proxy"));

        // CameraInfo crosses as a parcelable; index 1 is a second source named Screen, and index 2
        // is past the end and comes back null.
        CameraInfo camera = proxy.getCameraInfo(0);
        assertEquals(0, camera.getId());
        assertEquals(Arrays.asList(new Point(640, 480), new Point(320, 240)), camera.getSizes());
        assertEquals("Screen", proxy.getCameraInfo(1).getName());
        assertNull(proxy.getCameraInfo(2));
        assertEquals(new Point(640, 480), proxy.getFrameSize());
        assertEquals(8080, proxy.getServerPort());

        proxy.setZoom(2f);
        assertEquals(2f, proxy.getZoom(), 0);
        // The zoom reaches the capture request as a crop region 2000 wide.
        assertEquals(2000, HostCamera.lastRequest().get(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION).width());
        proxy.setMute(true);
        assertTrue(proxy.getMute());

        List<String> lines = new ArrayList<>();
        IStreamServiceCallBack.Stub callback = new IStreamServiceCallBack.Stub() {
            @Override
            public void onLog(int priority, String message) {
                lines.add(priority + " " + message);
            }
        };
        // The callback is wrapped too, so onLog's arguments are parceled on the way back.
        proxy.registerCallBack(IStreamServiceCallBack.Stub.asInterface(remote(callback)));
        service.onCameraError(3);
        AppHost.idle();
        // The expected first line is an empty message at priority 0, ahead of the camera error at
        // priority -1.
        assertEquals(Arrays.asList("0 ", "-1 Camera error 3"), lines);
    }
}
