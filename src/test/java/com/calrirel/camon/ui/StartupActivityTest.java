/*
 * Follows StartupActivity's permission flow across two activities. StartupActivity starts
 * PermissionsActivity for a result; the test builds that activity from the same intent, answers
 * its permission request, and hands the result back with receiveResult, since the two activities
 * are built separately. One test grants the camera and expects MainActivity with the original
 * extras. The other turns on the camera rationale and then refuses, expecting an exit dialog.
 */
package com.calrirel.camon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.calrirel.camon.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts StartupActivity with an extra and lets it launch PermissionsActivity. */
    private StartupActivity startup() {
        // The from extra is set so the grant test can check it reaches MainActivity unchanged.
        Intent intent = new Intent(app, StartupActivity.class).putExtra("from", "boot");
        return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
    }

    private static void answer(PermissionsActivity permissions, StartupActivity startup, ShadowActivity.IntentForResult ask, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Every requested permission gets the same answer, so one int stands for grant or deny
        // across the whole request.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // PermissionsActivity is expected to finish as soon as it has the answers, before its
        // result is forwarded.
        assertTrue(permissions.isFinishing());
        // receiveResult replays the result on StartupActivity against the intent it started for
        // the result.
        shadowOf(startup).receiveResult(ask.intent, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
    }

    @Test
    public void grantedCameraOpensTheMainScreenWithTheStartExtras() {
        StartupActivity startup = startup();
        ShadowActivity.IntentForResult ask = shadowOf(startup).getNextStartedActivityForResult();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        List<String> requested = Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        // containsAll lets the request hold more than the camera and microphone.
        assertTrue(requested.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));

        // The grant is recorded on the application as well as passed in the callback results.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(permissions, startup, ask, PackageManager.PERMISSION_GRANTED);

        Intent main = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("boot", main.getStringExtra("from"));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void rationaleComesFirstAndARefusedCameraEndsInTheExitDialog() {
        // With the rationale flag on for the camera, PermissionsActivity shows an explanation
        // dialog first; the request is answered only after its positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        StartupActivity startup = startup();
        ShadowActivity.IntentForResult ask = shadowOf(startup).getNextStartedActivityForResult();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        AppHost.idle();
        AlertDialog rationale = (AlertDialog) AppHost.dialog();
        assertNotNull("the rationale is shown before asking", rationale);
        assertTrue(AppHost.describe(permissions).contains("Camera, to capture the video"));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        answer(permissions, startup, ask, PackageManager.PERMISSION_DENIED);
        AppHost.idle();
        AlertDialog needed = (AlertDialog) AppHost.dialog();
        assertTrue(AppHost.describe(startup).contains("cannot work without the camera"));
        // Confirming the dialog that says the app cannot work without the camera finishes
        // StartupActivity.
        needed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(startup.isFinishing());
    }
}
