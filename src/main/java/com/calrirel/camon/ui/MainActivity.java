/*
 * Hosts the streaming service's controls and preview. It starts the service in the foreground and
 * binds it through a ViewModel, whose LiveData hands each connected or lost IStreamService to
 * onServiceChanged; that reference is then kept in mService for every later call. The GL view
 * makes the preview texture on its own thread, and attachPreview hands it to the service once both
 * the texture and the service exist, whichever comes last. Controls forward their changes through
 * call(), which does nothing while unbound. While the screen is started, a timer refreshes the
 * status text every second and the service's power-save mode is off.
 */
package com.calrirel.camon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.calrirel.camon.R;
import com.calrirel.camon.common.ApiCompat;
import com.calrirel.camon.media.CameraInfo;
import com.calrirel.camon.services.IStreamService;
import com.calrirel.camon.services.IStreamServiceCallBack;
import com.calrirel.camon.services.StreamService;

import java.util.ArrayList;

/**
 * The main screen: starts and binds the stream service, shows its preview and its state, and
 * offers a control for each of its setters.
 */
public class MainActivity extends AppCompatActivity implements CameraGLSurfaceView.Callback {

    private final String TAG = getClass().getSimpleName();

    private static final int STATUS_INTERVAL = 1000; // ms

    /**
     * The night-mode speed used when night vision is on (0 slowest, 5 fastest): the camera turns
     * to night mode after about ten seconds of darkness.
     */
    private static final int NIGHT_VISION_MODE = 5;

    /**
     * Keeps the service connection whose LiveData drives onServiceChanged; the same connection
     * object is bound in onCreate and unbound in onDestroy.
     */
    private ServiceViewModel mViewModel;
    /**
     * Null until bound and again after the connection drops; every use checks it first.
     */
    private IStreamService mService;
    private CameraGLSurfaceView mPreview;
    /**
     * Set on the UI thread from onCreated; null until the GL view has made its texture.
     */
    private SurfaceTexture mPreviewTexture;
    private TextView mStatus;
    private TextView mLog;
    private CheckBox mLive, mTorch, mExposureLock, mWhiteBalanceLock, mNightVision, mTimestamp, mMute;
    private SeekBar mZoom, mGain;
    private Spinner mFocusMode;
    /**
     * Runs the status updater on the main thread, where the views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so it ticks every STATUS_INTERVAL until onStop removes it;
     * showStatus returns early while unbound.
     */
    private final Runnable mStatusUpdater = new Runnable() {
        @Override
        public void run() {
            showStatus();
            mHandler.postDelayed(this, STATUS_INTERVAL);
        }
    };

    /**
     * A remote call may arrive on a binder thread, so the text is set on the UI thread; each
     * message replaces the previous one, whatever its priority.
     */
    private final IStreamServiceCallBack.Stub mCallBack = new IStreamServiceCallBack.Stub() {
        @Override
        public void onLog(int priority, String message) {
            runOnUiThread(() -> mLog.setText(message));
        }
    };

    /**
     * Closes the screen on the stop broadcast registered in onCreate.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /** Each restart hint Settings returns goes to the service. */
    private final ActivityResultLauncher<Intent> mStartSettings = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // A cancel, an empty result or a lost binding drops the hints, so nothing
                // restarts.
                if (result.getResultCode() != RESULT_OK || data == null || data.getExtras() == null || mService == null)
                    return;
                try {
                    // Each extra is a hint key, such as RESTART_CAMERA, that SettingsActivity set
                    // to true; false or non-boolean extras are skipped.
                    for (String hint : data.getExtras().keySet())
                        if (data.getBooleanExtra(hint, false))
                            mService.restart(hint);
                    // a rebuilt live adapter starts from the autostart setting
                    mLive.setChecked(!mService.isFlashSuspended());
                } catch (RemoteException e) {
                    Log.e(TAG, "cannot restart the service", e);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mStatus = findViewById(R.id.status);
        mLog = findViewById(R.id.log);
        // Index 0 puts the GL view below the layout's other children, so they draw above the
        // preview.
        mPreview = new CameraGLSurfaceView(this);
        ((FrameLayout) findViewById(R.id.preview)).addView(mPreview, 0);
        mPreview.setOnTouchListener(this::onPreviewTouch);
        // Controls are wired before binding, so onServiceChanged can read their values.
        setUpControls();

        // Consent first; refusing it stops the service and this screen through STOP_SERVICE
        AdsUtils.requestConsentInfoUpdate(this, false, new AdsUtils.ConsentListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "consent given");
            }

