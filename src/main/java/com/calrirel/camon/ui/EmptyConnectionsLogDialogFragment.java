/*
 * Shows an informational alert about the connections log and ends the host activity once the user
 * leaves it, whether through the OK button or any other dismissal.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class EmptyConnectionsLogDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_connections_log_title)
                .setMessage(R.string.dialog_connections_log_message)
                .setPositiveButton(R.string.dialog_ok_button, (dialog, which) -> requireActivity().finish())
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // This runs on every dismissal, including back presses and outside touches, so the host
        // activity closes even when OK is never pressed.
        requireActivity().finish();
    }

}
