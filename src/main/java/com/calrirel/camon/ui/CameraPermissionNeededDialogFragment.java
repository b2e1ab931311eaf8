/*
 * Shows a non-cancelable alert saying the camera permission is missing. Its only button finishes
 * the hosting activity.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class CameraPermissionNeededDialogFragment extends DialogFragment {

    public CameraPermissionNeededDialogFragment() {
        // With cancel off, the back key and outside taps cannot close the dialog, which leaves
        // exit as the only way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setMessage(R.string.warning_no_camera_permission)
                .setPositiveButton(R.string.dialog_exit_button, (dialog, which) -> requireActivity().finish())
                .create();
    }
}
