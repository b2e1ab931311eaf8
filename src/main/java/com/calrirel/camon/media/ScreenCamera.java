package com.calrirel.camon.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrirel.camon.common.TimeStamp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen as a video source: a virtual display of the granted MediaProjection draws into an
 * ImageReader, whose RGBA images become NV21 frames like the camera's. The controls of a camera
 * (zoom, focus, torch...) have nothing to act on.
 */
public class ScreenCamera implements Camera {

    protected final String TAG = getClass().getSimpleName();

    /** The screen's id among the cameras. */
    public static final int ID = -2;

    /** The stop of the projection (by the user or the system) as a camera error. */
    public static final int ERROR_STOPPED = 100;

    private final Context mContext;
    private final Camera.FrameCallback mFrameCallback;
    private final MediaProjection mProjection;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private ImageReader mImageReader;
    private VirtualDisplay mDisplay;
    private Point mFrameSize;
    private byte[] mFrameData;
    private Surface mSurface;
    private volatile int mError;
    private volatile float mAverageFps;
    private long mStartTime;
    private long mFrameCount;

    public ScreenCamera(@NonNull Context context, @Nullable Camera.FrameCallback callback, @NonNull MediaProjection projection) {
        mContext = context;
        mFrameCallback = callback;
        mProjection = projection;
        mThread = new HandlerThread("screen_capture_thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // registered before any virtual display, as the platform requires
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.w(TAG, "screen capture stopped");
                mError = ERROR_STOPPED;
                if (mFrameCallback != null)
                    mFrameCallback.onCameraError(ERROR_STOPPED);
            }
        }, mHandler);
    }

    /** The frame sizes of the screen: whole, half and quarter, in multiples of 16. */
    public static List<Point> getSupportedPreviewSizes(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        List<Point> sizes = new ArrayList<>();
        for (int divider = 1; divider <= 4; divider *= 2)
            sizes.add(new Point(metrics.widthPixels / divider / 16 * 16, metrics.heightPixels / divider / 16 * 16));
        return sizes;
    }

    @Override
    public void start() {
    }

    /** The largest screen size that fits the requested one, else the smallest. */
    @Override
    public void open(int width, int height) throws IOException {
        List<Point> sizes = getSupportedPreviewSizes(mContext);
        mFrameSize = sizes.get(sizes.size() - 1);
        for (Point size : sizes) {
            if (size.x <= width && size.y <= height) {
                mFrameSize = size;
                break;
            }
        }
        if (mFrameSize.x <= 0 || mFrameSize.y <= 0)
            throw new IOException("cannot determine the screen size");
        mFrameData = new byte[mFrameSize.x * mFrameSize.y * 3 / 2];
        mImageReader = ImageReader.newInstance(mFrameSize.x, mFrameSize.y, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(this::onImageAvailable, mHandler);
        mDisplay = mProjection.createVirtualDisplay("screen", mFrameSize.x, mFrameSize.y,
                mContext.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, mHandler);
        if (mDisplay == null)
            throw new IOException("cannot capture the screen");
        Log.i(TAG, "screen resolution is " + mFrameSize.x + 'x' + mFrameSize.y);
    }

    @Override
    public void close() {
        if (mDisplay != null)
            mDisplay.release();
        if (mImageReader != null)
            mImageReader.close();
        mAverageFps = 0;
    }

    @Override
    public void release() {
        mProjection.stop();
        mThread.quitSafely();
    }

    /** The screen shows itself: a preview surface is only kept. */
    @Override
    public void setSurface(@Nullable Surface surface, int id, int w, int h, int rotation) {
        mSurface = surface;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public int getError() {
        return mError;
    }

    @Override
    public int getFrameFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public boolean isFront() {
        return false;
    }

    @Override
    public Point getFrameSize() {
        return mFrameSize;
    }

    @Override
    public float getZoom() {
        return 1;
    }

    @Override
    public void setZoom(float zoom) {
    }

    @Override
    public void setNightVision(boolean enable, int speed) {
    }

    @Override
    public void setFocusMode(String focusMode) {
    }

    @Override
    public void setExposureLock(boolean lock) {
    }

    @Override
    public void setWhiteBalanceLock(boolean lock) {
    }

    @Override
    public void autoFocus(int x, int y) {
    }

    @Override
    public boolean getTorch() {
        return false;
    }

    @Override
    public void setTorch(boolean on) {
    }

    @Override
    public float getAverageFps() {
        return mAverageFps;
    }

    private void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        long stamp = TimeStamp.getTimeStamp();
        Image.Plane plane = image.getPlanes()[0];
        rgbaToNV21(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride(), mFrameSize.x, mFrameSize.y, mFrameData);
        image.close();
        if (mFrameCallback != null)
            mFrameCallback.onFrameAvailable(mFrameData, stamp);
        if (mStartTime == 0) {
            mStartTime = SystemClock.elapsedRealtime();
            mFrameCount = 0;
        } else {
            mFrameCount++;
            long delta = SystemClock.elapsedRealtime() - mStartTime;
            if (delta >= 1000) {
                float fps = mFrameCount / (float) delta * 1000;
                mAverageFps = mAverageFps == 0 ? fps : (fps + mAverageFps * 4) / 5;
                mStartTime = 0;
            }
        }
    }

    /** BT.601 luma for every pixel, and V then U for each 2 x 2 block from its top left pixel. */
    static void rgbaToNV21(ByteBuffer rgba, int rowStride, int pixelStride, int width, int height, byte[] nv21) {
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * rowStride + x * pixelStride;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = chroma + (y / 2) * width + x;
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
