package com.calrirel.camon;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for a camera device: one back camera "0" with a torch, whose capture requests are
 * recorded and whose ImageReader receives the NV21 frames a test hands in. Tests that use it run
 * with @Config(shadows = {HostCamera.FrameImage.class, HostCamera.RecordingSession.class}). With
 * HostCamera.Projection among the shadows too, it stands in for the screen's capture: the
 * platform's grant, and the RGBA pictures drawn into the virtual display.
 */
public final class HostCamera {

    /** The frame size the settings choose by default. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** Every repeating or single request the camera received, oldest first. */
    public static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();

    private static volatile byte[] sFrame;
    private static volatile Surface sScreen;

    private HostCamera() {
    }

    public static void install(Context context) {
        requests.clear();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .build());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** The last request, or null before any. */
    public static CaptureRequest lastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /**
     * Hands one NV21 frame of the current frame size to the camera's ImageReader and waits until
     * the camera's threads have handled it.
     */
    public static void deliver(byte[] nv21) {
        CaptureRequest request = lastRequest();
        if (request == null)
            throw new IllegalStateException("the camera captures nothing");
        sFrame = nv21;
        for (Surface target : request.getTargets()) {
            if (target.getClass().getName().contains("ImageReader")) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
                idleBackground();
                return;
            }
        }
        throw new IllegalStateException("no ImageReader among the capture targets");
    }

    /** What the platform's capture dialog returns when the user allows the capture. */
    public static Intent projectionGrant() {
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        return new Intent().putExtras(extras);
    }

    /** Draws one RGBA picture into the virtual display that captures the screen. */
    public static void deliverScreen(byte[] rgba) {
        sFrame = rgba;
        sScreen.unlockCanvasAndPost(sScreen.lockCanvas(null));
        idleBackground();
    }

    /** Runs what the background loopers hold; one that quits meanwhile (a released camera's) is left. */
    public static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // its thread ends
                }
            }
    }

    /** A frame of the default size in one grey level. */
    public static byte[] frame(int luma) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) luma);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    /** Planes of the frame handed in, in the semi-planar layout of a camera: Y, U (VU), V (VU). */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            byte[] frame = sFrame;
            int width = getWidth();
            if (getFormat() == PixelFormat.RGBA_8888)
                return new Image.Plane[] {plane(ByteBuffer.wrap(frame), width * 4, 4)};
            int lumaSize = width * getHeight();
            ByteBuffer y = ByteBuffer.wrap(frame, 0, lumaSize).slice();
            ByteBuffer vu = ByteBuffer.wrap(frame, lumaSize, frame.length - lumaSize).slice();
            return new Image.Plane[] {plane(y, width, 1), plane(vu.duplicate(), width, 2), plane(vu, width, 2)};
        }

        private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }

    /** Keeps the surface of the virtual display the projection draws into. */
    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        private MediaProjection mReal;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            sScreen = surface;
            return reflector(ProjectionReflector.class, mReal).createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** Records the requests; stopping one does nothing. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSessionImpl.CaptureCallback callback, Handler handler) {
            requests.add(request);
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSessionImpl.CaptureCallback callback, Handler handler) {
            requests.add(request);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
        }
    }
}
