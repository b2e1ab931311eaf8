package com.calrirel.camon.media;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Holds a preview surface handed over by another component, with the id, size and rotation it
 * was given. The surface is owned by its sender: this holder only hands it on.
 */
public class DummySurfaceHolder implements SurfaceHolder {

    private final Surface mSurface;
    private final int mId;
    private final int mWidth;
    private final int mHeight;
    private final int mOrientation;

    public DummySurfaceHolder(Surface surface, int id, int width, int height, int orientation) {
        mSurface = surface;
        mId = id;
        mWidth = width;
        mHeight = height;
        mOrientation = orientation;
    }

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, mWidth, mHeight);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return mSurface.lockCanvas(null);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return mSurface.lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mSurface.unlockCanvasAndPost(canvas);
    }
}
