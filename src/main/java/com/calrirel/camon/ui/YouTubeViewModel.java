package com.calrirel.camon.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View model with the YouTube upcoming broadcasts for an authenticated account
 */
public class YouTubeViewModel extends AndroidViewModel {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * 10000 ms gives 10 seconds for the photo download.
     */
    private static final int PHOTO_TIMEOUT = 10000; // imm: timeout for obtaining photo bitmap,
                                                    //      in milliseconds
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport(); // imm: for HTTP requests
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance(); // imm: for JSON parsing

    private GoogleSignInAccount mAuthorizedAccount = null;       // imm: the current authorized account
    private String mScope = null;                                // imm: the scope required by us (it is set when calling refresh)
    private final MutableLiveData<Boolean> mInProgress =
            new MutableLiveData<>(false);                  // imm: true if the task is running
    private final MutableLiveData<Throwable> mException =
            new MutableLiveData<>();                 // imm: MutableLive for receiving the exception when a task fails

    // mAccountImage : MutableLiveData to store the photo of the current authorized account
    private final MutableLiveData<Bitmap> mAccountImage =
            new MutableLiveData<>(null);

    // mStreamNow : Mutable live array with the upcoming broadcasts considered as "immediate" ones
    private final MutableLiveData<List<Map<String, Object>>> mStreamNow =
            new MutableLiveData<>();

    // mEvents : Mutable live array with the upcoming broadcasts considered as "manually timed" ones
    private final MutableLiveData<List<Map<String, Object>>> mEvents =
            new MutableLiveData<>();

    /**
     * This is volatile because onCleared sets it on the main thread while the executor thread
     * reads it. It is never reset, so once set, every later task also stops before adding
     * anything.
     */
    private volatile boolean mCancelTask;                        // imm: true if the task must be canceled


    // imm: public constructor for a view model
    public YouTubeViewModel(Application application) {
        super(application);
    }

    // imm: base getters to views

    public LiveData<Boolean> getInProgress() {
        return mInProgress;
    }
    public LiveData<Throwable> getException() {
        return mException;
    }
    public LiveData<Bitmap> getAccountImage() {
        return mAccountImage;
    }
    public LiveData<List<Map<String, Object>>> getStreamNowBroadcasts() {
        return mStreamNow;
    }
    public LiveData<List<Map<String, Object>>> getEventBroadcasts() {
        return mEvents;
    }

    /**
     * Set the current authorized account and refresh the broadcasts (the requests run in the
     * background)
     * @param account current google account
     * @param scope current google scope
     */
    public void refresh(GoogleSignInAccount account, String scope) {
        mAuthorizedAccount = account;
        mScope = scope;
        refresh();
    }

    /**
     * Refresh the broadcasts (the requests run in the background)
     */
    public void refresh() {
        // Without both an account and a scope, refresh does nothing and leaves all live data
        // unchanged.
        if (mAuthorizedAccount != null && mScope != null)
            new GetBroadcastsTask().execute();
    }

    /**
     * Called when the ViewModel is no longer used
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        // We must cancel all background tasks when the associated activity/fragment is destroyed
        mCancelTask = true;
    }

    // GetBroadcastTask : task for obtaining the upcoming broadcasts
    private class GetBroadcastsTask {
        // imm: task members
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * Each refresh builds a new task with its own lists and its own single-thread executor.
         * Two refreshes therefore run side by side, each posting its own lists.
         */
        private final ArrayList<Map<String, Object>> streamNow = new ArrayList<>();
        private final ArrayList<Map<String, Object>> events = new ArrayList<>();

        // imm: private init for GetBroadcastsTask, called before the background work starts
        private void init() {
            mInProgress.postValue(true);
            // The empty lists are posted before any request so observers drop the previous
            // refresh's results at once. Each post is a copy, as the background loop goes on
            // filling the task's lists.
            mStreamNow.postValue(new ArrayList<>(streamNow));
            mEvents.postValue(new ArrayList<>(events));
            // imm: the account photo is requested on its own
            Uri photoURL = mAuthorizedAccount.getPhotoUrl();
            // Without a photo URL the account image keeps its previous value. The photo request
            // runs apart from the broadcast task and is not cancelled by it.
            if (photoURL != null)
                Image.fromURL(photoURL.toString(), PHOTO_TIMEOUT, mAccountImage::postValue);
        }

