package com.calrirel.camon.network.flash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calrirel.camon.R;
import com.calrirel.camon.adobe.RTMPEngine;
import com.calrirel.camon.common.BufferFactory;
import com.calrirel.camon.common.Utils;
import com.calrirel.camon.media.AudioData;
import com.calrirel.camon.media.VideoFrame;
import com.calrirel.camon.ui.SettingsActivity;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class feeds a remote Flash Media Server with media frames through a RTMP adapter.
 */
public class FlashAdapter implements Closeable {

    protected final String TAG = getClass().getSimpleName();

    // Callback messages
    private static final int MSG_CB_STREAM_STARTED = 1;
    private static final int MSG_CB_STREAM_STOPPED = 2;
    private static final int MSG_CB_ADAPTER_CONNECTED = 3;
    private static final int MSG_CB_ADAPTER_DISCONNECTED = 4;
    private static final int MSG_CB_ADAPTER_SUSPENDED = 5;
    private static final int MSG_CB_LOG = 6;

    // Other constants
    private static final int POLLING_INTERVAL = 1000; // ms

    // The context of the parent activity/service
    private final Context mContext;

    // The optional callback
    private FlashAdapterCallback mCallback;

    // This secondary thread power the connection
    private final Thread mCommThread;
    private byte[] mSPS;
    private byte[] mPPS;
    private byte[] mAudioCfg;
    private int mRetryDelay;
    private final Random mRandom;

    // Connection status
    private volatile boolean mWiFiAvailable;
    private volatile boolean mMobileAvailable;
    private volatile boolean mH264Available;
    private volatile boolean mIsConnected;
    private volatile boolean mSuspend;
    private volatile boolean mOnAir;

    // The producer-consumer queues (video/audio) and the buffer pools
    private final int QUEUE_CAPACITY = 10;
    private final int QUEUE_WRITE_TIMEOUT = 1; // ms
    private final int QUEUE_READ_TIMEOUT = 5000; // ms
    private final BlockingQueue<VideoFrame> mVideoQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final BlockingQueue<AudioData> mAudioQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * The pool holds one buffer more than the queue capacity, so a full queue plus the frame a
     * sender thread has just taken out can all hold buffers at once.
     */
    private final BufferFactory mVideoFactory = new BufferFactory(QUEUE_CAPACITY + 1);
    private final BufferFactory mAudioFactory = new BufferFactory(QUEUE_CAPACITY + 1);

    // Main thread handle
    private final CallbackHandler mCallbackHandler = new CallbackHandler(this);

    // The instance of the Adobe RTMP engine
    private RTMPEngine mRTMPEngine;

    public FlashAdapter(Context context) {
        // Saves the context
        mContext = context;

        // Capture the optional callback
        if (context instanceof FlashAdapterCallback) {
            mCallback = (FlashAdapterCallback)context;
        } else {
            Log.w(TAG, "FlashAdapterCallback is not supported by the specified context");
        }

        // Initialize the rng
        mRandom = new Random();

        // Get the initial activation state and update the status
        mSuspend = !SettingsActivity.getFlashAutostart(mContext);
        // Frames are queued only while on air, so with autostart enabled they are accepted before
        // any server connection; the sender threads clear the queues when they start.
        mOnAir = !mSuspend;

        // Allocates and initializes the communication thread
        mCommThread = new Thread(this::connectionLoop, "FlashAdapter");
        mCommThread.start();
    }

    @Override
    public void close() {
        mCommThread.interrupt();
        log(0, null);
    }

    /** Sets the Wi-Fi interface status. */
    public void setWiFiAvailable(boolean status) {
        mWiFiAvailable = status;
    }

    /** Sets the mobile interface status. */
    public void setMobileAvailable(boolean status) {
        mMobileAvailable = status;
    }

    /** Sets the H264 adapter status. */
    public void setH264Available(boolean status) {
        mH264Available = status;
    }

    /** Returns <code>true</code> if the RTMP adapter is connected to the media server. */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Returns the suspend status of the adapter.
     * @return <code>true</code> if the adapter is suspended.
     */
    public boolean isSuspended() {
        return mSuspend;
    }

