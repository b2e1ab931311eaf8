/*
 * Shows one informational alert built from the title and message extras of its intent, and closes
 * itself when the alert is dismissed. MakeIntent starts it in a fresh task that clears any
 * existing one, so it can be launched from a non-activity context.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PopupActivity extends AppCompatActivity
{
  private final String TAG = getClass().getSimpleName();

  public static Intent MakeIntent(Context ctx)
  {
    Intent intent = new Intent(ctx, PopupActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String title = intent.getStringExtra("title");
    String message = intent.getStringExtra("message");

    // If either extra is missing or empty, the activity closes at once, since no layout is set and
    // there is nothing to show.
    if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
      finish();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(title)
        .setMessage(message)
        .setOnDismissListener(u -> finish())
        .show();
    }
  }
}
