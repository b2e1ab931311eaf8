/*
 * Drives one camera2 device as a live frame source: the constructor opens the device and blocks
 * until the open callback answers, open() picks the YUV output size nearest the requested one and
 * starts a repeating preview request, and each image reaching the ImageReader is repacked into one
 * reused NV21 byte array handed to the frame callback. All camera callbacks run on one background
 * HandlerThread, and the constructor and startCapture block on the state-callback monitors until
 * the device or session reports back. The single request builder is edited by the setters, the
 * capture callback and the night-mode logic under the mCaptureSessionStateCallback lock, and each
 * change takes effect by reissuing the repeating request. Once per second of frames the average
 * fps is updated and, when enabled, image darkness drives a hysteresis switch between day and
 * night capture settings.
 */
package com.calrirel.camon.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrirel.camon.R;
import com.calrirel.camon.common.TimeStamp;
import com.calrirel.camon.common.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LiveCamera2 implements Camera {
	protected final String TAG = getClass().getSimpleName();   // LOG identifier
	/**
	 * Maximum number of images the ImageReader holds at once; onImageAvailable closes each image
	 * right after copying it so the reader can keep delivering.
	 */
	private static final int CAMERA_BUFFERS = 2;
	/**
	 * For a 4000-wide crop region the metering window is 4000 * 250 / 1000 = 1000 pixels wide.
	 */
	private static final int FOCUS_WINDOW_SIZE = 250;   // 250 / 1000 = 25% of the crop region
	/**
	 * The two thresholds form a hysteresis: mNightTh holds 32 while in day mode and 96 while in
	 * night mode, and that value is what the darkness test receives, so the mode does not flip
	 * back and forth around one level.
	 */
	private static final int NIGHT_MODE_ON_TH = 32;   // darkness threshold while in day-mode
	private static final int NIGHT_MODE_OFF_TH = 96;   // darkness threshold while in night-mode

	private final int mFacing;   // lens facing
	private final Rect mArraySize;   // sensor active array size
	private final float mMaxZoom;   // maximum digital zoom
	private final HandlerThread mBackgroundThread;   // background thread
	private final Handler mBackgroundHandler;
	private final Camera.FrameCallback mFrameCallback;   // frame callback
	private final CameraCharacteristics mCharacteristics;
	/**
	 * Callbacks run on mBackgroundHandler; synchronized (this) locks this callback object itself,
	 * the same monitor the constructor waits on, so onOpened hands over mCamera and wakes the
	 * constructor.
	 */
	private final CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(@NonNull CameraDevice camera) {
			Log.v(TAG, "CameraDevice.onOpened(" + camera.hashCode() + ")");
			synchronized (this) {
				mCamera = camera;
				notify();
			}
		}

		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			Log.w(TAG, "CameraDevice.onDisconnected(" + camera.hashCode() + ')');
			// Once the device is open a disconnect is reported to the frame callback as error 2;
			// during opening mCamera is still null, so only the waiting constructor is woken, and
			// it then throws.
			if (mCamera != null) {
				mLastError = 2;
				if (mFrameCallback != null)
					mFrameCallback.onCameraError(2);
			}
			else
				synchronized (this) {
					notify();
				}
		}

		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			Log.e(TAG, "CameraDevice.onError(" + camera.hashCode() + ", " + error + ')');
			// The code is stored before branching so that the constructor, woken below while
			// mCamera is still null, can put it in its exception message.
			mLastError = error;
			if (mCamera != null) {
				if (mFrameCallback != null)
					mFrameCallback.onCameraError(error);
			}
			else
				synchronized (this) {
					notify();
				}
		}

		@Override
		public void onClosed(@NonNull CameraDevice camera) {
			Log.v(TAG, "CameraDevice.onClosed(" + camera.hashCode() + ")");
		}
	};
	/**
	 * Same handshake as the device callback: startCapture waits on this object, and onConfigured
	 * or onConfigureFailed set mCaptureSession (null on failure) before notifying, which is how
	 * startCapture tells success from failure. This object is also the lock that guards
	 * mRequestBuilder and mCaptureSession across the class.
	 */
	private final CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(@NonNull CameraCaptureSession session) {
			Log.v(TAG, "CameraCaptureSession.onConfigured(" + session.hashCode() + ")");
			synchronized (this) {
				mCaptureSession = session;
				notify();
			}
		}

		@Override
		public void onConfigureFailed(@NonNull CameraCaptureSession session) {
			Log.e(TAG, "CameraCaptureSession.onConfigureFailed(" + session.hashCode() + ")");
			synchronized (this) {
				mCaptureSession = null;
				notify();
			}
		}

		@Override
		public void onClosed(@NonNull CameraCaptureSession session) {
			Log.v(TAG, "CameraCaptureSession.onClosed(" + session.hashCode() + ")");
		}
	};
	private final CameraCaptureSession.CaptureCallback mCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		// Waits for auto-exposure and auto-white-balance to converge after autoFocus or a
		// night-mode switch unlocked them; on convergence it puts back the lock the user chose and
		// reissues the repeating request with this same callback, so later results keep arriving
		// here.
		private void process(CameraCaptureSession session, CaptureResult result) {
			if (mOngoingAE) {
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				// A partial result may lack the state key, so only a TotalCaptureResult without it
				// ends the wait, treating the device as having no AE state to report.
				if (aeState != null) {
					if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
						Log.v(TAG, "CameraCaptureSession.onCapture(" + session.hashCode() + ", AE_STATE_CONVERGED)");
						mOngoingAE = false;
						mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, mExposureLock);   // restore the AE lock
						try {
							session.setRepeatingRequest(mRequestBuilder.build(), this, mBackgroundHandler);   // start ongoing capture requests
						} catch (CameraAccessException | IllegalStateException e) {
							Log.e(TAG, "cannot start the capture request", e);
						}
					}
				}
				else if (result instanceof TotalCaptureResult)  // automatic exposure not available
					mOngoingAE = false;
			}
			if (mOngoingAWB) {
				Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
				// Same rule as for AE: converged restores mWhiteBalanceLock, a total result
				// without the key ends the wait.
				if (awbState != null) {
					if (awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED) {
						Log.v(TAG, "CameraCaptureSession.onCapture(" + session.hashCode() + ", AWB_STATE_CONVERGED)");
						mOngoingAWB = false;
						mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, mWhiteBalanceLock);   // restore the AWB lock
						try {
							session.setRepeatingRequest(mRequestBuilder.build(), this, mBackgroundHandler);   // start ongoing capture requests
						} catch (CameraAccessException | IllegalStateException e) {
							Log.e(TAG, "cannot start the capture request", e);
						}
					}
				}
				else if (result instanceof TotalCaptureResult)  // automatic white-balance not available
					mOngoingAWB = false;
			}
		}

		@Override
		public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
			// the request builder is shared with the setters, which hold this lock
			synchronized (mCaptureSessionStateCallback) {
				process(session, partialResult);
			}
		}

		@Override
		public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
			synchronized (mCaptureSessionStateCallback) {
				process(session, result);
			}
		}
	};
	/**
	 * One NV21 buffer reused for every frame: the frame callback receives the same array each
	 * time, and the next image overwrites its contents.
	 */
	private byte[] mFrameData;   // frame data read from the camera
	private CameraDevice mCamera;   // the camera device
	private ImageReader mImageReader;   // image reader for camera frames (needs mFrameSize and mFrameData)
	private List<Surface> mCaptureTargets;   // capture targets (ImageReader & screen)
	private CaptureRequest.Builder mRequestBuilder;   // the request builder
	private CameraCaptureSession mCaptureSession;   // the capture session
	private Point mFrameSize;   // the frames size
	private float mZoom;   // current zoom level
	private boolean mTorch;   // the current torch state
	private volatile boolean mExposureLock;   // true if exposure locked
	private volatile boolean mWhiteBalanceLock;   // true if white-balance locked
	/**
	 * Set when AE was unlocked to re-meter; the capture callback clears it once AE converges or a
	 * total result carries no AE state.
	 */
	private volatile boolean mOngoingAE;   // true if wait for AE convergence
	private volatile boolean mOngoingAWB;   // true if wait for AWB convergence
	private volatile int mLastError;   // last camera error
	private volatile float mAverageFps;   // average capture fps
	/**
	 * mStartTime is 0 between one-second statistics windows; the next frame then opens a new
	 * window.
	 */
	private long mStartTime;   // get the average fps (time base)
	private long mFrameCount;   // get the average fps (frame base)
	/**
	 * Reaction speed coerced to 0..5 by setNightVision; higher values need fewer consecutive
	 * samples before a switch, see handleNightMode.
	 */
	private volatile int mNightModeSpeed;
	private volatile boolean mNightModeEnabled;   // true if night-mode enabled
	private volatile boolean mIsNightMode;   // true if night-mode active
	private volatile int mDayNightEvents;   // # of consecutive night/day events to change the capture mode
	private volatile int mNightTh;   // darkness threshold to change the capture mode
	/**
	 * Saved when night mode starts and written back into the request when it ends.
	 */
	private volatile Integer mDefaultExposureComp;   // default exposure compensation
	/**
	 * While paused the session stays stopped and setSurface only records the new holder without
	 * restarting capture.
	 */
	private boolean mPaused;   // true if the capture is paused
	private DummySurfaceHolder mSurfaceHolder;   // preview surface holder

	/**
	 * openCamera is called while holding the device callback's monitor, so onOpened or an error
	 * cannot notify before wait() has released it. Characteristics are read only after the device
	 * opened; a missing lens facing, maximum zoom or active array size makes construction fail
	 * with IOException.
	 */
	public LiveCamera2(@NonNull Context ctx, @Nullable Camera.FrameCallback callback, int cameraId) throws IOException, SecurityException {
		mFrameCallback = callback;

		// start the background thread
		mBackgroundThread = new HandlerThread("camera2_background_thread");
		mBackgroundThread.start();
		// Every camera callback and image listener is delivered on this thread, not on the
		// caller's.
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

		// open the camera and read its characteristics
		try {
			String id = String.valueOf(cameraId);
			CameraManager cameraMgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
			if (cameraMgr != null) {
				synchronized (mDeviceStateCallback) {
					cameraMgr.openCamera(id, mDeviceStateCallback, mBackgroundHandler);
					// wait() releases the monitor; whichever of onOpened, onDisconnected or
					// onError fires first wakes it.
					mDeviceStateCallback.wait();
					// A null camera here means an error or disconnect woke the wait; the
					// background thread is stopped before throwing.
					if (mCamera == null) {
						mBackgroundThread.quitSafely();
						throw new IOException("camera error " + mLastError);
					}
				}
				mCharacteristics = cameraMgr.getCameraCharacteristics(id);
			}
			else
				throw new IOException("cannot access the camera service");
		} catch (CameraAccessException | SecurityException e) {
			mBackgroundThread.quitSafely();
			throw new IOException("cannot open the camera", e);
		} catch (InterruptedException e) {
			throw new IOException("operation interrupted", e);
		}

		Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
		if (facing != null)
			mFacing = facing;
		else
			throw new IOException("cannot read LENS_FACING property");
		Float maxZoom = mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		if (maxZoom != null)
			mMaxZoom = maxZoom;
		else
			throw new IOException("cannot read SCALER_AVAILABLE_MAX_DIGITAL_ZOOM property");
		Rect arraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if (arraySize != null)
			mArraySize = arraySize;
		else
			throw new IOException("cannot read SENSOR_INFO_ACTIVE_ARRAY_SIZE property");
	}

	///// STATIC CAMERA UTILITIES /////

	@NonNull
	public static List<CameraInfo> readCameraInfo(@NonNull Context ctx) {
		// Builds one entry per camera that reports a lens facing; a non-numeric id becomes -1, and
		// any exception ends the scan with the entries gathered so far. For example camera "1"
		// facing front gets the pref_camera_name format filled with 1, followed by the front label
		// in parentheses.
		List<CameraInfo> cameras = new ArrayList<>();
		CameraManager mgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
		if (mgr != null) {
			try {
				for (String rawId : mgr.getCameraIdList()) {
					int id = Utils.tryParseInt(rawId, -1);
					CameraCharacteristics characteristics = mgr.getCameraCharacteristics(rawId);
					Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
					if (facing != null) {
						String name = String.format(ctx.getString(R.string.pref_camera_name), id);
						if (facing == CameraCharacteristics.LENS_FACING_FRONT)
							name = name + String.format(" (%s)", ctx.getString(R.string.pref_camera_front));
						else if (facing == CameraCharacteristics.LENS_FACING_BACK)
							name = name + String.format(" (%s)", ctx.getString(R.string.pref_camera_back));
						else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
							name = name + String.format(" (%s)", ctx.getString(R.string.pref_camera_external));
						else
							name = name + String.format(" (%s)", ctx.getString(R.string.pref_camera_unknown));
						cameras.add(new CameraInfo(name, id, getSupportedPreviewSizes(ctx, id)));
					}
				}
			} catch (Exception e) {
				Log.e(LiveCamera2.class.getName(), "cannot read camera infos", e);
			}
		}
		return cameras;
	}

	public static List<Point> getSupportedPreviewSizes(@NonNull Context ctx, int id) {
		// Stays null, not empty, when the camera service or stream configuration map is missing or
		// the lookup throws before the list is created.
		List<Point> sizes = null;
		CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
		if (manager != null) {
			try {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(String.valueOf(id));
				StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (configs != null) {
					sizes = new ArrayList<>();
					for (Size size : configs.getOutputSizes(ImageFormat.YUV_420_888))   // sizes valid for the YUV output
						sizes.add(new Point(size.getWidth(), size.getHeight()));
				}
			} catch (Exception e) {
				Log.e(LiveCamera2.class.getName(), "cannot get preview sizes", e);
			}
		}
		return sizes;
	}

	///// CAMERA INTERFACE /////

	@Override
	public void start() {
	}

	@Override
	public void open(int width, int height) throws IOException {
		// get the optimal camera resolution
		Size size = null;
		StreamConfigurationMap configs = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (configs == null)
			throw new IOException("cannot read SCALER_STREAM_CONFIGURATION_MAP property");
		Size[] sizes = configs.getOutputSizes(ImageFormat.YUV_420_888);   // sizes valid for the YUV output
		if (sizes != null) {
			float maxRatio = 0;
			for (Size s : sizes) {
				Log.v(TAG, "available resolution " + s.getWidth() + 'x' + s.getHeight());
				// Each size is scored by the smaller of its width and height ratios, each folded
				// into (0, 1] so bigger and smaller sizes count alike; the highest score wins and
				// ties keep the first. For a 640x480 request, 1280x720 scores min(0.5, 0.667) =
				// 0.5 while 640x480 scores 1, so the exact match is chosen.
				float ratioX = (float) width / s.getWidth();
				if (ratioX > 1) ratioX = 1 / ratioX;
				float ratioY = (float) height / s.getHeight();
				if (ratioY > 1) ratioY = 1 / ratioY;
				float ratio = Math.min(ratioX, ratioY);
				// The size == null test takes the first entry even when every score is 0, for
				// instance when the requested width is 0.
				if (ratio > maxRatio || size == null) {
					maxRatio = ratio;
					size = s;
				}
			}
		}
		if (size != null) {
			Log.i(TAG, "camera resolution is " + size.getWidth() + 'x' + size.getHeight());
			mFrameSize = new Point(size.getWidth(), size.getHeight());
		}
		else
			throw new IOException("cannot determine the camera resolution");

		// build the basic capture requests
		try {
			// TEMPLATE_PREVIEW supplies the device's default preview settings; every later request
			// is rebuilt from this one builder.
			mRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mCaptureTargets = new ArrayList<>();
		} catch (CameraAccessException | IllegalStateException e) {
			throw new IOException(e);
		}
		// The reader calls onImageAvailable on the background thread and holds at most
		// CAMERA_BUFFERS images.
		mImageReader = ImageReader.newInstance(mFrameSize.x, mFrameSize.y, ImageFormat.YUV_420_888, CAMERA_BUFFERS);
		mImageReader.setOnImageAvailableListener(this::onImageAvailable, mBackgroundHandler);

		// capture controllers initial values
		mZoom = 1;
		Rect region = mRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
		if (region != null)
			mZoom = (float) mArraySize.width() / region.width();   // current zoom from the default crop region
		mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
		mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
		mExposureLock = false;
		mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
		mWhiteBalanceLock = false;
		mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
		mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		mTorch = false;
		mAverageFps = 0;
		mDayNightEvents = 0;
		mIsNightMode = false;
		// Night-mode detection always restarts in day mode with the entry threshold and a zero
		// counter.
		mNightTh = NIGHT_MODE_ON_TH;
		mStartTime = 0;
		mFrameCount = 0;
		// NV21 needs width * height luma bytes plus half as many interleaved VU bytes; 1920x1080
		// gives 1920 * 1080 * 3 / 2 = 3110400 bytes.
		mFrameData = new byte[mFrameSize.x * mFrameSize.y * 3 / 2];   // allocate once for all the capture session

		// launch the image capture process
		startCapture(null);
	}

	/**
	 * Rebuilds the target list, with the preview surface first when given and the ImageReader
	 * always last, swaps the builder's targets to match, and creates a new session over them,
	 * blocking until the session callback reports. Creating a session on the device closes the one
	 * before, which is why a surface change goes through here. The repeating request starts while
	 * the lock is still held, so no setter can edit the builder in between.
	 */
	private void startCapture(@Nullable SurfaceHolder previewHolder) throws IOException {
		// prepare the capture targets
		for (Surface target : mCaptureTargets)
			mRequestBuilder.removeTarget(target);
		// Old targets are removed first so the builder names only surfaces configured in the new
		// session.
		mCaptureTargets.clear();
		if (previewHolder != null)
			mCaptureTargets.add(previewHolder.getSurface());
		mCaptureTargets.add(mImageReader.getSurface());
		for (Surface target : mCaptureTargets)
			mRequestBuilder.addTarget(target);

		// start the capture session
		synchronized (mCaptureSessionStateCallback) {
			try {
				// Called under the monitor, so onConfigured cannot notify before wait() below
				// releases it.
				mCamera.createCaptureSession(mCaptureTargets, mCaptureSessionStateCallback, mBackgroundHandler);
				mCaptureSessionStateCallback.wait();
				if (mCaptureSession != null)
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
				else
					throw new IOException("cannot create the capture session");
			} catch (CameraAccessException | IllegalStateException e) {
				throw new IOException("cannot create the capture session", e);
			} catch (InterruptedException e) {
				throw new IOException("operation interrupted", e);
			}
		}
	}

	/**
	 * Stops repeating requests but keeps the session and device open; with no session yet it does
	 * nothing.
	 */
	private void stopCapture() {
		synchronized (mCaptureSessionStateCallback) {
			try {
				if (mCaptureSession != null)
					mCaptureSession.stopRepeating();
			} catch (CameraAccessException | IllegalStateException e) {
				Log.e(TAG, "cannot stop the capture session", e);
			} catch (Exception e) {
				Log.e(TAG, "unexpected exception when stopping the capture session", e);
			}
		}
	}

	/**
	 * Stops frames and resets the fps and night-mode counters; the device and reader stay open
	 * until release().
	 */
	@Override
	public void close() {
		stopCapture();
		mAverageFps = 0;
		mDayNightEvents = 0;
	}

	@Override
	public void release() {
		// Closes the device, then the reader, then lets the background thread finish its queued
		// callbacks and stop.
		mCamera.close();
		mImageReader.close();
		mBackgroundThread.quitSafely();
	}

	@Override
	public void setSurface(@Nullable Surface surface, int id, int w, int h, int rotation) throws IOException {
		// Previous values default to 0 when no holder exists, so a null surface with id, size and
		// rotation all 0 counts as unchanged.
		int prevId = 0;
		int prevW = 0;
		int prevH = 0;
		int prevRotation = 0;
		if (mSurfaceHolder != null) {
			prevId = mSurfaceHolder.getId();
			prevW = mSurfaceHolder.getWidth();
			prevH = mSurfaceHolder.getHeight();
			prevRotation = mSurfaceHolder.getOrientation();
		}
		// Any difference in id, size or rotation restarts the session, because a session's output
		// surfaces are fixed when it is created; while paused only the holder is replaced and
		// resume() starts with it.
		if (id != prevId || w != prevW || h != prevH || rotation != prevRotation) {
			if (!mPaused)
				stopCapture();
			if (surface != null) {
				mSurfaceHolder = new DummySurfaceHolder(surface, id, w, h, rotation);
				if (!mPaused)
					startCapture(mSurfaceHolder);
				Log.v(TAG, "display surface set: " + id + ", " + w + 'x' + h);
			}
			else {
				// A null surface keeps capture going into the ImageReader alone.
				mSurfaceHolder = null;
				if (!mPaused)
					startCapture(null);
				Log.v(TAG, "offscreen surface set");
			}
		}
		else
			Log.v(TAG, "surface unchanged");
	}

	@Override
	public Surface getSurface() {
		return mSurfaceHolder != null ? mSurfaceHolder.getSurface() : null;
	}

	@Override
	public void pause() throws IOException {
		// Repeated calls are ignored; resume() then creates a fresh session through startCapture
		// with the current holder.
		if (!mPaused) {
			mPaused = true;
			stopCapture();
		}
	}

	@Override
	public void resume() throws IOException {
		if (mPaused) {
			mPaused = false;
			startCapture(mSurfaceHolder);
		}
	}

	@Override
	public int getError() {
		return mLastError;
	}

	@Override
	public int getFrameFormat() {
		// onImageAvailable copies frames into this layout: full luma plane, then interleaved VU.
		return ImageFormat.NV21;
	}

	@Override
	public boolean isFront() {
		return mFacing == CameraCharacteristics.LENS_FACING_FRONT;
	}

	@Override
	public Point getFrameSize() {
		return mFrameSize;
	}

	@Override
	public float getZoom() {
		return mZoom;
	}

	@Override
	public void setZoom(float zoom) {
		// Zoom is clamped to [1, mMaxZoom] and turned into a crop rectangle centred on the active
		// array. With a 4000x3000 array at (0, 0) and zoom 2, the crop is 2000x1500 starting at
		// (1000, 750).
		zoom = Utils.coerce(zoom, 1, mMaxZoom);
		int cropW = (int) (mArraySize.width() / zoom);
		int cropH = (int) (mArraySize.height() / zoom);
		int cropX = mArraySize.centerX() - cropW / 2;
		int cropY = mArraySize.centerY() - cropH / 2;
		Rect region = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
		synchronized (mCaptureSessionStateCallback) {
			try {
				// mZoom changes only after the request was accepted; with no session the call does
				// nothing and the old zoom remains.
				if (mCaptureSession != null) {
					mRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, region);
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
					mZoom = zoom;
				}
			} catch (CameraAccessException | IllegalStateException e) {
				Log.e(TAG, "can't set the zoom", e);
			}
		}
	}

	@Override
	public void setNightVision(boolean value, int speed) {
		mNightModeEnabled = value;
		// Both fields are volatile because the frame thread reads them in onImageAvailable and
		// handleNightMode.
		mNightModeSpeed = Utils.coerce(speed, 0, 5);
	}

	@Override
	public void setFocusMode(String focusMode) {
		int value;
		Float diopter = null;
		// Unknown names fall through to infinity, meaning AF off with focus distance 0 diopters;
		// "fixed" instead uses the hyperfocal distance from the characteristics, and the AF modes
		// leave diopter null.
		switch (focusMode) {
			case "continuous-video":
				value = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
				break;
			case "auto":
				value = CaptureRequest.CONTROL_AF_MODE_AUTO;
				break;
			case "fixed":
				value = CaptureRequest.CONTROL_AF_MODE_OFF;   // diopter handled below
				diopter = mCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
				break;
			case "macro":
				value = CaptureRequest.CONTROL_AF_MODE_MACRO;
				break;
			case "infinity":
			default:
				value = CaptureRequest.CONTROL_AF_MODE_OFF;   // diopter handled below
				focusMode = "infinity";
				diopter = 0F;   // infinity
		}
		synchronized (mCaptureSessionStateCallback) {
			try {
				if (mCaptureSession != null) {
					mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, value);
					mRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, diopter);
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
					Log.v(TAG, "focus mode set to " + focusMode + ", focal " + (diopter != null ? diopter : "unset"));
				}
			} catch (CameraAccessException | IllegalStateException e) {
				Log.e(TAG, "can't set the focus mode", e);
			}
		}
	}

	@Override
	public void setExposureLock(boolean lock) {
		synchronized (mCaptureSessionStateCallback) {
			try {
				if (mCaptureSession != null) {
					// mExposureLock is updated only after the request is accepted, because the
					// capture callback restores this stored value once AE converges after
					// autoFocus or a night-mode switch.
					mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
					mExposureLock = lock;
					Log.v(TAG, "auto exposure lock set to " + lock);
				}
			} catch (CameraAccessException | IllegalStateException e) {
				Log.e(TAG, "can't set the auto exposure lock", e);
			}
		}
	}

	@Override
	public void setWhiteBalanceLock(boolean lock) {
		synchronized (mCaptureSessionStateCallback) {
			try {
				if (mCaptureSession != null) {
					// As with the exposure lock, the stored value is what the capture callback
					// restores after AWB converges.
					mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
					mWhiteBalanceLock = lock;
					Log.v(TAG, "auto white-balance lock set to " + lock);
				}
			} catch (CameraAccessException | IllegalStateException e) {
				Log.e(TAG, "can't set the auto white-balance lock", e);
			}
		}
	}

	@Override
	public void autoFocus(int x, int y) {
		synchronized (mCaptureSessionStateCallback) {
			if (mCaptureSession != null) {
				Rect region = mRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);   // current crop region
				if (region != null) {
					// x and y run from -1000 to 1000 across the current crop region. With a
					// 4000x3000 crop at (0, 0) and x = y = 0, the point maps to (2000, 1500), the
					// window is 1000x750, and the rectangle starts at (1500, 1125).
					x = (x + 1000) * region.width() / 2000;   // map [-1000, 1000] to the crop region width
					y = (y + 1000) * region.height() / 2000;   // map [-1000, 1000] to the crop region height
					int wX = region.width() * FOCUS_WINDOW_SIZE / 1000;
					int wY = region.height() * FOCUS_WINDOW_SIZE / 1000;
					// The rectangle is centred on the point. It is clamped at 0 so it never
					// starts left of or above the sensor origin.
					x = Math.max(x + region.left - wX / 2, 0);   // shift the origin
					y = Math.max(y + region.top - wY / 2, 0);   // shift the origin
					// The weight is METERING_WEIGHT_MAX - 100, i.e. 900, and the same rectangle
					// drives AF, AE and AWB metering.
					MeteringRectangle[] afRegions = {new MeteringRectangle(x, y, wX, wY, MeteringRectangle.METERING_WEIGHT_MAX - 100)};
					mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
					mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, afRegions);
					mRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, afRegions);
					Log.v(TAG, "autofocus area: " + x + ',' + y + ',' + wX + ',' + wY);
				}

				try {
					// Both locks are dropped so AE and AWB re-meter the new region; the capture
					// callback re-applies the user's locks as each converges.
					mOngoingAE = true;   // wait for AE convergence onCapture()
					mOngoingAWB = true;   // wait for AWB convergence onCapture()
					mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);   // unlock AE
					mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);   // unlock AWB
					// The START trigger goes in a single capture; the builder then returns to IDLE
					// before the repeating request is reissued, so the trigger fires once rather
					// than on every frame.
					mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
					mCaptureSession.capture(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
					mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);   // resume the repeating request
				} catch (CameraAccessException | IllegalStateException e) {
					Log.e(TAG, "unable to perform autofocus", e);
				}
			}
		}
	}

	@Override
	public boolean getTorch() {
		return mTorch;
	}

	@Override
	public void setTorch(boolean on) {
		// Without a flash unit the torch reads back as off and no request is sent.
		Boolean flash = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		if (flash != null && flash) {
			synchronized (mCaptureSessionStateCallback) {
				try {
					if (mCaptureSession != null) {
						mRequestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
						mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
						mTorch = on;
					}
				} catch (CameraAccessException | IllegalStateException e) {
					Log.e(TAG, "can't set the torch", e);
				}
			}
		}
		else
			mTorch = false;
	}

	@Override
	public float getAverageFps() {
		return mAverageFps;
	}

	///// CAMERA2 CALLBACK /////

	private void onImageAvailable(ImageReader reader) {
		// Runs on the background thread for each frame: copies the image into mFrameData, returns
		// the image to the reader, hands the buffer to the frame callback, then updates the
		// statistics.
		Image image = reader.acquireNextImage();
		if (image == null)
			return;
		// The timestamp is taken on arrival, before copying, and passed along with the frame.
		long stamp = TimeStamp.getTimeStamp();
		// copy the luma and the interleaved VU planes into the NV21 frame buffer (semi-planar layouts only)
		Image.Plane[] planes = image.getPlanes();
		// Only the semi-planar layout is copied: luma packed, and plane 2 (V) with pixel stride 2,
		// whose buffer interleaves V then U, the VU order NV21 uses. Other layouts leave
		// mFrameData with its previous contents, which are still passed on.
		if (planes[0].getPixelStride() == 1 && planes[2].getPixelStride() == 2) {
			ByteBuffer yPlane = planes[0].getBuffer();
			ByteBuffer uvPlane = planes[2].getBuffer();
			int ySize = planes[0].getRowStride();
			int uvSize = planes[2].getRowStride();
			// When both row strides equal the width there is no padding, so each buffer is copied
			// whole: luma first, chroma right after it.
			if (ySize == mFrameSize.x && uvSize == mFrameSize.x) {   // fast path
				int ySkip = yPlane.remaining();
				int uvSkip = uvPlane.remaining();
				yPlane.get(mFrameData, 0, ySkip);   // full luma plane
				uvPlane.get(mFrameData, ySkip, uvSkip);   // full chroma plane (NV21)
			}
			else {   // copy the planes one row at a time
				int dst = 0;
				for (int row = 0; row < mFrameSize.y; row++) {   // y * width
					// Rows start every row-stride bytes but only width bytes are copied, dropping
					// padding; e.g. width 1920 with row stride 2048 skips 128 bytes per row.
					yPlane.position(row * ySize);
					yPlane.get(mFrameData, dst, mFrameSize.x);   // just the buffer row
					dst = dst + mFrameSize.x;   // skipping the padding
				}
				int row;
				// There are height / 2 chroma rows; all but the last copy a full width of bytes.
				for (row = 0; row < mFrameSize.y / 2 - 1; row++) {   // interleaved VU rows
					uvPlane.position(row * uvSize);
					uvPlane.get(mFrameData, dst, mFrameSize.x);
					dst = dst + mFrameSize.x;
				}
				// row now equals height / 2 - 1, the last chroma row.
				uvPlane.position(row * uvSize);
				uvPlane.get(mFrameData, dst, mFrameSize.x - 1);   // don't read beyond the buffer end
				// ignore the individual U and V planes
			}
		}
		// The image goes back to the reader before the callback runs, so the callback's work does
		// not hold one of the reader's buffers.
		image.close();
		// invoke the frame callback
		if (mFrameCallback != null)
			mFrameCallback.onFrameAvailable(mFrameData, stamp);
		// capture statistics
		if (mStartTime == 0) { // start the statistics collection
			mStartTime = SystemClock.elapsedRealtime();
			mFrameCount = 0;
		} else {
			mFrameCount++;
			long delta = SystemClock.elapsedRealtime() - mStartTime;
			if (delta >= 1000) {
				// E.g. 30 frames counted over 1000 ms gives 30 / 1000 * 1000 = 30 fps.
				float avgFps = mFrameCount / (float) delta * 1000;
				// Later windows are blended as (new + 4 * old) / 5, so a 25 after 30 gives 29.
				if (mAverageFps == 0)
					mAverageFps = avgFps;
				else
					mAverageFps = (avgFps + mAverageFps * 4) / 5;
				// The next frame opens a new window. Night-mode checks run once per window, and
				// also while night mode is active, so turning night vision off still reaches the
				// exit branch.
				mStartTime = 0;
				// handle the night-mode change
				if (mNightModeEnabled || mIsNightMode)
					handleNightMode(com.calrirel.camon.common.Image.isNV21ImageDark(mFrameData, mNightTh));
			}
		}
	}

	/**
	 * The capture settings change only when the device reports an exposure compensation range with
	 * both ends non-zero; otherwise only the mode flag, threshold-free counter and log change.
	 */
	private void handleNightMode(boolean nightTime) {
		try {
			int events = mDayNightEvents;
			// A switch needs more than TH = 10 * 2^(5 - speed) consecutive samples disagreeing
			// with the current mode: speed 5 needs 11 in a row, speed 0 needs 321. Any agreeing
			// sample resets the count.
			int TH = 10 * (1 << (5 - mNightModeSpeed));
			if (!mIsNightMode) {
				if (nightTime)   // count the events
					events++;
				else   // reset on the first daylight sample
					events = 0;
				if (events > TH) {   // change to night-mode
					Range<Integer> range = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);  // the whole range
					if (range != null && range.getLower() != 0 && range.getUpper() != 0) {   // capture mode depends on the exposure compensation capabilities
						synchronized (mCaptureSessionStateCallback) {
							try {
								if (mCaptureSession != null) {
									// From here on the darkness test receives the night-mode
									// threshold.
									mNightTh = NIGHT_MODE_OFF_TH;
									// The current compensation is saved for the exit path; AE is
									// then unlocked and mOngoingAE set, so the capture callback
									// re-applies the user's AE lock once exposure settles at the
									// new compensation.
									mDefaultExposureComp = mRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
									mRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_MONO);   // grayscaling
									mRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_NIGHT);
									mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, range.getUpper());   // max. exposure
									mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);   // unlock AE
									mOngoingAE = true;   // wait for AE convergence onCapture()
									mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
								}
							} catch (CameraAccessException | IllegalStateException e) {
								Log.e(TAG, "can't configure night-mode", e);
							}
						}
					}
					mIsNightMode = true;   // flag as in night-mode regardless of any error
					events = 0;
					Log.d(TAG, "night-mode ON");
				}
			} else {
				if (!nightTime)   // count the events
					events++;
				else   // reset on the first night sample
					events = 0;
				// Turning night vision off ends night mode at the next check without waiting for
				// TH samples.
				if (events > TH || !mNightModeEnabled) {   // change to daylight-mode
					Range<Integer> range = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);  // the whole range
					if (range != null && range.getLower() != 0 && range.getUpper() != 0) {   // capture mode depends on the exposure compensation capabilities
						synchronized (mCaptureSessionStateCallback) {
							try {
								if (mCaptureSession != null) {
									mNightTh = NIGHT_MODE_ON_TH;
									mRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
									mRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
									// Restores the compensation saved on entry; both AE and AWB
									// re-meter and the callback later restores the user's locks.
									mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mDefaultExposureComp);
									mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);   // unlock AE
									mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);   // unlock AWB
									mOngoingAE = true;   // wait for AE convergence onCapture()
									mOngoingAWB = true;   // wait for AWB convergence onCapture()
									mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureSessionCaptureCallback, mBackgroundHandler);
								}
							} catch (CameraAccessException | IllegalStateException e) {
								Log.e(TAG, "can't configure night-mode", e);
							}
						}
					}
					mIsNightMode = false;   // flag as in daylight-mode regardless of any error
					events = 0;
					Log.d(TAG, "night-mode OFF");
				}
			}
			// The counter is written back once after the branches, so a mode switch leaves it at
			// 0.
			mDayNightEvents = events;
		} catch (Exception e) {
			// Any unexpected failure resets the counter, so counting restarts from zero on the
			// next sample.
			mDayNightEvents = 0;
			Log.e(TAG, "unexpected exception while handling nigh-mode", e);
		}
	}
}