            @Override
            public void onFailure(int code, String message) {
                Log.w(TAG, "consent failed: " + code + " " + message);
            }
        });

        // Must match the action the service broadcasts; SettingsActivity registers the same
        // filter.
        IntentFilter filter = new IntentFilter("com.calrirel.camon.services.STOP_SERVICE");
        Intent service = new Intent(this, StreamService.class);
        // From API 26 a background start needs startForegroundService; from API 33 a runtime
        // receiver must declare whether it is exported, and this one is not, so only the app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 26) {
            ApiCompat.registerReceiver(this, mStopReceiver, filter,
                    Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0);
            ApiCompat.startForegroundService(this, service);
        } else {
            registerReceiver(mStopReceiver, filter);
            startService(service);
        }
        mViewModel = new ViewModelProvider(this).get(ServiceViewModel.class);
        mViewModel.getService().observe(this, this::onServiceChanged);
        // The service is started before it is bound, so it keeps running after the unbind in
        // onDestroy.
        bindService(service, mViewModel.getServiceConnection(), BIND_AUTO_CREATE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Asked only on a fresh creation, so a recreated screen does not show the dialog again; a
        // missing WifiManager skips it.
        if (savedInstanceState == null && wifi != null && !wifi.isWifiEnabled())
            new EnableWiFiDialogFragment().show(getSupportFragmentManager(), "fragment_enable_wifi");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the status ticks at once; they draw nothing until the service is bound.
        mHandler.post(mStatusUpdater);
        // Before binding completes, mService is null and this does nothing, which is why
        // onServiceChanged also turns power saving off.
        setPowerSaveMode(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mStatusUpdater);
        // The service is told to save power while the screen is hidden; it keeps running.
        setPowerSaveMode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; the callback is dropped before unbinding,
        // while mService can still be reached.
        unregisterReceiver(mStopReceiver);
        if (mService != null) {
            try {
                mService.unregisterCallBack(mCallBack);
            } catch (RemoteException e) {
                Log.w(TAG, "cannot unregister the callback", e);
            }
        }
        unbindService(mViewModel.getServiceConnection());
    }

    /**
     * Leaves the screen; with stopService the service stops too, else it keeps running.
     */
    public void finish(boolean stopService) {
        if (stopService && mService != null) {
            try {
                // A failed call is logged and the screen still closes.
                mService.stopWithTask(true);
            } catch (RemoteException e) {
                Log.e(TAG, "cannot stop the service", e);
            }
        }
        finish();
    }

    /**
     * Back leaves the service running; with the screen as its source the user says first whether
     * to leave it capturing (or, when it was not authorized, to stop it).
     */
    private void leave() {
        try {
            // A camera error of 0 tells the dialog the capture was authorized; the return keeps
            // the screen open until the dialog decides. A remote failure here falls through to
            // leaving.
            if (mService != null && mService.isScreenCaptureCamera()) {
                ScreenCaptureDialogFragment.newInstance(mService.getCameraError() == 0)
                        .show(getSupportFragmentManager(), "fragment_screen_capture");
                return;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot read the source", e);
        }
        finish(false);
    }

    /**
     * Skipped silently while unbound.
     */
    private void setPowerSaveMode(boolean enable) {
        if (mService != null) {
            try {
                mService.setPowerSaveMode(enable);
            } catch (RemoteException e) {
                Log.e(TAG, "cannot set the power-save mode", e);
            }
        }
    }

    /**
     * Called with each new binding and with null when it is lost; null only clears mService, so
     * the controls keep their last state.
     */
    private void onServiceChanged(IStreamService service) {
        mService = service;
        if (service == null)
            return;
        try {
            // Registering on each binding also gives a rebuilt service the callback.
            service.registerCallBack(mCallBack);
            service.setPowerSaveMode(false);
            // The service's own state shows in the controls that can read it back; the others
            // hand the screen's choices to the service.
            mLive.setChecked(!service.isFlashSuspended());
            mTorch.setChecked(service.getTorch());
            // Inverse of the zoom bar's mapping: a zoom of 2.5 gives round(1.5 × 10) = 15. Like
            // the setChecked calls, this fires the control's listener, which sends the same value
            // back to the service.
            mZoom.setProgress(Math.round((service.getZoom() - 1) * 10));
            mMute.setChecked(service.getMute());
            // These controls have no getter on the service, so the screen's current choices are
            // pushed to it.
            service.setFocusMode((String) mFocusMode.getSelectedItem());
            service.setExposureLock(mExposureLock.isChecked());
            service.setWhiteBalanceLock(mWhiteBalanceLock.isChecked());
            service.setNightVision(mNightVision.isChecked(), NIGHT_VISION_MODE);
            service.setTimestamp(mTimestamp.isChecked());
            // Gain bar steps are tenths: progress 15 gives a gain of 1.5.
            service.setGain(mGain.getProgress() / 10.0);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot reach the service", e);
        }
        // Covers the case where the texture was made before the binding.
        attachPreview();
        showStatus();
    }

    /** The control of each setter of the service. */
    private void setUpControls() {
        mLive = findViewById(R.id.live);
        mTorch = findViewById(R.id.torch);
        mExposureLock = findViewById(R.id.exposure_lock);
        mWhiteBalanceLock = findViewById(R.id.white_balance_lock);
        mNightVision = findViewById(R.id.night_vision);
        mTimestamp = findViewById(R.id.timestamp);
        mMute = findViewById(R.id.mute);
        mZoom = findViewById(R.id.zoom);
        mGain = findViewById(R.id.gain);
        mFocusMode = findViewById(R.id.focus_mode);
        TextView zoomLabel = findViewById(R.id.zoom_label);
        TextView gainLabel = findViewById(R.id.gain_label);

        // Checked means streaming, so the service gets the opposite as its suspension flag.
        mLive.setOnCheckedChangeListener((view, checked) -> call(s -> s.setFlashSuspended(!checked)));
        mTorch.setOnCheckedChangeListener((view, checked) -> call(s -> s.setTorch(checked)));
        mExposureLock.setOnCheckedChangeListener((view, checked) -> call(s -> s.setExposureLock(checked)));
        mWhiteBalanceLock.setOnCheckedChangeListener((view, checked) -> call(s -> s.setWhiteBalanceLock(checked)));
        mNightVision.setOnCheckedChangeListener((view, checked) -> call(s -> s.setNightVision(checked, NIGHT_VISION_MODE)));
        mTimestamp.setOnCheckedChangeListener((view, checked) -> call(s -> s.setTimestamp(checked)));
        mMute.setOnCheckedChangeListener((view, checked) -> call(s -> s.setMute(checked)));
        // The label starts at 1.0, the value at progress 0, until the bar first reports.
        zoomLabel.setText(getString(R.string.main_zoom, 1f));
        // Progress p means a zoom of 1 + p/10, so 10 gives 2.0; the label and the service get the
        // same value.
        mZoom.setOnSeekBarChangeListener(new SeekBarListener(progress -> {
            zoomLabel.setText(getString(R.string.main_zoom, 1 + progress / 10f));
            call(s -> s.setZoom(1 + progress / 10f));
        }));
        // Gain has no offset; its label starts from the bar's initial progress in tenths.
        gainLabel.setText(getString(R.string.main_gain, mGain.getProgress() / 10f));
        mGain.setOnSeekBarChangeListener(new SeekBarListener(progress -> {
            gainLabel.setText(getString(R.string.main_gain, progress / 10f));
            call(s -> s.setGain(progress / 10.0));
        }));
        mFocusMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each spinner item is a focus-mode string, passed to the service as it stands.
                call(s -> s.setFocusMode((String) parent.getItemAtPosition(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.settings).setOnClickListener(view -> openSettings());
        // Exit stops the service too; Back leaves it running.
        findViewById(R.id.exit).setOnClickListener(view -> finish(true));
    }

    /**
     * Lets the control lambdas throw RemoteException, so call() catches it in one place.
     */
    private interface ServiceCall {
        void run(IStreamService service) throws RemoteException;
    }

    /** Calls the service when it is bound. */
    private void call(ServiceCall serviceCall) {
        if (mService != null) {
            try {
                serviceCall.run(mService);
            } catch (RemoteException e) {
                Log.e(TAG, "cannot reach the service", e);
            }
        }
    }

    private interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Passes every progress change to the listener, from the user or from setProgress alike,
     * because fromUser is ignored.
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final ProgressListener mListener;

        SeekBarListener(ProgressListener listener) {
            mListener = listener;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mListener.onProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** A tap on the preview focuses there, in the camera's -1000..1000 coordinates. */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        // Only the lift of a finger counts, and a view with zero size is skipped so the division
        // below never divides by zero.
        if (event.getAction() == MotionEvent.ACTION_UP && view.getWidth() > 0 && view.getHeight() > 0) {
            // Maps 0..width onto -1000..1000: on a 1080-pixel-wide view, x 540 gives 0 and x 0
            // gives -1000.
            int x = (int) (event.getX() * 2000 / view.getWidth()) - 1000;
            int y = (int) (event.getY() * 2000 / view.getHeight()) - 1000;
            call(s -> s.autoFocus(x, y));
            // performClick is called because this listener consumes the touch itself.
            view.performClick();
        }
        // Every touch is consumed, so the view does no other touch handling.
        return true;
    }

    private void openSettings() {
        // Holds whatever the service reports; when unbound, or after a failed call, it is empty or
        // partial, and the settings screen then lists only those cameras.
        ArrayList<CameraInfo> cameras = new ArrayList<>();
        try {
            if (mService != null)
                for (int i = 0; i < mService.getNumberOfCameras(); i++)
                    cameras.add(mService.getCameraInfo(i));
        } catch (RemoteException e) {
            Log.e(TAG, "cannot read the cameras", e);
        }
        mStartSettings.launch(SettingsActivity.MakeIntent(this, cameras));
    }

    /** Runs on the GL thread once the preview's texture exists. */
    @Override
    public void onCreated(SurfaceTexture surface) {
        // Moves to the UI thread, so mPreviewTexture and mService are read and written on one
        // thread.
        runOnUiThread(() -> {
            mPreviewTexture = surface;
            attachPreview();
        });
    }

    /** Hands the preview to the service once both exist. */
    private void attachPreview() {
        // Called from both onServiceChanged and onCreated; it goes on only after the later of the
        // two.
        if (mService == null || mPreviewTexture == null)
            return;
        try {
            // A null frame size leaves the view's buffer size as it was.
            Point size = mService.getFrameSize();
            if (size != null)
                mPreview.setDefaultBufferSize(size.x, size.y);
            mPreview.setRotation(getPreviewRotation());
            // Left and right system insets are sent along with the view size; they stay 0 while
            // the view has no insets.
            int barLeft = 0, barRight = 0;
            if (mPreview.getRootWindowInsets() != null) {
                barLeft = mPreview.getRootWindowInsets().getSystemWindowInsetLeft();
                barRight = mPreview.getRootWindowInsets().getSystemWindowInsetRight();
            }
            // Each call wraps the texture in a new Surface.
            mService.setSurface(new Surface(mPreviewTexture), mPreview.getWidth(), mPreview.getHeight(), barLeft, barRight);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot set the preview", e);
        }
    }

    /** Degrees that turn the camera's frames upright on the display. */
    private int getPreviewRotation() {
        // getRotation gives 0..3 quarter turns, so this is 0, 90, 180 or 270.
        int display = getWindowManager().getDefaultDisplay().getRotation() * 90;
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            Integer sensor = manager.getCameraCharacteristics(String.valueOf(SettingsActivity.getCameraId(this)))
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Sensor 90 with the display at 90 gives 0, and with the display at 0 gives 90; adding
            // 360 keeps the value non-negative before the modulo.
            return ((sensor != null ? sensor : 0) - display + 360) % 360;
        } catch (Exception e) {
            // On any failure, such as an unknown camera id, the sensor is taken as 0, so a display
            // at 270 gives 90.
            return (360 - display) % 360;
        }
    }

    private void showStatus() {
        if (mService == null)
            return;
        try {
            String yes = getString(R.string.main_yes), no = getString(R.string.main_no);
            // Shows no when not connected; otherwise shows whether the stream is live or
            // suspended.
            String live = !mService.isFlashConnected() ? no
                    : getString(mService.isFlashSuspended() ? R.string.main_live_suspended : R.string.main_live_on);
            // Bitrates are divided by 1000 in integer arithmetic, so 1,500,999 shows as 1500.
            String status = getString(R.string.main_status,
                    mService.getServerAddress(), mService.getServerPort(),
                    mService.getNumberOfStreams(), mService.getNumberOfAudioStreams(),
                    mService.getAverageFrameRate(), mService.getVideoBitrate() / 1000, mService.getAudioBitrate() / 1000,
                    live, mService.isMangocamConnected() ? yes : no, mService.isAngelcamConnected() ? yes : no,
                    mService.isH264Available() ? yes : no, mService.isMJPEGAvailable() ? yes : no,
                    mService.isScoConnected() ? yes : no, mService.isMotionDetected() ? yes : no);
            // A nonzero camera error adds a line with its code.
            if (mService.getCameraError() != 0)
                status += "\n" + getString(R.string.main_camera_error, mService.getCameraError());
            mStatus.setText(status);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot read the service state", e);
        }
    }
}
