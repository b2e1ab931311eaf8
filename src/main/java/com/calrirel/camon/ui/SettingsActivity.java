/*
 * Shows the preference screen for the streaming service and offers static accessors that read the
 * same default SharedPreferences, with a fallback for each key. While the screen is resumed,
 * SettingsFragment maps each changed key to a restart hint through getRestartHint and adds it to
 * mResult. mResult becomes the activity result after every change and survives recreation through
 * the saved state. The camera list arrives in the launching Intent and fills the camera and
 * frame-size choices. YouTube and Drive picks go through their own activities, and
 * checkYouTubeExpiration clears an expired YouTube target or sets an alarm for its expiry.
 */
package com.calrirel.camon.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.calrirel.camon.R;
import com.calrirel.camon.YouTubeExpirationReceiver;
import com.calrirel.camon.common.ApiCompat;
import com.calrirel.camon.common.Utils;
import com.calrirel.camon.media.CameraInfo;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import java.util.ArrayList;

/**
 * The preference screen, and the accessors through which the service and the adapters read the
 * settings. Every change hands a restart hint back to the caller in the activity's result.
 */
public class SettingsActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Intent extra that carries the CameraInfo list from MakeIntent to the fragment.
     */
    private static final String KEY_CAMERAS = "Cameras";
    /**
     * Saved-state key under which mResult outlives a recreation.
     */
    private static final String KEY_RESULT = "Result";

    /*
     * Preferences constants
     */
    private static final String KEY_PREF_CAMERA = "pref_camera";
    /**
     * getRestartHint groups keys by prefix, such as pref_flash_ or pref_drive_, so a new key's
     * name decides which part of the service restarts.
     */
    private static final String KEY_PREF_FRAME_SIZE = "pref_frame_size";
    private static final String KEY_PREF_MOTION_OBJECTS_SIZE = "pref_motion_objects_size";
    private static final String KEY_PREF_MOTION_SENSITIVITY = "pref_motion_sensitivity";
    private static final String KEY_PREF_FLASH_AUTOSTART = "pref_flash_autostart";
    private static final String KEY_PREF_FLASH_URL = "pref_flash_url";
    private static final String KEY_PREF_FLASH_STREAM_NAME = "pref_flash_stream_name";
    private static final String KEY_PREF_FLASH_USERNAME = "pref_flash_username";
    private static final String KEY_PREF_FLASH_PASSWORD = "pref_flash_password";
    private static final String KEY_PREF_FLASH_LOG = "pref_flash_log";
    private static final String KEY_PREF_YOUTUBE_TITLE = "pref_youtube_title";
    private static final String KEY_PREF_YOUTUBE_ACCOUNT = "pref_youtube_account";
    private static final String KEY_PREF_YOUTUBE_EXPIRATION = "pref_youtube_expiration";
    private static final String KEY_PREF_DRIVE_ACCOUNT = "pref_drive_account";
    private static final String KEY_PREF_DRIVE_PERIOD = "pref_drive_period";
    private static final String KEY_PREF_DRIVE_MAX_AGE = "pref_drive_max_age";
    private static final String KEY_PREF_DRIVE_FRAMES_ON_MOTION = "pref_drive_frames_on_motion";
    private static final String KEY_PREF_DRIVE_LOG = "pref_drive_log";
    private static final String KEY_PREF_MANGO_ENABLED = "pref_mango_enabled";
    private static final String KEY_PREF_MANGO_UUID = "pref_mango_uuid";
    private static final String KEY_PREF_ANGEL_ENABLED = "pref_angel_enabled";
    private static final String KEY_PREF_SERVER_PORT = "pref_server_port";

    /**
     * A chosen YouTube broadcast stays the live target for this long (ms).
     */
    private static final long YOUTUBE_VALIDITY = 24 * 60 * 60 * 1000L;

    /**
     * Gathers every hint of this session as boolean extras; it is replaced by the saved copy after
     * a recreation.
     */
    private Intent mResult = new Intent();

    /**
     * Closes the settings on the service's stop broadcast, as MainActivity does.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static Intent MakeIntent(Context context, ArrayList<CameraInfo> cameras) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // The fragment reads the list back under KEY_CAMERAS and treats a missing list as empty.
        intent.putParcelableArrayListExtra(KEY_CAMERAS, cameras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on a first creation; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        } else {
            // The hints collected before a recreation stay in the result.
            mResult = savedInstanceState.getParcelable(KEY_RESULT);
            // Set again because a recreated activity starts with no result.
            setResult(RESULT_OK, mResult);
        }

        IntentFilter filter = new IntentFilter("com.calrirel.camon.services.STOP_SERVICE");
        if (Build.VERSION.SDK_INT >= 26)
            ApiCompat.registerReceiver(this, mStopReceiver, filter,
                    Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0);
        else
            registerReceiver(mStopReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_RESULT, mResult);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mStopReceiver);
    }

    /**
     * Adds a restart hint to the activity's result; the caller hands each one to the service.
     */
    public void setResult(String key, boolean value) {
        // A repeated key stays true, so each hint appears once however many changes caused it.
        mResult.putExtra(key, value);
        setResult(RESULT_OK, mResult);
    }

    /**
     * The restart hint of a changed preference, or null when no part of the service reads it at
     * start.
     */
    static String getRestartHint(String key) {
        // A null key gives no hint.
        if (key == null)
            return null;
        // For example, pref_motion_sensitivity and pref_frame_size give RESTART_CAMERA and
        // pref_flash_url gives RESTART_FLASH_ADAPTER; pref_youtube_title and pref_server_port
        // match no prefix and give null.
        if (key.equals(KEY_PREF_CAMERA) || key.equals(KEY_PREF_FRAME_SIZE) || key.startsWith("pref_motion_"))
            return "RESTART_CAMERA";
        if (key.startsWith("pref_flash_"))
            return "RESTART_FLASH_ADAPTER";
        if (key.startsWith("pref_drive_"))
            return "RESTART_DRIVE_ADAPTER";
        if (key.startsWith("pref_mango_"))
            return "RESTART_MANGO_ADAPTER";
        if (key.startsWith("pref_angel_"))
            return "RESTART_ANGEL_ADAPTER";
        return null;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Cameras from the Intent; never null once onCreatePreferencesFix has run.
         */
        private ArrayList<CameraInfo> mCameras;

        /**
         * On success the picked account becomes the Drive account preference; a cancel changes
         * nothing.
         */
        private final ActivityResultLauncher<Intent> mStartDrive = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        EditTextPreference account = findPreference(KEY_PREF_DRIVE_ACCOUNT);
                        account.setText(GoogleDriveActivity.GetAccountFromIntent(result.getData()));
                    }
                });

        private final ActivityResultLauncher<Intent> mStartYouTube = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    Intent data = result.getData();
                    // The account is kept whenever the picker returns data, even after a cancel,
                    // so the next launch starts from it.
                    SharedPreferences.Editor editor = prefs(requireContext()).edit();
                    if (data != null)
                        editor.putString(KEY_PREF_YOUTUBE_ACCOUNT, YouTubeActivity.GetAccountFromIntent(data));
                    if (result.getResultCode() == RESULT_OK) {
                        // The pick stays valid for YOUTUBE_VALIDITY, 86,400,000 ms, from now. The
                        // editor is applied before checkYouTubeExpiration reads the expiry back,
                        // since apply updates the in-memory values at once.
                        editor.putLong(KEY_PREF_YOUTUBE_EXPIRATION, System.currentTimeMillis() + YOUTUBE_VALIDITY);
                        editor.apply();
                        // Set through the preferences so the screen shows them at once.
                        ((EditTextPreference) findPreference(KEY_PREF_FLASH_URL)).setText(YouTubeActivity.GetBroadcastAddressFromIntent(data));
                        ((EditTextPreference) findPreference(KEY_PREF_FLASH_STREAM_NAME)).setText(YouTubeActivity.GetBroadcastKeyFromIntent(data));
                        ((EditTextPreference) findPreference(KEY_PREF_YOUTUBE_TITLE)).setText(YouTubeActivity.GetBroadcastTitleFromIntent(data));
                        // Schedules the expiry alarm now that the expiry is stored.
                        checkYouTubeExpiration(requireContext());
                    } else {
                        editor.apply();
                    }
                });

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            mCameras = requireActivity().getIntent().getParcelableArrayListExtra(KEY_CAMERAS);
            if (mCameras == null)
                mCameras = new ArrayList<>();
            // Entries show the camera names and store the ids as strings, the form getCameraId
            // parses.
            ListPreference camera = findPreference(KEY_PREF_CAMERA);
            String[] names = new String[mCameras.size()];
            String[] ids = new String[mCameras.size()];
            for (int i = 0; i < mCameras.size(); i++) {
                names[i] = mCameras.get(i).getName();
                ids[i] = String.valueOf(mCameras.get(i).getId());
            }
            camera.setEntries(names);
            camera.setEntryValues(ids);
            // Frame sizes follow the stored camera; when no camera matches, the list is empty.
            setFrameSizes(camera.getValue());

            // The typed title is never stored: returning false rejects it and opens the YouTube
            // picker with the last account, and the picker's result sets the title.
            findPreference(KEY_PREF_YOUTUBE_TITLE).setOnPreferenceChangeListener((preference, value) -> {
                mStartYouTube.launch(YouTubeActivity.MakeIntent(requireContext(),
                        prefs(requireContext()).getString(KEY_PREF_YOUTUBE_ACCOUNT, null)));
                return false;
            });
            // The typed account goes to the Drive activity and is rejected here; only that
            // activity's result stores an account.
            findPreference(KEY_PREF_DRIVE_ACCOUNT).setOnPreferenceChangeListener((preference, value) -> {
                mStartDrive.launch(GoogleDriveActivity.MakeIntent(requireContext(), (String) value));
                return false;
            });
            findPreference("pref_mango_reset").setOnPreferenceClickListener(preference -> {
                new ConfirmMangocamResetDialogFragment().show(getParentFragmentManager(), "fragment_confirm_mangocam_reset");
                return true;
            });
            findPreference("pref_connections_log").setOnPreferenceClickListener(preference -> {
                startActivity(ConnectionsLogActivity.MakeIntent(requireContext()));
                return true;
            });
            // Starting on boot needs the launcher; the check reports a missing one by a result.
            findPreference("pref_start_on_boot").setOnPreferenceChangeListener((preference, value) -> {
                // Only turning the switch on runs the check; turning it off is accepted directly.
                if ((Boolean) value)
                    new CheckAppSettingsDialogFragment().show(getParentFragmentManager(), "fragment_check_app_settings");
                return true;
            });
            // Any result the check dialog posts under its tag turns the switch back off.
            getParentFragmentManager().setFragmentResultListener("fragment_check_app_settings", this,
                    (requestKey, result) -> ((SwitchPreferenceCompat) findPreference("pref_start_on_boot")).setChecked(false));
        }

        /** The frame sizes of the chosen camera. */
        private void setFrameSizes(String cameraId) {
            // Sizes are written as WxH, such as 1280x720, both as the shown entry and as the
            // stored value, the form getFrameSize splits.
            ArrayList<String> sizes = new ArrayList<>();
            for (CameraInfo info : mCameras)
                if (String.valueOf(info.getId()).equals(cameraId))
                    for (Point size : info.getSizes())
                        sizes.add(size.x + "x" + size.y);
            ListPreference frameSize = findPreference(KEY_PREF_FRAME_SIZE);
            frameSize.setEntries(sizes.toArray(new String[0]));
            frameSize.setEntryValues(sizes.toArray(new String[0]));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listens only while resumed; the matching unregister is in onPause.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A different camera changes which frame sizes exist.
            if (KEY_PREF_CAMERA.equals(key))
                setFrameSizes(((ListPreference) findPreference(KEY_PREF_CAMERA)).getValue());
            // Keys without a hint, such as the YouTube or server ones, leave the result unchanged.
            String hint = getRestartHint(key);
            if (hint != null)
                ((SettingsActivity) requireActivity()).setResult(hint, true);
        }
    }

    ///// ACCESSORS /////

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getCameraId(Context context) {
        // The id is stored as a string; a value that does not parse gives camera 0.
        return Utils.tryParseInt(prefs(context).getString(KEY_PREF_CAMERA, "0"), 0);
    }

    /** The chosen frame size, 640x480 when none was chosen. */
    public static Point getFrameSize(Context context) {
        // "1280x720" gives (1280, 720); a value with no x, such as "abc", splits into one part and
        // gives (640, 480).
        String[] size = prefs(context).getString(KEY_PREF_FRAME_SIZE, "640x480").split("x");
        return new Point(Utils.tryParseInt(size[0], 640), Utils.tryParseInt(size.length > 1 ? size[1] : "", 480));
    }

    /** small, medium or large. */
    public static String getMotionDetectionObjectsSize(Context context) {
        return prefs(context).getString(KEY_PREF_MOTION_OBJECTS_SIZE, "medium");
    }

    /** high, medium or low. */
    public static String getMotionDetectionSensitivity(Context context) {
        return prefs(context).getString(KEY_PREF_MOTION_SENSITIVITY, "medium");
    }

    public static boolean getFlashAutostart(Context context) {
        return prefs(context).getBoolean(KEY_PREF_FLASH_AUTOSTART, true);
    }

    public static String getFlashUrl(Context context) {
        return prefs(context).getString(KEY_PREF_FLASH_URL, "");
    }

    public static String getFlashStreamName(Context context) {
        return prefs(context).getString(KEY_PREF_FLASH_STREAM_NAME, "");
    }

    public static String getFlashUsername(Context context) {
        return prefs(context).getString(KEY_PREF_FLASH_USERNAME, "");
    }

    public static String getFlashPassword(Context context) {
        return prefs(context).getString(KEY_PREF_FLASH_PASSWORD, "");
    }

    public static boolean getFlashLog(Context context) {
        return prefs(context).getBoolean(KEY_PREF_FLASH_LOG, true);
    }

    public static String getGoogleDriveAccount(Context context) {
        return prefs(context).getString(KEY_PREF_DRIVE_ACCOUNT, "");
    }

    /** Seconds between two snapshots. */
    public static long getGoogleDrivePeriod(Context context) {
        // Defaults to 600 s (ten minutes), which is also used when the value does not parse.
        return Utils.tryParseInt(prefs(context).getString(KEY_PREF_DRIVE_PERIOD, "600"), 600);
    }

    /** Seconds a snapshot is kept. */
    public static long getGoogleDriveMaxAge(Context context) {
        // Defaults to 604800 s (seven days), which is also used when the value does not parse.
        return Utils.tryParseInt(prefs(context).getString(KEY_PREF_DRIVE_MAX_AGE, "604800"), 604800);
    }

    public static int getGoogleDriveFramesOnMotion(Context context) {
        // Defaults to 3, also used when the value does not parse.
        return Utils.tryParseInt(prefs(context).getString(KEY_PREF_DRIVE_FRAMES_ON_MOTION, "3"), 3);
    }

    public static boolean getGoogleDriveLog(Context context) {
        return prefs(context).getBoolean(KEY_PREF_DRIVE_LOG, true);
    }

    public static boolean getMangoEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PREF_MANGO_ENABLED, false);
    }

    public static void setMangoUUID(Context context, String uuid) {
        // The key has the pref_mango_ prefix, so while the settings screen listens, this write
        // also yields RESTART_MANGO_ADAPTER.
        prefs(context).edit().putString(KEY_PREF_MANGO_UUID, uuid).apply();
    }

    public static boolean getAngelEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PREF_ANGEL_ENABLED, false);
    }

    public static int getServerPort(Context context) {
        // Defaults to 8080 when unset or unparsable.
        return Utils.tryParseInt(prefs(context).getString(KEY_PREF_SERVER_PORT, "8080"), 8080);
    }

    /**
     * Clears the chosen YouTube broadcast (live URL, stream name and title) once it has expired;
     * until then, sets the alarm that runs this check again at its expiry.
     */
    public static void checkYouTubeExpiration(Context context) {
        // 0 means no broadcast was chosen, so there is nothing to clear or schedule.
        long expiration = prefs(context).getLong(KEY_PREF_YOUTUBE_EXPIRATION, 0);
        if (expiration == 0)
            return;
        // Removing the flash URL and stream name is itself a change; while the settings screen
        // listens, it yields the flash restart hint.
        if (System.currentTimeMillis() >= expiration) {
            prefs(context).edit()
                    .remove(KEY_PREF_FLASH_URL)
                    .remove(KEY_PREF_FLASH_STREAM_NAME)
                    .remove(KEY_PREF_YOUTUBE_TITLE)
                    .remove(KEY_PREF_YOUTUBE_EXPIRATION)
                    .apply();
        } else {
            // The same request code and receiver give the same PendingIntent each time, so a new
            // alarm replaces the previous one instead of adding another.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, YouTubeExpirationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // RTC counts in wall-clock time and does not wake the device, so the alarm fires at
            // the first wake after the expiry.
            alarmManager.set(AlarmManager.RTC, expiration, intent);
        }
    }
}