        // imm: the public task execution method
        void execute() {
            // init runs on the calling thread before the background work is queued. postValue lets
            // every update come from either thread.
            init();
            executor.execute(() -> {
                try {
                    // imm: the raw YouTube client
                    final GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    getApplication(), Collections.singleton(mScope));
                    // The credential must be bound to the signed-in account before any request, or
                    // the YouTube calls have no user to authorize.
                    credential.setSelectedAccount(mAuthorizedAccount.getAccount());
                    final YouTube youTube =
                            new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                                    .setApplicationName(getApplication().getPackageName())
                                    .build();
                    // imm: first we request the broadcasts ...
                    final LiveBroadcastListResponse response = youTube.liveBroadcasts()
                            .list("snippet,contentDetails,status")
                            .setBroadcastType("all")
                            .setBroadcastStatus("upcoming")
                            .execute();
                    // imm: check each broadcast ...
                    for (final LiveBroadcast liveBroadcast : response.getItems()) {
                        // imm: we must check this for the caller is trying to cancel us
                        if (mCancelTask)
                            break;
                        // imm: we request only the public or private broadcasts ...
                        if (liveBroadcast.getStatus().getPrivacyStatus().equals("unlisted"))
                            continue;
                        // a broadcast with no stream bound yet has none to ask for
                        if (liveBroadcast.getContentDetails().getBoundStreamId() == null)
                            continue;
                        // imm: we obtain the associated streams (only the first) ...
                        final LiveStreamListResponse respStreams = youTube.liveStreams()
                                .list("cdn")
                                .setId(liveBroadcast.getContentDetails().getBoundStreamId())
                                .execute();
                        // imm: if we are lucky, we have a stream ...
                        if (!respStreams.getItems().isEmpty()) {
                            // Only the first stream is used. A broadcast with no stream is skipped
                            // and never appears in either list.
                            final LiveStream liveStream = respStreams.getItems().get(0);
                            // Hashtable rejects null values. A missing stream name or address
                            // throws, and the outer catch then ends the whole loop for all
                            // remaining broadcasts.
                            final Hashtable<String, Object> data = new Hashtable<>();
                            data.put("key", liveStream.getCdn().getIngestionInfo().getStreamName());
                            data.put("address", liveStream.getCdn().getIngestionInfo().getIngestionAddress());
                            // imm: the broadcast title can be empty :-(
                            data.put("title", liveBroadcast.getSnippet().getTitle().isEmpty() ?  getApplication().getString(R.string.msg_youtube_no_title) : liveBroadcast.getSnippet().getTitle());
                            // imm: the description as well :-(
                            data.put("description", liveBroadcast.getSnippet().getDescription().isEmpty() ?  getApplication().getString(R.string.msg_youtube_no_description) : liveBroadcast.getSnippet().getDescription());
                            // imm: the broadcast state :-)
                            data.put("state", liveBroadcast.getStatus().getPrivacyStatus().equals("public") ? R.drawable.ic_state_public : R.drawable.ic_state_private);
                            // imm: the broadcast date with pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC) ...
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                            // The 'Z' in the pattern is only a literal and sets no zone, so the
                            // zone must be set to UTC here.
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                // A broadcast with no scheduled start time shows the "no date"
                                // text.
                                final DateTime startTime = liveBroadcast.getSnippet().getScheduledStartTime();
                                if (startTime != null) {
                                    // The pattern needs milliseconds and a literal Z. A value
                                    // without milliseconds, or with a numeric offset, throws
                                    // ParseException and falls to "no date".
                                    final Date parsedDate = sdf.parse(startTime.toString());
                                    if (parsedDate != null) {
                                        // imm: a year up to 1970 is treated as no established date
                                        final Calendar calendar  = Calendar.getInstance();
                                        calendar.setTime(parsedDate);
                                        // The calendar uses the default time zone, so a start time
                                        // of exactly 1970-01-01T00:00:00.000Z reads as year 1970
                                        // or 1969. Either way it is 1970 or less and shows as "no
                                        // date".
                                        if (calendar.get(Calendar.YEAR) <= 1970)
                                            data.put("date", getApplication().getString(R.string.msg_youtube_no_date));
                                        else
                                            data.put("date", SimpleDateFormat.getDateTimeInstance().format(parsedDate));
                                    } else
                                        data.put("date", getApplication().getString(R.string.msg_youtube_no_date));
                                } else
                                    data.put("date", getApplication().getString(R.string.msg_youtube_no_date));
                            } catch (ParseException pe) {
                                data.put("date", getApplication().getString(R.string.msg_youtube_no_date));
                            }
                            // imm: if isDefaultBroadcast == true, the broadcast must be "immediate", else, it must be "manually timed"
                            if (liveBroadcast.getSnippet().getIsDefaultBroadcast()) {
                                streamNow.add(data);
                                // A copy of the list is posted after each add, so observers are
                                // notified once per broadcast rather than once at the end.
                                mStreamNow.postValue(new ArrayList<>(streamNow));
                            } else {
                                events.add(data);
                                // Same posting of a copy as for the immediate list, one
                                // notification per added event.
                                mEvents.postValue(new ArrayList<>(events));
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // imm: uh, oh. Something wrong happened
                    handleException(throwable);
                } finally {
                    // This runs in the finally block, so the progress flag is cleared after
                    // success, failure or cancellation.
                    mInProgress.postValue(false);
                }
            });
            // the thread ends once the task has run
            executor.shutdown();
        }

        // imm: process exception by type
        private void handleException(Throwable cause) {
            // imm: we don't need to handle the exception if the task has been canceled
            if (mCancelTask)
                return;
            // The original cause is posted unchanged unless a liveStreamingNotEnabled reason is
            // found.
            Throwable exception = cause;
            // imm: we need to check if the error is because live streaming is not enabled ...
            if (cause instanceof GoogleJsonResponseException) {
                final GoogleJsonError jsonError = ((GoogleJsonResponseException)cause).getDetails();
                if (jsonError != null && jsonError.getErrors() != null) {
                    for (GoogleJsonError.ErrorInfo errorInfo : jsonError.getErrors()) {
                        // Only the first matching reason is acted on. The break stops the loop, so
                        // the browser opens at most once.
                        if (errorInfo.getReason().equals("liveStreamingNotEnabled")) {
                            // imm: live streaming must be enabled, so we launch YouTube studio
                            Uri uri = Uri.parse(getApplication().getString(R.string.url_youtube_studio));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // imm: started from the application context, so a new task is needed
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                getApplication().startActivity(intent);
                            } catch (Exception e) {
                                // A failure to open the browser is only logged. The replacement
                                // exception below is still posted.
                                Log.e(TAG, "can't open the browser");
                            }
                            // The API error is replaced by an exception carrying the user-facing
                            // message asking to activate live streaming.
                            exception = new IllegalAccessException(getApplication().getString(R.string.msg_youtube_activate_live));
                            break;
                        }
                    }
                }
            }
            // Nothing is posted when the task was cancelled, because of the early return above.
            mException.postValue(exception);
        }
    }
}
