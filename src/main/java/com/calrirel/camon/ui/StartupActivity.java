/*
 * On first creation this activity builds a request for the permissions screen and launches it for
 * a result. Each extra maps a permission name to the string resource for its dialog, and which
 * permissions are added depends on the platform level and two settings. When that screen returns,
 * only the camera permission decides what happens next. If it is granted, the incoming intent's
 * extras are forwarded to MainActivity and this activity finishes; otherwise a dialog fragment is
 * shown and this activity stays open.
 */
package com.calrirel.camon.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calrirel.camon.R;

public class StartupActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. The result code and data are ignored; only a live permission
     * check is made.
     */
    private final ActivityResultLauncher<Intent> mStartAskPermissions =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // If the camera permission was denied there is no point in starting up: ask user to retry
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    notifyCameraPermissionNeeded();
                } else {
                    startMainActivity();
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // A recreated instance does not launch again, because the pending result is delivered to
        // the launcher that the new instance registers.
        if (savedInstanceState != null) return;

        // Ask for all the needed permissions, with Camera first in the list
        Intent intent = PermissionsActivity.MakeIntent(this);
        intent.putExtra(Manifest.permission.CAMERA, R.string.dialog_permissions_camera);
        intent.putExtra(Manifest.permission.RECORD_AUDIO, R.string.dialog_permissions_audio);
        // From API 33 image access is requested as READ_MEDIA_IMAGES, and earlier versions use
        // READ_EXTERNAL_STORAGE; both use the same dialog text.
        if (Build.VERSION.SDK_INT >= 33) {
            intent.putExtra(Manifest.permission.READ_MEDIA_IMAGES, R.string.dialog_permissions_storage);
        } else {
            intent.putExtra(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.dialog_permissions_storage);
        }
        intent.putExtra(Manifest.permission.ACCESS_FINE_LOCATION, R.string.dialog_permissions_location);
        // BLUETOOTH_CONNECT exists only from API 31, so older versions never ask for it.
        if (Build.VERSION.SDK_INT >= 31) {
            intent.putExtra(Manifest.permission.BLUETOOTH_CONNECT, R.string.dialog_permissions_bluetooth);
        }
        // Notification permission exists only from API 33, and it is asked for only when either
        // setting is on.
        if (Build.VERSION.SDK_INT >= 33 && (SettingsActivity.getMangoEnabled(this) ||
                SettingsActivity.getAngelEnabled(this))) {

            intent.putExtra(Manifest.permission.POST_NOTIFICATIONS, R.string.dialog_permissions_notifications);
        }
        mStartAskPermissions.launch(intent);
    }

    private void startMainActivity() {
        // Any extras this activity was started with are passed on to MainActivity, and finish()
        // removes this screen from the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent);
        }
        startActivity(intent);
        finish();
    }

    private void notifyCameraPermissionNeeded() {
        // The activity is not finished here, so it remains behind the dialog.
        CameraPermissionNeededDialogFragment cameraPermissionNeededDialog = new CameraPermissionNeededDialogFragment();
        cameraPermissionNeededDialog.show(getSupportFragmentManager(), "fragment_camera_permission_needed");
    }
}
