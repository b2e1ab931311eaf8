/*
 * Builds a yes/no alert about screen capture whose icon, text and behavior depend on an authorized
 * flag that newInstance stores in the arguments. A yes answer calls finish on the hosting
 * MainActivity with false when authorized and with true when not, while no only closes the dialog.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class ScreenCaptureDialogFragment extends DialogFragment
{
  public static ScreenCaptureDialogFragment newInstance(boolean authorized)
  {
    ScreenCaptureDialogFragment fragment = new ScreenCaptureDialogFragment();

    Bundle args = new Bundle();
    args.putBoolean("authorized", authorized);
    fragment.setArguments(args);

    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Bundle args = getArguments();
    // Missing arguments fall back to the not-authorized variant.
    boolean authorized = (args != null ? args.getBoolean("authorized") : false);

    // The authorized variant can be dismissed with back or an outside touch; the other can only be
    // closed with a button.
    if (authorized) {
      setCancelable(true);
      // The yes handlers cast the host to MainActivity, so hosting this fragment in any other
      // activity throws ClassCastException on click.
      return
        new AlertDialog.Builder(requireActivity())
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle(R.string.dialog_screen_capture_title)
          .setMessage(R.string.dialog_screen_capture_authorized)
          .setPositiveButton(R.string.dialog_yes_button,
                             (dialog, which) -> ((MainActivity)requireActivity()).finish(false))
          .setNegativeButton(R.string.dialog_no_button, null)
          .create();
    } else {
      setCancelable(false);
      return
        new AlertDialog.Builder(requireActivity())
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.dialog_screen_capture_title)
          .setMessage(R.string.dialog_screen_capture_not_authorized)
          .setPositiveButton(R.string.dialog_yes_button,
                             (dialog, which) -> ((MainActivity)requireActivity()).finish(true))
          .setNegativeButton(R.string.dialog_no_button, null)
          .create();
    }
  }
}
