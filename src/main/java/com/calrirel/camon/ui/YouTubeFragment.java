/*
 * Fetches the signed-in user's upcoming YouTube live broadcasts in a background task and keeps the
 * results in a fragment retained across configuration changes. getBroadcasts(account, scope)
 * stores the account and scope and starts a GetBroadcastsTask. That task clears both result lists,
 * loads the profile photo, lists upcoming broadcasts, looks up each bound stream's ingestion data
 * and adds one map per broadcast to either the stream-now list or the event list. Both lists are
 * guarded by the fragment's monitor, which getBroadcasts(int) also takes when copying them.
 * Progress, completion and errors reach the attached context through YouTubeCallback, and
 * onDestroy sets a flag the task checks, so it stops adding and skips its final callbacks.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.calrirel.camon.R;
import com.calrirel.camon.common.Image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class YouTubeFragment extends Fragment {
    /**
     * onStarted fires from onPreExecute, and onProgress fires after each added broadcast, after
     * the photo arrives, and when a running task meets a recreated host. onFinished or onError
     * fires once at the end, unless the fragment is being destroyed.
     */
    public interface YouTubeCallback {
        void onStarted();
        void onProgress();
        void onFinished();
        void onError(Throwable exception);
    }

    /**
     * Selectors for getBroadcasts(int): default broadcasts land in the stream-now list and all
     * other kept broadcasts in the events list.
     */
    public static final int STREAM_NOW_BROADCASTS = 1;
    public static final int EVENT_BROADCASTS = 2;

    /**
     * Shared by every task; each task builds its own YouTube client over this transport and JSON
     * factory.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * Passed as the timeout argument to Image.fromURL when loading the profile photo.
     */
    private static final int PHOTO_TIMEOUT = 10000;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Each entry is a Hashtable with keys key, address, title, description, state (a drawable id)
     * and date, built in doInBackground.
     */
    private ArrayList<Map<String, Object>> mStreamNow;
    private ArrayList<Map<String, Object>> mEvents;
    /**
     * Account and scope persist between calls, so a later call may pass null for either and reuse
     * the stored value.
     */
    private GoogleSignInAccount mAuthorizedAccount;
    private String mScope;
    private Bitmap mAccountImage;
    private YouTubeCallback mCallback;
    /**
     * Set in onPreExecute and cleared in onPostExecute; lets onActivityCreated resend progress to
     * a recreated host while a task is still running.
     */
    private boolean mIsTaskRunning;
    /**
     * The latest task; getBroadcasts cancels it before replacing it.
     */
    private GetBroadcastsTask mTask;
    /**
     * Volatile because onDestroy writes it on the UI thread while doInBackground reads it on a
     * worker thread; nothing in this class resets it.
     */
    private volatile boolean mSkipTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retain this fragment across configuration changes
        setRetainInstance(true);

        //Create the result structures
        mStreamNow = new ArrayList<>();
        mEvents = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the context does not implement the callback, mCallback stays null and every
        // notification is skipped, since each call site checks it for null.
        if(context instanceof YouTubeCallback)
            mCallback = (YouTubeCallback)context;
        else
            Log.w(TAG, "YouTubeCallback is not implemented by the context");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //If we are still running the task, update the callback with its current progress
        if(mIsTaskRunning && mCallback != null)
            mCallback.onProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Communicate the asynchronous task that no further processing is required
        mSkipTask = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        //Remove the callback
        mCallback = null;
    }

    /**
     * Shares the fragment lock with the background adds. It returns a copy of the list, so callers
     * read it while the task goes on adding.
     */
    synchronized public ArrayList<Map<String, Object>> getBroadcasts(int type)
    { switch(type) {
        case STREAM_NOW_BROADCASTS:
            return new ArrayList<>(mStreamNow);
        case EVENT_BROADCASTS:
            return new ArrayList<>(mEvents);
        default:
            // Any type other than the two constants is rejected.
            throw new IllegalArgumentException();
    } }

    /**
     * Null until a task's photo callback has run; a new task does not clear it, so the previous
     * image stays until it is replaced.
     */
    public Bitmap getAccountImage()
    { return mAccountImage; }

    /**
     * A null argument keeps the previously stored account or scope. The task starts only once both
     * are known, and each qualifying call starts a new task, which cancels the one before.
     */
    public void getBroadcasts(GoogleSignInAccount account, String scope) {
        if(account != null)
            mAuthorizedAccount = account;
        if(scope != null)
            mScope = scope;
        if(mAuthorizedAccount != null && mScope != null) {
            // Cancelling before the new task's onPreExecute clears the lists means the old task's
            // isCancelled check under the lock rejects its later adds. A cancelled task gets
            // onCancelled instead of onPostExecute, so its final callbacks never fire.
            if(mTask != null) mTask.cancel(false);
            mTask = new GetBroadcastsTask(this);
            // execute runs onPreExecute immediately on the calling thread. With AsyncTask's
            // default serial executor, the new doInBackground waits until any earlier one has
            // returned.
            mTask.execute();
        }
    }

    /**
     * Returns the Throwable caught in doInBackground, or null on success, so errors are handled on
     * the UI thread in onPostExecute.
     */
    private static class GetBroadcastsTask extends AsyncTask<Void, Void, Throwable> {
        final YouTubeFragment mFragment;

        GetBroadcastsTask(YouTubeFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            mFragment.mIsTaskRunning = true;

            //Reset the result structures
            synchronized(mFragment) {
                // Cleared under the same lock that guards the copies in getBroadcasts(int) and the
                // background adds.
                mFragment.mStreamNow.clear();
                mFragment.mEvents.clear();
            }

            //Notify the callback we started
            if(mFragment.mCallback != null)
                mFragment.mCallback.onStarted();

            //Get the user's profile image
            Uri imageUri = mFragment.mAuthorizedAccount.getPhotoUrl();
            // With no photo URL, the previously stored image is kept; otherwise the lambda stores
            // the new image and reports progress.
            if(imageUri != null)
                Image.fromURL(
                    imageUri.toString(),
                    PHOTO_TIMEOUT,
                    image -> {
                        mFragment.mAccountImage = image;
                        if(mFragment.mCallback != null)
                            mFragment.mCallback.onProgress();
                    }
                );
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            try {
                //Get the fragment context
                Context context = mFragment.getContext();

                //Initialize the credentials
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(context, Collections.singleton(mFragment.mScope));
                credential.setSelectedAccount(mFragment.mAuthorizedAccount.getAccount());

                //Initialize the YouTube client
                YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setApplicationName(context != null? context.getPackageName() : null)
                        .build();

                //Get the upcoming broadcasts
                LiveBroadcastListResponse listResponse;
                // Only the first page of the list response is processed, because no page token is
                // followed.
                YouTube.LiveBroadcasts.List broadcastRequest =
                        youtube.liveBroadcasts().list("snippet,contentDetails,status");
                broadcastRequest.setBroadcastType("all").setBroadcastStatus("upcoming");
                // Runs synchronously on the background thread; an HTTP error surfaces as
                // GoogleJsonResponseException, which is caught below and returned.
                listResponse = broadcastRequest.execute();

                //Process the returned broadcasts
                for (LiveBroadcast broadcast : listResponse.getItems()) {
                    //Stop processing broadcasts when the fragment is about to be destroyed
                    if(mFragment.mSkipTask) return null;

                    //Skip unlisted broadcasts
                    if(broadcast.getStatus().getPrivacyStatus().equals("unlisted"))
                        continue;
                    //Skip broadcasts with no stream bound yet
                    if(broadcast.getContentDetails().getBoundStreamId() == null)
                        continue;

                    //Only process broadcasts with valid stream information
                    List<LiveStream> streams = youtube.liveStreams()
                            .list("cdn")
                            .setId(broadcast.getContentDetails().getBoundStreamId())
                            .execute()
                            .getItems();
                    // Each kept broadcast costs one more liveStreams.list call, made with its
                    // bound stream id. If nothing matches, the list is empty and the broadcast is
                    // dropped without notice.
                    if(streams.size() > 0) {
                        //Populate the broadcast information
                        LiveStream stream = streams.get(0);
                        // Hashtable rejects null values, so a null stream name or ingestion
                        // address throws, and the whole task ends with that error.
                        Hashtable<String, Object> source = new Hashtable<>();
                        source.put("key",
                                stream.getCdn().getIngestionInfo().getStreamName());
                        source.put("address",
                                stream.getCdn().getIngestionInfo().getIngestionAddress());
                        // Empty titles and descriptions are replaced by localized placeholders.
                        // getString needs the fragment attached to a context, otherwise it throws
                        // and the task reports an error.
                        source.put("title",
                                (broadcast.getSnippet().getTitle().isEmpty()?
                                    mFragment.getString(R.string.msg_youtube_no_title) :
                                    broadcast.getSnippet().getTitle()));
                        source.put("description",
                                (broadcast.getSnippet().getDescription().isEmpty()?
                                    mFragment.getString(R.string.msg_youtube_no_description) :
                                    broadcast.getSnippet().getDescription()));
                        // Every status other than public, including private, gets the private
                        // icon; unlisted broadcasts were skipped earlier.
                        source.put("state",
                                (broadcast.getStatus().getPrivacyStatus().equals("public")?
                                        R.drawable.ic_state_public : R.drawable.ic_state_private));

                        //Format the start date in a friendly way
                        SimpleDateFormat inputFormat = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        // The pattern expects a UTC timestamp with milliseconds and a literal Z.
                        // Text without the millisecond part fails to parse and gets the no-date
                        // message.
                        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            // A null scheduled start time throws here rather than a
                            // ParseException, so it ends the task with an error instead of showing
                            // the no-date message.
                            Date date = inputFormat.parse(broadcast.getSnippet().getScheduledStartTime().toString());
                            if (date != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                // A year of 1970 or earlier, such as an epoch-zero value, counts
                                // as no scheduled date. Otherwise the date is formatted with the
                                // default locale's date-time style in the device time zone.
                                if (cal.get(Calendar.YEAR) <= 1970)
                                    source.put("date", mFragment.getString(R.string.msg_youtube_no_date));
                                else
                                    source.put("date", SimpleDateFormat.getDateTimeInstance().format(date));
                            } else
                                source.put("date", mFragment.getString(R.string.msg_youtube_no_date));
                        }
                        catch(ParseException e) {
                            source.put("date", mFragment.getString(R.string.msg_youtube_no_date));
                        }

                        //Add the event to the requested collection
                        synchronized(mFragment) {
                            //A task superseded by a newer one adds nothing more
                            if(isCancelled()) return null;
                            // Default broadcasts feed the stream-now list and all others the
                            // events list. A null isDefaultBroadcast would throw while unboxing.
                            if(broadcast.getSnippet().getIsDefaultBroadcast())
                                mFragment.mStreamNow.add(source);
                            else
                                mFragment.mEvents.add(source);
                        }

                        //Publish the progress of the current task
                        publishProgress();
                    }
                }
                // Null tells onPostExecute that the task succeeded; the early return on mSkipTask
                // also yields null.
                return null;
            }
            catch (Throwable e) {
                //Relay the exception to the UI thread
                return e;
            }
        }

        /**
         * Runs on the UI thread once for each publishProgress call.
         */
        @Override
        protected void onProgressUpdate(Void... progress) {
            //Notify some progress
            if(mFragment.mCallback != null)
                mFragment.mCallback.onProgress();
        }

        @Override
        protected void onPostExecute(Throwable output) {
            // Cleared before the skip check, so a task that ends during destruction no longer
            // counts as running.
            mFragment.mIsTaskRunning = false;

            //This may occur when we are getting destroyed
            if(mFragment.mSkipTask) return;

            if(output == null) {
                //Notify the finish when no error occurs
                if (mFragment.mCallback != null)
                    mFragment.mCallback.onFinished();
            }
            else {
                //Check for some specific issues we can handle nicely
                if (output instanceof GoogleJsonResponseException) {
                    // Looks through the error details for the first liveStreamingNotEnabled
                    // reason; any other error is passed to onError unchanged.
                    GoogleJsonResponseException e = (GoogleJsonResponseException)output;
                    if(e.getDetails() != null && e.getDetails().getErrors() != null) {
                        Iterator<GoogleJsonError.ErrorInfo> iterator = e.getDetails().getErrors().iterator();
                        while (iterator.hasNext()) {
                            GoogleJsonError.ErrorInfo error = iterator.next();
                            if (error.getReason().equals("liveStreamingNotEnabled")) {
                                Context context = mFragment.getContext();
                                // With a context, the user is sent to the YouTube Studio page from
                                // resources, and the error becomes an IllegalAccessException
                                // carrying the activation message. Without a context, only the
                                // details message is logged and the original exception is
                                // reported.
                                if (context != null) {
                                    //Redirect the user to the YouTube Studio configuration page
                                    Uri uri = Uri.parse(mFragment.getString(R.string.url_youtube_studio));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        // A failure to open the page, such as no browser, is only
                                        // logged; the replacement message is still passed on.
                                        mFragment.startActivity(intent);
                                    } catch (Exception ex) {
                                        Log.e(mFragment.TAG, "can't open the browser");
                                    }

                                    //Show an informational message
                                    output = new IllegalAccessException(
                                            mFragment.getString(R.string.msg_youtube_activate_live)
                                    );
                                } else {
                                    //Log whatever information was returned
                                    Log.e(mFragment.TAG, e.getDetails().getMessage());
                                }
                                //Handle only the first matching error
                                break;
                            }
                        }
                    }
                }

                //Process the error case
                if(mFragment.mCallback != null)
                    mFragment.mCallback.onError(output);
            }
        }
    }
}
