/*
 * Uploads JPEG frames from a camera stream to a per-device folder in Google Drive, driven by a
 * message state machine on a dedicated HandlerThread. Sign-in is retried silently until an account
 * is configured and granted. Initialization then finds or creates an app folder at the Drive root
 * and a device subfolder inside it. Acquisition arms a volatile flag that push() reads on the
 * caller's thread to hand one cloned JPEG back as a save message. A successful save uploads the
 * image, queues a purge of old JPEGs and schedules the next acquisition, while the externally set
 * network flags gate every Drive step.
 */
package com.calrirel.camon.network.GoogleDrive;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calrirel.camon.R;
import com.calrirel.camon.common.Utils;
import com.calrirel.camon.media.VideoFrame;
import com.calrirel.camon.ui.SettingsActivity;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GoogleDriveAdapter implements Closeable {

    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The context receives these only if it implements this interface; the adapter reports itself
     * as a loopback client with a fixed user agent and the "mjpeg" format.
     */
    public interface GoogleDriveAdapterCallback {

        public abstract void onLog(int status, String message);

        public abstract void onStreamStarted(InetAddress address, String user, String format, long streamId);

        public abstract void onStreamStopped(InetAddress address, String user, String format, long streamId);
    }

    /* Message types */

    private static final int MSG_SM_SIGNIN = 1;
    /**
     * Normal flow is SIGNIN, INIT, ACQUIRE, SAVE, then PURGE plus the next ACQUIRE; TIMEOUT and
     * STOP are armed by ACQUIRE, and most failures fall back to SIGNIN.
     */
    private static final int MSG_SM_INIT = 2;
    private static final int MSG_SM_ACQUIRE = 3;
    private static final int MSG_SM_STOP = 4;
    private static final int MSG_SM_SAVE = 5;
    private static final int MSG_SM_TIMEOUT = 6;
    private static final int MSG_SM_PURGE = 7;

    /* Constants */

    private static final String USER_AGENT = "Google Drive Adapter";
    /**
     * The same scope is requested at sign-in and given to the credential, so the two must stay in
     * step.
     */
    private static final String AUTH_SCOPE = "https://www.googleapis.com/auth/drive";

    /**
     * Rescheduled on every acquisition, so a stream stays open while captures come 1 s apart on
     * motion, but with a period longer than 5 s it is reported stopped between captures.
     */
    private static final int STREAM_TIMEOUT = 5000;      // Stream timeout in ms
    /**
     * If push() delivers no JPEG within this time after arming, TIMEOUT disarms and retries a
     * minute later.
     */
    private static final int ACQUIRE_TIMEOUT = 2000;     // Acquire timeout in ms
    /**
     * Gap between captures while motion frames remain.
     */
    private static final int MOTION_ACQUIRE_DELAY = 1000;

    /* State */

    private final Context mContext;
    private final HandlerThread mThread;
    private final StateHandler mHandler;
    private GoogleDriveAdapterCallback mCallback;

    /**
     * Zero means no stream is reported; set on the first acquisition and cleared by STOP.
     */
    private long mStreamId;
    /**
     * Stays null if the literal cannot be parsed; only passed through to the callback.
     */
    private final InetAddress mClientAddress;

    /**
     * Id of the device subfolder set by INIT; uploads and purges target it.
     */
    private String mFolderId;
    private GoogleSignInAccount mSignInAccount;
    /**
     * Written by other threads and read on the handler thread, hence volatile.
     */
    private volatile boolean mWiFiAvailable;
    private volatile boolean mMobileAvailable;
    /**
     * Handshake flag: set on the handler thread by ACQUIRE, cleared by push() or by TIMEOUT.
     */
    private volatile boolean mAcquireImage;
    /**
     * Captures left for the current motion event; decremented after each upload and also used to
     * tag file names.
     */
    private volatile int mMotionFrames;
    /**
     * Previous motion state, so only a false-to-true change starts a motion burst.
     */
    private boolean mIsMotion;

    private Drive mDrive;

    public GoogleDriveAdapter(Context context) {
        InetAddress address = null;
        try {
            // A literal address, so no DNS lookup takes place.
            address = InetAddress.getByName("127.0.0.1");
        }
        catch (UnknownHostException e) {
            Log.e(TAG, "cannot initialize the client address", e);
        }
        mClientAddress = address;

        mContext = context;
        if (context instanceof GoogleDriveAdapterCallback) {
            mCallback = (GoogleDriveAdapterCallback) context;
        }
        else {
            Log.w(TAG, "GoogleDriveAdapterCallback is not supported by the specified context");
        }

        mThread = new HandlerThread("GoogleDriveAdapter");
        mThread.start();
        mHandler = new StateHandler(this, mThread.getLooper());
        // The first sign-in attempt is delayed by ten seconds; everything else is chained from it.
        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 10000);
    }

    @Override
    public void close() {
        // Pending messages are no longer delivered once the looper quits, which ends all retry
        // loops.
        mThread.quit();
        // Sends an empty message with status 0 to the callback, if logging is enabled.
        log(0, null);
    }

    public void setWiFiAvailable(boolean wiFiAvailable) {
        mWiFiAvailable = wiFiAvailable;
    }

    public void setMobileAvailable(boolean mobileAvailable) {
        mMobileAvailable = mobileAvailable;
    }

    /**
     * Non-JPEG frames and frames arriving while not armed are ignored; clearing the flag before
     * posting means following frames are skipped until the next ACQUIRE.
     */
    public void push(VideoFrame frame) throws InterruptedException {
        if (frame.isJPEG()) {
            if (mAcquireImage) {
                mAcquireImage = false;
                // The clone gives the queued upload its own array, independent of the frame's
                // buffer.
                mHandler.obtainMessage(MSG_SM_SAVE, frame.getData().clone()).sendToTarget();
            }
        }
    }

    public void onMotionEvent(boolean isMotion) {
        if (isMotion && !mIsMotion) {
            // New motion event
            mMotionFrames = SettingsActivity.getGoogleDriveFramesOnMotion(mContext);
            if (mMotionFrames > 0) {
                // Force new acquisitions
                if (mHandler.hasMessages(MSG_SM_ACQUIRE)) {
                    mHandler.removeMessages(MSG_SM_ACQUIRE);
                    mHandler.sendEmptyMessage(MSG_SM_ACQUIRE);
                }
            }
        }
        mIsMotion = isMotion;
    }

    /**
     * The resource string is used as a format pattern with the given arguments.
     */
    private void log(int status, int id, Object... args) {
        log(status, String.format(mContext.getString(id), args));
    }

    /**
     * Nothing is sent unless the Drive log setting is on; a null or empty message becomes an empty
     * string without the prefix.
     */
    private void log(int status, String message) {
        if (SettingsActivity.getGoogleDriveLog(mContext)) {
            if (message != null && !message.isEmpty()) {
                message = "GoogleDrive: " + message;
            }
            else {
                message = "";
            }

            if (mCallback != null) {
                mCallback.onLog(status, message);
            }
        }
    }

    /**
     * Runs only on the handler thread, so the Drive calls here block that thread but never the
     * caller of push().
     */
    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_SM_SIGNIN: // Sign-in
                    String googleDriveAccount = SettingsActivity.getGoogleDriveAccount(mContext);
                    // With no account chosen yet, sign-in is retried every 5 s.
                    if (!TextUtils.isEmpty(googleDriveAccount)) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .setAccountName(googleDriveAccount)
                                .requestScopes(new Scope(AUTH_SCOPE))
                                .build();

                        // The task may already be finished; otherwise the result arrives through
                        // the listener below.
                        final Task<GoogleSignInAccount> task = GoogleSignIn.getClient(mContext, gso).silentSignIn();
                        if (task.isSuccessful()) {
                            mSignInAccount = task.getResult();
                            if (mSignInAccount != null) {
                                mHandler.sendEmptyMessage(MSG_SM_INIT);
                            }
                            else {
                                mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 60000);
                                log(-1, R.string.drive_log_signin_error);
                            }
                        }
                        else {
                            // The listener only stores the account and posts messages, so all
                            // Drive work stays on the handler thread.
                            task.addOnCompleteListener((resultTask) -> {
                                try {
                                    mSignInAccount = resultTask.getResult(ApiException.class);
                                    if (mSignInAccount != null) {
                                        mHandler.sendEmptyMessage(MSG_SM_INIT);
                                    }
                                    else {
                                        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 60000);
                                        log(-1, R.string.drive_log_signin_error);
                                    }
                                }
                                catch (ApiException e) {
                                    // A sign-in that still needs user action is retried quickly as
                                    // pending; any other API error waits a minute.
                                    if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                                        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 5000);
                                        log(1, R.string.drive_log_signin_pending);
                                    }
                                    else {
                                        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 60000);
                                        log(-1, R.string.drive_log_signin_error);
                                    }
                                }
                                catch (Throwable e1) {
                                    Log.e(TAG, "unexpected exception", e1);
                                    FirebaseCrashlytics.getInstance().recordException(e1);
                                }
                            });
                        }
                    }
                    else {
                        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 5000);
                        log(1, R.string.drive_log_signin_pending);
                    }
                    break;

                case MSG_SM_INIT: // Drive initialization
                    // Without any network the machine goes back to sign-in in 30 s rather than
                    // retrying initialization.
                    if (mWiFiAvailable || mMobileAvailable) {
                        // The credential is bound to the signed-in account so Drive requests are
                        // authorized for it.
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(AUTH_SCOPE));
                        credential.setSelectedAccount(mSignInAccount.getAccount());
                        Log.i(TAG, "using account " + mSignInAccount.getAccount());

                        mDrive = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                                .setApplicationName(mContext.getPackageName())
                                .build();

                        try {
                            String appName = mContext.getString(R.string.app_name);
                            // Device subfolder name, built from the device model and build id.
                            String deviceName = String.format("%s (%s)", Build.MODEL, Build.ID);

                            // Looks for a non-trashed folder named after the app directly under
                            // the root; if several match, the first is used.
                            FileList result = mDrive.files().list()
                                    .setQ("name='" + appName
                                            + "' and mimeType='application/vnd.google-apps.folder'"
                                            + " and trashed=false and 'root' in parents")
                                    .setSpaces("drive")
                                    .setFields("files(id, name)")
                                    .execute();

                            String id;
                            List<File> files = result.getFiles();
                            if (files == null || files.isEmpty()) {
                                // Create the folder at first run
                                File folder = new File();
                                folder.setName(appName);
                                folder.setMimeType("application/vnd.google-apps.folder");

                                // Created with no parent set, which places it in the root.
                                folder = mDrive.files().create(folder).setFields("id").execute();
                                id = folder.getId();
                            }
                            else {
                                // The folder already exists
                                File folder = files.get(0);
                                id = folder.getId();
                            }

                            // Same lookup one level down: a folder named after the device inside
                            // the app folder.
                            result = mDrive.files().list()
                                    .setQ("name='" + deviceName
                                            + "' and mimeType='application/vnd.google-apps.folder'"
                                            + " and trashed=false and '" + id + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("files(id, name)")
                                    .execute();

                            files = result.getFiles();
                            if (files == null || files.isEmpty()) {
                                // Create the device subfolder at first run
                                File folder = new File();
                                folder.setName(deviceName);
                                folder.setMimeType("application/vnd.google-apps.folder");
                                folder.setParents(Collections.singletonList(id));

                                folder = mDrive.files().create(folder).setFields("id").execute();
                                mFolderId = folder.getId();
                            }
                            else {
                                File folder = files.get(0);
                                mFolderId = folder.getId();
                            }

                            // Starts the first capture immediately once the target folder is
                            // known.
                            mHandler.sendEmptyMessage(MSG_SM_ACQUIRE);
                            log(0, R.string.drive_log_ready);
                        }
                        catch (Exception e) {
                            // Any failure while resolving folders restarts from sign-in after a
                            // minute.
                            mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 60000);
                            log(-1, R.string.drive_log_error);
                            Log.e(TAG, "cannot create the target folder", e);
                        }
                    }
                    else {
                        mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 30000);
                        log(1, R.string.drive_log_no_connection);
                        Log.w(TAG, "no network connection");
                    }
                    break;

                case MSG_SM_ACQUIRE: // Acquire image
                    Log.v(TAG, "acquire");

                    if (mWiFiAvailable || mMobileAvailable) {
                        // A stream is announced only once per run of acquisitions, until STOP
                        // clears the id.
                        if (mStreamId == 0) {
                            mStreamId = Utils.getUniqueID();
                            if (mCallback != null) {
                                mCallback.onStreamStarted(mClientAddress, USER_AGENT, "mjpeg", mStreamId);
                            }
                        }

                        mAcquireImage = true;
                        // Removing and reposting STOP pushes the stream end back on every
                        // acquisition.
                        mHandler.removeMessages(MSG_SM_STOP);
                        mHandler.sendEmptyMessageDelayed(MSG_SM_STOP, STREAM_TIMEOUT);
                        // SAVE removes this timeout when a frame arrives in time.
                        mHandler.sendEmptyMessageDelayed(MSG_SM_TIMEOUT, ACQUIRE_TIMEOUT);
                        log(0, R.string.drive_log_saving);
                    }
                    else {
                        // The capture is not armed without network; it is retried in 30 s.
                        mHandler.sendEmptyMessageDelayed(MSG_SM_ACQUIRE, 30000);
                        log(1, R.string.drive_log_no_connection);
                        Log.w(TAG, "no network connection");
                    }
                    break;

                case MSG_SM_STOP: // Stops the stream
                    if (mStreamId > 0) {
                        if (mCallback != null) {
                            mCallback.onStreamStopped(mClientAddress, USER_AGENT, "mjpeg", mStreamId);
                        }
                        mStreamId = 0;
                    }
                    break;

                case MSG_SM_SAVE: // Save the current image
                    // A frame has arrived, so the pending acquisition timeout is cancelled.
                    mHandler.removeMessages(MSG_SM_TIMEOUT);

                    if (mWiFiAvailable || mMobileAvailable) {
                        try {
                            File file = new File();
                            // Named by the local Date string; the "[M] " prefix marks captures
                            // taken while motion frames remain.
                            String name = new Date().toString() + ".jpg";
                            if (mMotionFrames > 0) {
                                name = "[M] " + name;
                            }
                            file.setName(name);
                            file.setParents(Collections.singletonList(mFolderId));

                            ByteArrayContent content = new ByteArrayContent("image/jpeg", (byte[]) msg.obj);

                            file = mDrive.files().create(file, content).setFields("id").execute();

                            // A purge follows every successful upload.
                            mHandler.sendEmptyMessage(MSG_SM_PURGE);

                            // Example with a count of 3: three uploads are tagged "[M]", the first
                            // two followed by a 1 s delay, the third by the normal period.
                            if (mMotionFrames > 0) {
                                mMotionFrames--;
                            }

                            if (mMotionFrames > 0) {
                                mHandler.sendEmptyMessageDelayed(MSG_SM_ACQUIRE, MOTION_ACQUIRE_DELAY);
                            }
                            else {
                                // The period setting is in seconds and is converted to
                                // milliseconds.
                                mHandler.sendEmptyMessageDelayed(MSG_SM_ACQUIRE, SettingsActivity.getGoogleDrivePeriod(mContext) * 1000);
                            }

                            log(0, R.string.drive_log_ready);
                        }
                        catch (Exception e) {
                            // An upload failure restarts from sign-in after a minute, rebuilding
                            // the Drive client and folders.
                            mHandler.sendEmptyMessageDelayed(MSG_SM_SIGNIN, 60000);
                            log(-1, R.string.drive_log_error);
                            Log.e(TAG, "cannot save the image", e);
                        }
                    }
                    else {
                        // Without network the received frame is dropped and capture is retried in
                        // 30 s.
                        mHandler.sendEmptyMessageDelayed(MSG_SM_ACQUIRE, 30000);
                        log(1, R.string.drive_log_no_connection);
                        Log.w(TAG, "no network connection");
                    }
                    break;

                case MSG_SM_TIMEOUT: // Acquisition timeout
                    // Disarms push() and drops any save that was queued, then waits a minute
                    // before trying again.
                    mAcquireImage = false;
                    mHandler.removeMessages(MSG_SM_SAVE);
                    mHandler.sendEmptyMessageDelayed(MSG_SM_ACQUIRE, 60000);
                    log(-1, R.string.drive_log_timeout);
                    break;

                case MSG_SM_PURGE:
                    if (mWiFiAvailable || mMobileAvailable) {
                        // Remove old files
                        Date targetDate = new Date();
                        // Cutoff is now minus the maximum age in seconds; for example, 86400
                        // selects files last modified over a day ago.
                        targetDate.setTime(targetDate.getTime() - SettingsActivity.getGoogleDriveMaxAge(mContext) * 1000);

                        // UTC timestamp in the form the Drive query syntax accepts for
                        // modifiedTime.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            // At most five files are removed per purge, so a larger backlog is
                            // cleared over several uploads.
                            FileList result = mDrive.files().list()
                                    .setQ("mimeType='image/jpeg' and modifiedTime<'" + formatter.format(targetDate) + "' and '" + mFolderId + "' in parents")
                                    .setPageSize(5)
                                    .setSpaces("drive")
                                    .setFields("files(id, name)")
                                    .execute();

                            List<File> files = result.getFiles();
                            if (files != null && !files.isEmpty()) {
                                for (File file : files) {
                                    mDrive.files().delete(file.getId()).execute();
                                }
                            }
                        }
                        catch (Exception e) {
                            // Purge failures are only logged and do not change the state machine.
                            Log.e(TAG, "cannot purge the target folder", e);
                        }
                    }
                    break;
            }
        }
        catch (Throwable e) {
            log(-1, R.string.drive_log_error);
            Log.e(TAG, "unexpected exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shared by every adapter instance and reused by each Drive client built in INIT.
     */
    private final static HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private final static JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * Holds the adapter weakly, so messages arriving after the adapter is collected are dropped.
     */
    private static class StateHandler extends Handler {

        private final WeakReference<GoogleDriveAdapter> adapterWeakReference;

        StateHandler(GoogleDriveAdapter adapter, Looper looper) {
            super(looper);
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            GoogleDriveAdapter adapter = adapterWeakReference.get();
            if (adapter != null) {
                adapter.handleMessage(msg);
            }
        }
    }
}
