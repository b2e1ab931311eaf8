/*
 * Tests the YouTube broadcast picker and how SettingsActivity uses its answer. YouTubeActivity
 * starts a sign-in for a result, which signedIn answers with a GoogleSignInAccount. The list
 * request does not finish within setup, so the tests poll with short sleeps and AppHost.idle
 * calls. One test serves fixed JSON for the broadcast and stream paths through HostYouTube and
 * checks which rows appear and what a chosen row returns. The others check that a failing request
 * cancels the screen, and that a picked broadcast sets the flash URL and stream name until an
 * alarm clears them.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrirel.camon.AppHost;
import com.calrirel.camon.HostYouTube;
import com.calrirel.camon.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, read directly for keys these tests check without an accessor.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private SettingsActivity settings() {
        // An empty camera list is enough here, since only the YouTube and flash entries are used.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.MakeIntent(app, new ArrayList<>())).setup().get();
        AppHost.idle();
        return settings;
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the screen and answers its sign-in with the account the host's picker gives. */
    private static YouTubeActivity signedIn(Intent intent) {
        YouTubeActivity youTube = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult toSignIn = shadowOf(youTube).getNextStartedActivityForResult();
        // The sign-in answer carries the account under the googleSignInAccount extra.
        shadowOf(youTube).receiveResult(toSignIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("cam@example.com", "com.google"))));
        return youTube;
    }

    /** Lets the list request run until the screen ends, for five seconds at most. */
    private static void untilFinishing(YouTubeActivity youTube) throws InterruptedException {
        // 100 rounds of 50 ms give the five-second cap.
        for (int i = 0; i < 100 && !youTube.isFinishing(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
    }

    @Test
    public void theEntrySignsInAndTheFailedListRequestEndsTheScreen() throws Exception {
        // The stored account is what the settings entry hands to YouTubeActivity, as
        // GetAccountFromIntent then shows.
        prefs.edit().putString("pref_youtube_account", "cam@example.com").commit();
        SettingsActivity settings = settings();
        fragment(settings).findPreference("pref_youtube_title").performClick();
        ShadowActivity.IntentForResult toYouTube = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("cam@example.com", YouTubeActivity.GetAccountFromIntent(toYouTube.intent));

        YouTubeActivity youTube = signedIn(toYouTube.intent);
        // the list request fails here: this host has no Play services to give the token
        untilFinishing(youTube);
        assertTrue(youTube.isFinishing());
        // The failure is reported with a toast of nonempty text, and the result is
        // RESULT_CANCELED.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
        shadowOf(settings).receiveResult(toYouTube.intent, shadowOf(youTube).getResultCode(), shadowOf(youTube).getResultIntent());
        // Forwarding the cancelled result leaves the flash URL empty.
        assertEquals("", SettingsActivity.getFlashUrl(app));
    }

    /**
     * Four broadcasts covering the filters: a public one with no bound stream, a public default
     * one bound to s1 with a scheduled time, an unlisted one bound to s1, and a private one bound
     * to s2 with empty title and description.
     */
    private static final String BROADCASTS = "{\"items\": ["
            + "{\"snippet\": {\"title\": \"Unbound\", \"description\": \"x\", \"isDefaultBroadcast\": false},"
            + " \"status\": {\"privacyStatus\": \"public\"}, \"contentDetails\": {}},"
            + "{\"snippet\": {\"title\": \"Garden\", \"description\": \"The garden\", \"isDefaultBroadcast\": true,"
            + " \"scheduledStartTime\": \"2027-01-02T10:00:00.000Z\"}, \"status\": {\"privacyStatus\": \"public\"},"
            + " \"contentDetails\": {\"boundStreamId\": \"s1\"}},"
            + "{\"snippet\": {\"title\": \"Hidden\", \"description\": \"x\", \"isDefaultBroadcast\": false},"
            + " \"status\": {\"privacyStatus\": \"unlisted\"}, \"contentDetails\": {\"boundStreamId\": \"s1\"}},"
            + "{\"snippet\": {\"title\": \"\", \"description\": \"\", \"isDefaultBroadcast\": false},"
            + " \"status\": {\"privacyStatus\": \"private\"}, \"contentDetails\": {\"boundStreamId\": \"s2\"}}]}";
    /**
     * A single stream whose ingestion info supplies the key and address returned for the chosen
     * broadcast.
     */
    private static final String STREAMS = "{\"items\": [{\"cdn\": {\"ingestionInfo\": {\"streamName\": \"key1\","
            + " \"ingestionAddress\": \"rtmp://a.rtmp.youtube.com/live2\"}}}]}";

    /**
     * The shadows replace the token and the HTTP transport with HostYouTube's, and the listed
     * packages are instrumented so those shadows can apply to the Google client classes.
     */
    @Test
    @Config(shadows = {HostYouTube.Token.class, HostYouTube.Transport.class}, instrumentedPackages = {
            "com.google.api.client.googleapis.extensions.android.gms.auth", "com.google.api.client.http.javanet"})
    public void theScreenListsStreamNowAndEventBroadcastsAndReturnsTheChosenOne() throws Exception {
        // HostYouTube is closed at the end of each try block, so each block scopes one set of
        // canned responses keyed by request path.
        try (HostYouTube api = new HostYouTube(Map.of("/youtube/v3/liveBroadcasts", BROADCASTS, "/youtube/v3/liveStreams", STREAMS))) {
            YouTubeActivity youTube = signedIn(YouTubeActivity.MakeIntent(app, null));
            ViewGroup streamNow = youTube.findViewById(R.id.list_stream_now);
            ViewGroup events = youTube.findViewById(R.id.list_events);
            SwipeRefreshLayout refresh = youTube.findViewById(R.id.swiperefresh);
            // Polls until the events list has a row and the refresh spinner has stopped, so both
            // lists are complete before counting.
            for (int i = 0; i < 100 && (events.getChildCount() == 0 || refresh.isRefreshing()); i++) {
                Thread.sleep(50);
                AppHost.idle();
            }
            // Garden, the default broadcast, goes to stream now and the untitled private one to
            // events, as the click on events row 0 returning "(no title)" shows; Hidden and
            // Unbound appear in neither list.
            assertEquals("stream now, the unlisted one left out", 1, streamNow.getChildCount());
            assertEquals(1, events.getChildCount());
            String now = AppHost.describe(youTube);
            assertTrue(now, now.contains("[Garden]  [") && now.contains("2027") && now.contains("[The garden]"));
            // An empty title, date and description are each replaced by a placeholder in the row
            // text.
            assertTrue(now, now.contains("[(no title)]  [(no date)]  [(no description)]"));
            assertFalse(now.contains("Hidden") || now.contains("Unbound"));

            events.getChildAt(0).performClick();
            assertTrue(youTube.isFinishing());
            // Picking a row finishes at once with RESULT_OK; the key and address come from the
            // stream entry and the title from the broadcast row.
            Intent result = shadowOf(youTube).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(youTube).getResultCode());
            assertEquals("(no title)", YouTubeActivity.GetBroadcastTitleFromIntent(result));
            assertEquals("key1", YouTubeActivity.GetBroadcastKeyFromIntent(result));
            assertEquals("rtmp://a.rtmp.youtube.com/live2", YouTubeActivity.GetBroadcastAddressFromIntent(result));
            assertEquals("cam@example.com", YouTubeActivity.GetAccountFromIntent(result));
        }
        // an error page that is not JSON ends the screen with the request's error
        try (HostYouTube api = new HostYouTube(Map.of("/youtube/v3/liveBroadcasts", "Service Unavailable"))) {
            YouTubeActivity youTube = signedIn(YouTubeActivity.MakeIntent(app, null));
            untilFinishing(youTube);
            // The toast starts with the HTTP status of the failed request, here 503.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("503"));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(youTube).getResultCode());
        }
    }

    @Test
    public void theChosenBroadcastIsTheLiveTargetUntilItExpires() {
        SettingsActivity settings = settings();
        fragment(settings).findPreference("pref_youtube_title").performClick();
        ShadowActivity.IntentForResult toYouTube = shadowOf(settings).getNextStartedActivityForResult();
        // the screen's answer when the user picks a broadcast
        shadowOf(settings).receiveResult(toYouTube.intent, Activity.RESULT_OK, new Intent()
                .putExtra("BroadcastTitle", "Garden").putExtra("BroadcastKey", "abcd-efgh")
                .putExtra("BroadcastAddress", "rtmp://a.rtmp.youtube.com/live2").putExtra("UserAccount", "cam@example.com"));
        // The picked key and address become the flash stream name and URL, and the title becomes
        // the entry's summary.
        assertEquals("rtmp://a.rtmp.youtube.com/live2", SettingsActivity.getFlashUrl(app));
        assertEquals("abcd-efgh", SettingsActivity.getFlashStreamName(app));
        assertEquals("Garden", fragment(settings).findPreference("pref_youtube_title").getSummary().toString());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("RESTART_FLASH_ADAPTER", false));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // The alarm is set for the stored expiration time, more than 23 hours ahead.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(prefs.getLong("pref_youtube_expiration", 0), alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // the day has passed: the alarm runs the check through the receiver
        prefs.edit().putLong("pref_youtube_expiration", System.currentTimeMillis() - 1).commit();
        alarms.fireAlarm(alarm);
        AppHost.idle();
        assertEquals("", SettingsActivity.getFlashUrl(app));
        assertEquals("", SettingsActivity.getFlashStreamName(app));
        assertNull(prefs.getString("pref_youtube_title", null));

        // a screen left with Back keeps the account it shows
        fragment(settings).findPreference("pref_youtube_title").performClick();
        toYouTube = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled answer still stores the account it carries under UserAccount, but leaves the
        // flash settings as they are.
        shadowOf(settings).receiveResult(toYouTube.intent, Activity.RESULT_CANCELED, new Intent().putExtra("UserAccount", "other@example.com"));
        assertEquals("other@example.com", prefs.getString("pref_youtube_account", null));
        assertEquals("", SettingsActivity.getFlashUrl(app));
    }
}
