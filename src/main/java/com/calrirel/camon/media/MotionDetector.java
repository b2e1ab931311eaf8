package com.calrirel.camon.media;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.calrirel.camon.gl.EGLOffscreenContext;
import com.calrirel.camon.gl.MotionRenderer;
import com.calrirel.camon.ui.SettingsActivity;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * Feeds camera frames through an offscreen GL renderer and raises motion start and stop callbacks.
 * Accelerometer shakes of the device itself suppress detection.
 */
public class MotionDetector implements Closeable, SensorEventListener {

    public interface MotionCallback {

        void onMotionEvent(MotionDetector motionDetector, boolean isInMotion);

    }

    private static final boolean DEBUG_RENDERER = false;

    /**
     * Frames that arrive less than this many milliseconds after the last processed one are
     * dropped, so at most about 10 frames per second are analysed.
     */
    private static final int MOTION_FRAME_DIST = 100;

    /**
     * Detection stays blocked for this long after the first frame.
     */
    private static final int MOTION_START_DLY = 10000;
    private static final int MOTION_STOP = 2;
    private static final int MOTION_START = 1;
    private static final int MOTION_HOLD_OFF = 4;
    private static final int MOTION_HOLD_ON = 3;

    /**
     * A motion event ends 5000 ms after the last start message. Events are then blocked for a
     * further 2000 ms.
     */
    private static final int MOTION_HOLD_ON_TIME = 5000;
    private static final int MOTION_HOLD_OFF_TIME = 2000;

    protected final String TAG = getClass().getSimpleName();

    private final MotionCallback mCallback;

    private final int mWidth;
    private final int mHeight;
    private final EGLOffscreenContext mEglContext;
    private final MotionRenderer mMotionRenderer;
    private final ByteBuffer mResultBuffer;

    private final int mMinSizeX;
    private final int mMinSizeY;
    private final int mMaxSizeX;
    private final int mMaxSizeY;
    private final int mMinCount;
    private final int mMaxCount;
    private final float mMinDensity;
    private final float mMaxAcceleration;

    private final Handler mMessageHandler;
    private final SensorManager mSensorManager;

    private long mLastFrameTime;
    private boolean mFirstFrame = true;
    // uptime at which the start delay ends; a hold request does not end it sooner
    private volatile long mStartHoldEnd;
    private boolean mEventPending;
    private boolean mHold;
    private float mLastAcceleration;