    /**
     * Enables/disables the suspension of sending media stream to flash.
     * @param status New suspension status. <code>true</code> to suspend the streaming, <code>false</code> otherwise.
     */
    public void setSuspended(boolean status) {
        mSuspend = status;
    }

    /** Pushes an encoded video frame. */
    public void push(VideoFrame frame) throws InterruptedException {
        if(frame.isConfig()) {
            // Gets/saves the SPS/PPS buffers; they are used to configure the flash server adapter
            byte[] data = frame.getData();
            int length = frame.getLength();

            if (data != null) {
                if (frame.getKey().equals("sps")) {
                    // Paired with the synchronized blocks in the sender threads, so SPS and PPS
                    // are read together with the values last stored.
                    synchronized (this) {
                        // The first 4 bytes (the start code) are skipped, so a 20-byte SPS frame
                        // is stored as 16 bytes; a length below 4 makes copyOfRange throw.
                        mSPS = Arrays.copyOfRange(data, 4, length);    // The start-code (4 bytes) has been removed
                    }
                } else if (frame.getKey().equals("pps")) {
                    synchronized (this) {
                        mPPS = Arrays.copyOfRange(data, 4, length);    // The start-code (4 bytes) has been removed
                    }
                }
            }
        } else if(frame.isH264() && mOnAir) {
            // Put the frame in the queue; drop it if the queue is full
            if(mVideoQueue.remainingCapacity() > 0) {
                // Capacity is checked first so that no pool buffer is taken when the queue is
                // already full; the timed offer can still fail if the queue fills in between.
                BufferFactory.Buffer buffer = mVideoFactory.allocate(frame.getData(), frame.getLength());
                VideoFrame sample = new VideoFrame(buffer.array(), buffer.length(),
                        frame.getWidth(), frame.getHeight(), frame.getFormat(),
                        frame.getTimestamp(), frame.getKey());

                if (!mVideoQueue.offer(sample, QUEUE_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    Log.v(TAG, "cannot add the video, the queue is full");
                }
            } else {
                Log.v(TAG, "cannot add the video, the queue is full");
            }
        }
    }

    /** Pushes an encoded audio packet. */
    public void push(AudioData audio) throws InterruptedException {
        if(audio.isConfig()) {
            // Saves the header needed to configure the audio on the flash server
            byte[] data = audio.getData();
            int length = audio.getLength();

            synchronized (this) {
                // Unlike the SPS/PPS, the audio configuration is kept whole, with no prefix
                // removed.
                mAudioCfg = Arrays.copyOfRange(data, 0, length);
            }
        } else if(mOnAir) {
            // Put the packet in the queue; drop it if the queue is full
            if(mAudioQueue.remainingCapacity() > 0) {
                BufferFactory.Buffer buffer = mAudioFactory.allocate(audio.getData(), audio.getLength());
                AudioData sample = new AudioData(buffer.array(), buffer.length(), audio.getFormat(), audio.getTimestamp());
                if (!mAudioQueue.offer(sample, QUEUE_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    Log.v(TAG, "cannot add the audio, the queue is full");
                }
            } else {
                Log.v(TAG, "cannot add the audio, the queue is full");
            }
        }
    }

    /** Main connection task. This method runs in a separate thread. */
    private void connectionLoop() {
        mRetryDelay = 0;

        Log.d(TAG, "connection loop started");

        try {
            while(!Thread.currentThread().isInterrupted()) {
                // Call to sleep to create a cancellation point
                Thread.sleep(mRandom.nextInt(500) + 1);

                // Wait before retrying a connection
                if (mRetryDelay > 0) {
                    Log.w(TAG, "retrying in " + mRetryDelay + " seconds");
                    // With repeated failures the waits are 1, 2, 4, 8, 16 and 32 seconds, then a
                    // random 30 to 59 seconds each time. The very first attempt does not wait.
                    Thread.sleep(mRetryDelay * 1000L);
                    // Double the delay below 30 seconds, then use a random delay of 30 to 59 seconds
                    if (mRetryDelay < 30)
                        mRetryDelay *= 2;
                    else
                        mRetryDelay = 30 + mRandom.nextInt(30);
                } else {
                    mRetryDelay = 1;
                }

                // Connect to the server
                connectToServer();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "connection loop interrupted");
        } finally {
            Log.d(TAG, "connection loop stopped");
        }
    }

    /** Attempts a connection to the flash server. */
    private void connectToServer() {
        try {
            // We must be connected to a network to enable the communication
            if (!mWiFiAvailable && !mMobileAvailable) {
                Log.w(TAG, "Network is not available");
                // A retry is scheduled after 10 seconds; if the condition persists, the following
                // waits double from there (20, 40, then random).
                mRetryDelay = 10;
                return;
            }

            // H264 must be available before we try to connect to a server
            if (!mH264Available) {
                Log.w(TAG, "H264 is not available");
                mRetryDelay = 10;
                return;
            }

            try {
                // Set for the whole session, including while suspended and before the RTMP engine
                // has connected.
                mIsConnected = true;

                // Notify the activity
                callback(MSG_CB_ADAPTER_CONNECTED, "Flash", null);
                callback(MSG_CB_ADAPTER_SUSPENDED, "Flash", mSuspend);

                Log.d(TAG, "ready to stream");
                log(0, R.string.flash_log_ready);

                // Perform the services until connection loss or cancellation
                handleConnection();
            } finally {
                mIsConnected = false;

                // Notify the activity
                callback(MSG_CB_ADAPTER_DISCONNECTED, "Flash");
            }

            // Disable the retryDelay because we finished "gently"
            mRetryDelay = 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the connection loop stops at its next check or sleep.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // While suspended, an error does not build up a long back-off; the next attempt comes
            // after 1 second.
            if (mSuspend)
                mRetryDelay = 1;

            Log.e(TAG, "connection terminated by error", e);
            log(-1, mContext.getString(R.string.flash_log_connection_error, e.getMessage()));
        }
    }

    /** Controls the connection and the lifetime of the application instance. */
    private void handleConnection() throws InterruptedException, IOException, URISyntaxException {
        boolean findConnection = true;

        Thread videoThread = null;
        Thread audioThread = null;

        try {
            while(!Thread.currentThread().isInterrupted()) {
                // If both Wi-Fi and mobile network are OFF then abandon the existing connection
                if (!mWiFiAvailable && !mMobileAvailable)
                    return;

                // A connection is opened only once per session and only while not suspended; until
                // then the loop just polls every POLLING_INTERVAL.
                if (findConnection && !mSuspend) {
                    // Take the streaming server connection properties from the settings
                    String url = SettingsActivity.getFlashUrl(mContext);
                    String username = SettingsActivity.getFlashUsername(mContext);
                    String password = SettingsActivity.getFlashPassword(mContext);
                    // An invalid URL throws URISyntaxException, which connectToServer logs as a
                    // connection error before it retries.
                    URI uri = new URI(url);

                    // Notify the activity
                    callback(MSG_CB_ADAPTER_SUSPENDED, "Flash", false);

                    Log.d(TAG, "trying to connect to " + uri.getHost());
                    log(0, R.string.flash_log_connecting, uri.getHost());

                    mRTMPEngine = new RTMPEngine(uri);

                    Log.d(TAG, "connected to " + uri.getHost());

                    String path = SettingsActivity.getFlashStreamName(mContext);
                    mRTMPEngine.connect(uri, path, username, password);

                    Log.d(TAG, "application connected");
                    log(0, R.string.flash_log_connected, uri.getHost());

                    // Create the sender threads
                    videoThread = new Thread(this::doSendVideo, "FlashAdapter_video");
                    audioThread = new Thread(this::doSendAudio, "FlashAdapter_audio");

                    videoThread.start();
                    audioThread.start();
                    // Set only after both sender threads are running, so push() starts queueing
                    // media they will consume.
                    mOnAir = true;
                    // A later error in this session retries after 1 second rather than after the
                    // earlier accumulated delay.
                    mRetryDelay = 1;
                    findConnection = false;
                }

                // If the service was suspended while streaming, signal it and close the connection
                if (!findConnection && mSuspend) {
                    callback(MSG_CB_ADAPTER_SUSPENDED, "Flash", true);
                    // Leaving normally closes the engine in the finally block. connectToServer
                    // then clears the retry delay, and the next session waits in the polling loop
                    // until the suspension is lifted.
                    break;
                }

                // Fail if the connection to the media server is lost
                if (!mSuspend && mRTMPEngine != null && !mRTMPEngine.isConnected())
                    throw new IOException("connection lost");

                // Poll for changes that could activate the flash connection
                Thread.sleep(POLLING_INTERVAL);
            }
        }  finally {
            // Cleared first so push() stops filling the queues before the sender threads are
            // interrupted.
            mOnAir = false;

            // Shut down the worker threads
            if(videoThread != null)
                videoThread.interrupt();
            if(audioThread != null)
                audioThread.interrupt();

            // Close the RTMP engine
            if(mRTMPEngine != null)
                mRTMPEngine.close();
        }
    }

    /** Sends the video frame to the Flash server. This method runs as a separate thread. */
    private void doSendVideo() {
        boolean headersSent = false;
        Long videoID = null;

        try {
            // Empty the buffers to start from a clean state
            mVideoQueue.clear();

            while (!Thread.currentThread().isInterrupted()) {
                // Returns null after 5 seconds without data, so the loop rechecks the headers and
                // the interrupt flag even when no frames arrive.
                VideoFrame frame = mVideoQueue.poll(QUEUE_READ_TIMEOUT, TimeUnit.MILLISECONDS);

                // Send the video headers (once) and associate the video stream with the media server agent
                if(!headersSent) {
                    synchronized (this) {
                        byte[] sps = mSPS;
                        byte[] pps = mPPS;

                        if(sps != null && pps != null) {
                            // The headers are sent only once both SPS and PPS are known, always
                            // with timestamp 0.
                            mRTMPEngine.sendVideoHeader(0L, sps, sps.length, pps, pps.length);
                            headersSent = true;

                            videoID = Utils.getUniqueID();
                            callback(MSG_CB_STREAM_STARTED, mRTMPEngine.getInetAddress(), mRTMPEngine.getUserAgent(), "h264", videoID);
                        }
                    }
                }

                // Frames taken before the headers have been sent are dropped, but their buffers
                // are still returned to the pool below.
                if(headersSent && (frame != null)) {
                    // Send the video AU to the remote server
                    mRTMPEngine.sendVideoData(frame.getTimestamp(), frame.getData(), frame.getLength());
                }

                // Release the buffer to the pool
                if(frame != null) {
                    mVideoFactory.recycle(frame.getData());
                }
            }
        } catch (InterruptedException e) {
            /* no-op, just finish the loop */
        } finally {
            // STREAM_STOPPED is sent only if STREAM_STARTED was sent, because the ID is set
            // together with that callback.
            if(videoID != null)
                callback(MSG_CB_STREAM_STOPPED, mRTMPEngine.getInetAddress(), mRTMPEngine.getUserAgent(), "h264", videoID);
        }
    }

    /** Sends the audio packet to the Flash server. This method runs as a separate thread. */
    private void doSendAudio() {
        boolean headersSent = false;
        Long audioID = null;

        try {
            // Empty the buffers to start from a clean state
            mAudioQueue.clear();

            while (!Thread.currentThread().isInterrupted()) {
                AudioData sample = mAudioQueue.poll(QUEUE_READ_TIMEOUT, TimeUnit.MILLISECONDS);

                // Send the flash headers (once) and associate the audio stream with the media server
                if(!headersSent) {
                    synchronized (this) {
                        byte[] audioCfg = mAudioCfg;

                        if (audioCfg != null) {
                            // Audio packets are dropped until the configuration is known; the
                            // header goes out with timestamp 0.
                            mRTMPEngine.sendAudioHeader(0L, audioCfg, audioCfg.length);
                            headersSent = true;

                            audioID = Utils.getUniqueID();
                            callback(MSG_CB_STREAM_STARTED, mRTMPEngine.getInetAddress(), mRTMPEngine.getUserAgent(), "aac", audioID);
                        }
                    }
                }

                if (headersSent && (sample != null)) {
                    // Send the audio packet to the remote server
                    mRTMPEngine.sendAudioData(sample.getTimestamp(), sample.getData(), sample.getLength());
                }

                // Release the buffer to the pool
                if (sample != null) {
                    mAudioFactory.recycle(sample.getData());
                }
            }
        } catch (InterruptedException e) {
            /* no-op, just finish the loop */
        } finally {
            // STREAM_STOPPED is sent only if STREAM_STARTED was sent for this stream.
            if (audioID != null) {
                callback(MSG_CB_STREAM_STOPPED, mRTMPEngine.getInetAddress(), mRTMPEngine.getUserAgent(), "aac", audioID);
            }
        }
    }

    /**
     * Sends an event to the log callback.
     * @param priority Priority of the log record.
     * @param resId Resource identifier of the message string to record.
     * @param formatArgs Optional format arguments.
     */
    private void log(int priority, int resId, Object... formatArgs) {
        // The resource string is formatted with the given arguments, as in
        // getString(R.string.flash_log_connecting, host).
        log(priority, mContext.getString(resId, formatArgs));
    }

    /**
     * Sends an event to the log callback.
     * @param priority Priority of the log record.
     * @param message Message string to record.
     */
    private void log(int priority, String message) {
        if (SettingsActivity.getFlashLog(mContext)) {
            // A null or empty message is forwarded as an empty string without the "Live: " prefix;
            // close() uses this to send an empty entry.
            if (message == null || message.isEmpty()) {
                message = "";
            } else {
                message = "Live: " + message;
            }

            callback(MSG_CB_LOG, priority, message);
        }
    }

    // Main thread callback
    private static class CallbackHandler extends Handler {
        /**
         * A weak reference, so messages still pending on the main looper do not keep a closed
         * adapter alive; they are ignored once it has been collected.
         */
        private final WeakReference<FlashAdapter> adapterWeakReference;

        CallbackHandler(FlashAdapter adapter) {
            // Callbacks are always delivered on the main thread, whichever thread posted them.
            super(Looper.getMainLooper());
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            FlashAdapter adapter = adapterWeakReference.get();

            if(adapter != null) {
                adapter.handleCallback(msg);
            }
        }
    }

    /**
     * Runs on the main thread. When the context does not implement FlashAdapterCallback, every
     * message is discarded.
     */
    private void handleCallback(Message msg) {
        if(mCallback == null) {
            return;
        }

        try {
            // Split the message
            Object[] args = (Object[])msg.obj;

            switch (msg.what) {
                case MSG_CB_ADAPTER_CONNECTED:
                    mCallback.onAdapterConnected((String)args[0], (String)args[1]);
                    break;
                case MSG_CB_ADAPTER_DISCONNECTED:
                    mCallback.onAdapterDisconnected((String)args[0]);
                    break;
                case MSG_CB_STREAM_STARTED:
                    mCallback.onStreamStarted((InetAddress)args[0], (String)args[1], (String)args[2], (long)args[3]);
                    break;
                case MSG_CB_STREAM_STOPPED:
                    mCallback.onStreamStopped((InetAddress)args[0], (String)args[1], (String)args[2], (long)args[3]);
                    break;
                case MSG_CB_ADAPTER_SUSPENDED:
                    mCallback.onAdapterSuspended((String)args[0], (boolean)args[1]);
                    break;
                case MSG_CB_LOG:
                    mCallback.onLog((Integer) args[0], (String) args[1]);
                    break;
            }
        } catch(Exception e) {
            // A wrong argument type, or an exception thrown by the callback, is logged here rather
            // than propagated to the main looper.
            Log.e(TAG, "unexpected exception while invoking callback " + msg.what, e);
        }
    }

    /**
     * Sends a callback message to the main thread of the activity.
     * @param msgWhat Message identifier that identifies the callback.
     * @param msgArgs Message parameters.
     */
    private void callback(int msgWhat, Object... msgArgs) {
        // The whole varargs array becomes msg.obj; it is unpacked in handleCallback.
        final Message msg = mCallbackHandler.obtainMessage(msgWhat, msgArgs);
        msg.sendToTarget();
    }

    //
    // Callback
    //
    public interface FlashAdapterCallback {
        // Connectivity callbacks
        void onAdapterConnected(String adapter, String url);
        void onAdapterDisconnected(String adapter);
        void onAdapterSuspended(String adapter, boolean status);
        // Streaming callback
        void onStreamStarted(InetAddress address, String user, String codec, long id);
        void onStreamStopped(InetAddress address, String user, String codec, long id);
        // Log callback
        void onLog(int priority, String message);
    }
}
