/*
 * Asks the user for screen-capture consent through the system MediaProjection prompt, hands the
 * outcome to the app as a broadcast, then closes. onCreate launches the system intent through
 * mStartScreenCapture, whose callback forwards the result code and data intent as extras of the
 * START_SCREEN_CAPTURE action. When the prompt can't be opened, the same action goes out with no
 * extras.
 */
package com.calrirel.camon.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class ScreenCaptureRequestActivity extends AppCompatActivity
{
  private final String TAG = getClass().getSimpleName();

  public static Intent MakeIntent(Context ctx)
  {
    return new Intent(ctx, ScreenCaptureRequestActivity.class);
  }

  /**
   * Registered as a field so it exists before the activity starts, as registerForActivityResult
   * requires. The callback runs on refusal as well as consent, so the broadcast carries whatever
   * came back, e.g. RESULT_CANCELED with null data.
   */
  private final ActivityResultLauncher<Intent> mStartScreenCapture =
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if (Build.VERSION.SDK_INT >= 21) {
          Intent intent = new Intent("com.calrirel.camon.media.START_SCREEN_CAPTURE");
          // Delivery is limited to this package because the extras carry the data intent needed to
          // start the projection.
          intent.setPackage("com.calrirel.camon");
          intent.putExtra("com.calrirel.camon.media.EXTRA_MEDIA_PROJECTION_RESULT", result.getResultCode());
          intent.putExtra("com.calrirel.camon.media.EXTRA_MEDIA_PROJECTION_INTENT", result.getData());
          sendBroadcast(intent);
        }
        finish();
    });

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs only on first creation; after recreation the pending result reaches the re-registered
    // launcher rather than opening a second prompt.
    if (savedInstanceState == null) {
      if (Build.VERSION.SDK_INT >= 21) {
        MediaProjectionManager manager =
          (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null) {
          try {
            mStartScreenCapture.launch(manager.createScreenCaptureIntent());
          } catch (ActivityNotFoundException e) {
            Log.e(TAG, "cannot execute the screen capture activity");
            // the service hears a refusal
            sendBroadcast(new Intent("com.calrirel.camon.media.START_SCREEN_CAPTURE").setPackage("com.calrirel.camon"));
            finish();
          }
        } else {
          Log.e(TAG, "cannot access MediaProjectionManager");
          sendBroadcast(new Intent("com.calrirel.camon.media.START_SCREEN_CAPTURE").setPackage("com.calrirel.camon"));
          finish();
        }
      } else {
        // Below API 21 no broadcast is sent; the activity just closes.
        Log.w(TAG, "Media projection requires API 21");
        finish();
      }
    }
  }
}