    /**
     * Throws RuntimeException if either setting holds an unrecognised value. Motion events start
     * out blocked.
     */
    public MotionDetector(Context context, MotionCallback callback, int width, int height) {
        // save arguments
        mCallback = callback;
        mWidth = width;
        mHeight = height;
        // create offscreen egl context
        mEglContext = new EGLOffscreenContext(MotionRenderer.SIZE, MotionRenderer.SIZE);
        // The renderer creates its GL objects, so the offscreen context must be current while it
        // is built.
        mEglContext.makeCurrent();
        // create motion renderer with specified settings
        mMotionRenderer = new MotionRenderer(width, height);
        mEglContext.releaseCurrent();
        // allocate pixels result buffer
        mResultBuffer = ByteBuffer.allocate(MotionRenderer.SIZE * MotionRenderer.SIZE * 4);
        // get size of biggest object which can be measured
        mMaxSizeX = 384;
        mMaxSizeY = 384;
        // 128 * 1024 = 131072 changed pixels, half of the 512 * 512 result area.
        mMaxCount = 128 * 1024;
        // get size of smallest object which can be measured
        switch (SettingsActivity.getMotionDetectionObjectsSize(context)) {
            case "small":
                mMinSizeX = 25;
                mMinSizeY = 25;
                mMinCount = 786;
                break;
            case "medium":
                mMinSizeX = 102;
                mMinSizeY = 102;
                mMinCount = 1572;
                break;
            case "large":
                mMinSizeX = 179;
                mMinSizeY = 179;
                mMinCount = 6553;
                break;
            default:
                throw new RuntimeException("invalid object size");
        }
        // get sensitivity settings
        switch (SettingsActivity.getMotionDetectionSensitivity(context)) {
            case "high":
                mMinDensity = 0.02f;
                mMaxAcceleration = 0.015f;
                break;
            case "medium":
                mMinDensity = 0.08f;
                mMaxAcceleration = 0.025f;
                break;
            case "low":
                mMinDensity = 0.16f;
                mMaxAcceleration = 0.035f;
                break;
            default:
                throw new RuntimeException("invalid sensitivity");
        }
        // create message handler
        mMessageHandler = new Handler(Looper.getMainLooper()) {
            // The handler runs on the main looper, so callbacks and the mHold and mEventPending
            // changes happen on the main thread, whichever thread calls detect().
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MOTION_START:
                        // check if message is blocked
                        if (mHold) {
                            return;
                        }
                        // signal motion event
                        if (!mEventPending) {
                            mEventPending = true;
                            // perform callback if needed
                            if (mCallback != null) {
                                mCallback.onMotionEvent(MotionDetector.this, true);
                            }
                            Log.d(TAG, "motion event start");
                        }
                        // schedule end of movement
                        removeMessages(MOTION_STOP);
                        // Each start message pushes the stop back by the full hold time, so
                        // continuous motion keeps one event open.
                        sendEmptyMessageDelayed(MOTION_STOP, MOTION_HOLD_ON_TIME);
                        break;
                    // After the stop is signalled, this case falls through on purpose into
                    // MOTION_HOLD_ON, so every stop is followed by a 2000 ms block.
                    case MOTION_STOP:
                        // signal motion end
                        if (mEventPending) {
                            mEventPending = false;
                            // perform callback if needed
                            if (mCallback != null) {
                                mCallback.onMotionEvent(MotionDetector.this, false);
                            }
                            Log.d(TAG, "motion event stop");
                        }
                        // fall through
                    case MOTION_HOLD_ON:
                        // check if event isn't pending
                        if (!mEventPending) {
                            // block motion events
                            if (!mHold) {
                                // A hold request is ignored while an event is pending. It only
                                // takes effect once the event has stopped.
                                mHold = true;
                                Log.d(TAG, "hold on");
                            }
                            // schedule removal of block, not before the start delay ends
                            removeMessages(MOTION_HOLD_OFF);
                            sendEmptyMessageDelayed(MOTION_HOLD_OFF, Math.max(MOTION_HOLD_OFF_TIME, mStartHoldEnd - SystemClock.uptimeMillis()));
                        }
                        break;
                    case MOTION_HOLD_OFF:
                        // unblock motion events
                        if (mHold) {
                            mHold = false;
                            Log.d(TAG, "hold off");
                        }
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        };
        // block motion events
        mHold = true;
        // register for accelerometer events if present
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Any thread may call this, since all event state changes are posted to the handler.
     */
    public void detect(byte[] frame) {
        long currentTime = System.currentTimeMillis();
        // check for first detect
        if (mFirstFrame) {
            // clear flag
            mFirstFrame = false;
            // schedule initial block removal
            mStartHoldEnd = SystemClock.uptimeMillis() + MOTION_START_DLY;
            mMessageHandler.sendEmptyMessageDelayed(MOTION_HOLD_OFF, MOTION_START_DLY);
        }
        // check for first detect for given settings
        if (mLastFrameTime == 0) {
            // The first frame is always processed and only records the time.
            mLastFrameTime = currentTime;
        }
        // discard frame if sending them too fast
        else if (currentTime - mLastFrameTime < MOTION_FRAME_DIST) {
            return;
        } else {
            mLastFrameTime = currentTime;
        }
        // perform detection on this frame
        mEglContext.makeCurrent();
        mMotionRenderer.detect(frame);
        // extract detected objects pixels for processing
        mMotionRenderer.getPixels(mResultBuffer);
        mEglContext.releaseCurrent();
        // process detection result
        process();
    }

    private void process() {
        // These start values make an empty result fail the size check. With no changed pixels,
        // width = 0 - mWidth, which is negative.
        int objectMinX = mWidth;
        int objectMinY = mHeight;
        int objectMaxX = 0;
        int objectMaxY = 0;
        int objectMinCount = 0;
        // find bounding box of changed pixels
        byte[] bytes = mResultBuffer.array();
        for (int y = 0, p = 0; y < MotionRenderer.SIZE; y++) {
            for (int x = 0; x < MotionRenderer.SIZE; x++, p += 4) {
                // check if pixel alpha isn't empty
                if (bytes[p + 3] != 0) {
                    // update bounding box coordinates
                    if (x > objectMaxX) {
                        objectMaxX = x;
                    }
                    if (x < objectMinX) {
                        objectMinX = x;
                    }
                    if (y > objectMaxY) {
                        objectMaxY = y;
                    }
                    if (y < objectMinY) {
                        objectMinY = y;
                    }
                    objectMinCount++;
                }
            }
        }
        // calculate size of bounding box
        int objectWidth = objectMaxX - objectMinX;
        // Sizes are max minus min. Changed pixels confined to one column therefore give a width of
        // 0.
        int objectHeight = objectMaxY - objectMinY;
        // check for objects big enough to be measured
        if ((objectWidth > mMinSizeX && objectHeight > mMinSizeY && objectMinCount > mMinCount)) {
            // too big or too many changes hold detection
            if ((objectWidth > mMaxSizeX && objectHeight > mMaxSizeY) || objectMinCount > mMaxCount) {
                // Both dimensions must exceed 384, or more than 131072 pixels must change. This
                // covers whole-scene changes, which block events instead of starting one.
                mMessageHandler.sendEmptyMessage(MOTION_HOLD_ON);
            } else {
                // check for density of changes to discard environment changes, like small lighting or environment change
                float density = (float) objectMinCount / (objectWidth * objectHeight);
                // For example, 2000 changed pixels in a 100 x 100 box give a density of 0.2, which
                // passes even the "low" threshold of 0.16.
                if (density > mMinDensity) {
                    // send movement message if everything's found
                    mMessageHandler.sendEmptyMessage(MOTION_START);
                }
            }
        }
    }

    /**
     * Writes one gray byte per pixel, with a row stride of mWidth, over at most 512 x 512 pixels.
     * The output must hold at least mWidth * min(mHeight, 512) bytes.
     */
    public void debug(byte[] output) {
        byte[] bytes = mResultBuffer.array();
        // skip unused space in original image buffer caused by original texture size
        for (int y = 0, p = 0, i = 0; y < Math.min(mHeight, MotionRenderer.SIZE); y++, p = y * MotionRenderer.SIZE * 4, i = y * mWidth) {
            // p is reset to the start of each 512-pixel result row, so columns beyond mWidth are
            // skipped.
            for (int x = 0; x < Math.min(mWidth, MotionRenderer.SIZE); x++) {
                // map alpha and blue channels to gray levels
                byte r = bytes[p++];
                byte g = bytes[p++];
                byte b = bytes[p++];
                byte a = bytes[p++];
                if (a != 0) {
                    output[i++] = (byte) 255;
                } else if (b != 0) {
                    output[i++] = (byte) 64;
                } else {
                    output[i++] = (byte) 0;
                }
            }
        }
    }

    /**
     * The block is posted to the handler and applied on the main thread.
     */
    public void hold() {
        // block motion events
        mMessageHandler.sendEmptyMessage(MOTION_HOLD_ON);
    }

    /**
     * The final stop is posted, so a pending event still gets its false callback after the
     * renderer is released.
     */
    @Override
    public void close() {
        // unregister from sensor events
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // release renderer and context; the renderer's objects go with the context current
        mEglContext.makeCurrent();
        mMotionRenderer.release();
        mEglContext.releaseCurrent();
        mEglContext.release();
        // signal stop motion message
        mMessageHandler.sendEmptyMessage(MOTION_STOP);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // convert sensor data from m/s^2 to gravity factor
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // calculate current accelerometer reading
        float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - 1;
        // calculate difference from last reading
        float deltaAcceleration = Math.abs(acceleration - mLastAcceleration);
        // any big change signals start of movement on device
        if (deltaAcceleration > mMaxAcceleration) {
            // The magnitude is in units of g minus 1, so a device at rest reads near 0. The first
            // reading is compared against 0.
            Log.v(TAG, "device is moving, acc = " + deltaAcceleration);
            // hold motion detection
            hold();
        }
        // save last acceleration
        mLastAcceleration = acceleration;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "accuracy changed: " + sensor + ", " + accuracy);
    }

}
