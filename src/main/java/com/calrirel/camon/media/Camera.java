package com.calrirel.camon.media;

import android.graphics.Point;
import android.view.Surface;

import java.io.IOException;

/**
 * A video source of the stream service. open() starts the frames, which reach the FrameCallback
 * on the source's own thread; close() stops them and release() frees the device.
 */
public interface Camera {

    interface FrameCallback {
        /** A frame in getFrameFormat(); the buffer is reused once the call returns. */
        void onFrameAvailable(byte[] data, long timestamp);

        void onCameraError(int error);
    }

    void start();

    void open(int width, int height) throws IOException;

    void close();

    void release();

    void setSurface(Surface surface, int id, int width, int height, int rotation) throws IOException;

    Surface getSurface();

    void pause() throws IOException;

    void resume() throws IOException;

    int getError();

    int getFrameFormat();

    boolean isFront();

    Point getFrameSize();

    float getZoom();

    void setZoom(float zoom);

    void setNightVision(boolean enable, int speed);

    void setFocusMode(String focusMode);

    void setExposureLock(boolean lock);

    void setWhiteBalanceLock(boolean lock);

    void autoFocus(int x, int y);

    boolean getTorch();

    void setTorch(boolean on);

    float getAverageFps();
}
