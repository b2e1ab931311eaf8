/*
 * Displays camera frames with OpenGL ES 2.0. When the GL surface is created, the inner Renderer
 * makes a DirectRenderer, wraps its texture in a SurfaceTexture, and hands that to the context's
 * Callback so a producer can feed frames into it. Each frame arrival requests a render. Because
 * the render mode is when-dirty, onDrawFrame runs only then, latching the newest image and drawing
 * it with the rotation held in mMVPMatrix. getSurfaceTexture and setDefaultBufferSize depend on
 * mSurface, which stays null until onSurfaceCreated has run on the GL thread.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.calrirel.camon.gl.DirectRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraGLSurfaceView extends GLSurfaceView {

    private final String TAG = getClass().getSimpleName();

    private final Callback mCallback;
    private SurfaceTexture mSurface;
    private final float[] mMVPMatrix;

    private DirectRenderer mDirectRenderer;

    public CameraGLSurfaceView(Context context) {
        super(context);

        // The callback is taken from the context only when the context implements Callback;
        // otherwise nobody is told when the surface exists.
        mCallback = context instanceof CameraGLSurfaceView.Callback ? (CameraGLSurfaceView.Callback) context : null;
        setEGLContextClientVersion(2);
        setRenderer(new CameraGLSurfaceView.Renderer());
        // setRenderMode relies on the render thread that setRenderer creates, so it must come
        // after setRenderer.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mMVPMatrix = new float[16];
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurface;
    }

    public void setDefaultBufferSize(int width, int height) {
        mSurface.setDefaultBufferSize(width, height);
    }

    @Override
    public void setRotation(float degrees) {
        // setRotateM overwrites the whole matrix, so each call sets an absolute angle: 90 followed
        // by 180 leaves 180, not 270. Because the axis is negative z, positive degrees turn the
        // image clockwise on screen. This override changes only the drawn image, not the view's
        // own rotation.
        Matrix.setRotateM(mMVPMatrix, 0, degrees, 0, 0, -1);
    }

    private class Renderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            mDirectRenderer = new DirectRenderer();
            // The SurfaceTexture is bound to the renderer's GL texture, so it can only be made
            // here, on the GL thread, once a context exists.
            mSurface = new SurfaceTexture(mDirectRenderer.getTextureId());
            mSurface.setOnFrameAvailableListener(this);
            if (mCallback != null)
                mCallback.onCreated(mSurface);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();

            // Make sure we release the GL renderer
            mDirectRenderer.release();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            float[] mTexMatrix = new float[16];

            // updateTexImage latches the newest frame into the texture, and the transform read
            // next belongs to that frame, so the order matters.
            mSurface.updateTexImage();
            mSurface.getTransformMatrix(mTexMatrix);
            mDirectRenderer.draw(mMVPMatrix, mTexMatrix);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // This may run on the thread that produced the frame. requestRender can be called from
            // any thread and schedules one onDrawFrame.
            CameraGLSurfaceView.this.requestRender();
        }
    }

    public interface Callback {
        void onCreated(SurfaceTexture surface);
    }
}
