/*
 * Checks which permissions named in the launching intent's extras are still missing, optionally
 * explains them in a dialog, asks the system for them, and reports back through setResult before
 * finishing. Each extra key is a permission name, and its int value is a string resource that
 * describes it. Missing permissions collect in mPermissionsList, and the descriptions of those the
 * system advises explaining collect in mPermissionsNeeded. If any description was collected,
 * AskForPermissionsDialogFragment is shown and its answer arrives in onDealWithPermissions;
 * otherwise the request is made at once. Both lists are saved across recreation so a later dialog
 * answer still has them.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.calrirel.camon.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity
  implements AskForPermissionsDialogFragment.AskForPermissionsListener
{
  private final String TAG = getClass().getSimpleName();

  /**
   * Request code matched in onRequestPermissionsResult; results carrying any other code are
   * ignored.
   */
  private final static int ASK_MULTIPLE_PERMISSIONS = 42;
  private ArrayList<String> mPermissionsList;
  private ArrayList<String> mPermissionsNeeded;

  public static Intent MakeIntent(Context ctx)
  {
    return new Intent(ctx, PermissionsActivity.class);
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permissions);

    FragmentManager fm = getSupportFragmentManager();

    // On recreation the lists come from saved state and no new dialog or request is started, so a
    // restored dialog or pending request isn't duplicated.
    if (savedInstanceState != null) {
      mPermissionsList = savedInstanceState.getStringArrayList("permissions_list");
      mPermissionsNeeded = savedInstanceState.getStringArrayList("permissions_needed");
    } else {
      mPermissionsNeeded = new ArrayList<>();
      mPermissionsList = new ArrayList<>();

      Intent intent = getIntent();
      if (intent != null) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          // Every missing permission goes into the request list, but its description is added only
          // when addPermission says a rationale is advised; e.g. two missing permissions with one
          // needing a rationale give a request list of two and a single bullet.
          for (String key: bundle.keySet())
            if (addPermission(mPermissionsList, key))
              mPermissionsNeeded.add(getString(bundle.getInt(key)));
        }
      }

      if (!mPermissionsList.isEmpty()) {
        if (!mPermissionsNeeded.isEmpty()) {
          // The message is HTML: the info text followed by a bulleted list of the descriptions.
          StringBuilder message = new StringBuilder(getString(R.string.dialog_permissions_info));
          message.append("<ul>");
          for (String item: mPermissionsNeeded)
            message.append("<li>").append(item).append("</li>");
          message.append("</ul>");

          AskForPermissionsDialogFragment dialog =
            AskForPermissionsDialogFragment.newInstance(message.toString());
          dialog.show(fm, "fragment_permissions_rationale");
        } else {
          ActivityCompat.requestPermissions(this,
                                            mPermissionsList.toArray(new String[0]),
                                            ASK_MULTIPLE_PERMISSIONS);
        }
      } else {
        // With nothing missing, or no extras at all, the activity reports RESULT_CANCELED and
        // closes without asking.
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putStringArrayList("permissions_list", mPermissionsList);
    outState.putStringArrayList("permissions_needed", mPermissionsNeeded);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode,
                                          @NonNull String permissions[],
                                          @NonNull int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case ASK_MULTIPLE_PERMISSIONS:
        // An empty permissions array means the request was interrupted and yields RESULT_CANCELED;
        // grantResults is not read here.
        setResult((permissions.length > 0 ? RESULT_OK : RESULT_CANCELED));
        finish();
        break;
    }
  }

  @Override
  public void onDealWithPermissions(int result)
  {
    // Result values come from the rationale dialog; any value other than 1 or 2 leaves the
    // activity open.
    switch (result) {
      // user agreed to be asked for the permissions now
      case 1:
      {
        ActivityCompat.requestPermissions(this,
                                          mPermissionsList.toArray(new String[0]),
                                          ASK_MULTIPLE_PERMISSIONS);
        break;
      }
      // user declined to be asked for the permissions now
      case 2:
      {
        setResult(RESULT_CANCELED);
        finish();
        break;
      }
    }
  }

  /**
   * Adds the permission to the list only when it is not yet granted, returning whether the system
   * advises a rationale for it; a granted permission returns false and is not added.
   */
  private boolean addPermission(List<String> permissionsList, String permission) {
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    return false;
  }
}
