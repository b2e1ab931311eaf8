/*
 * Shows a plain informational alert whose title and message travel in the fragment arguments, so
 * they survive recreation of the fragment.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class InfoDialogFragment extends DialogFragment {

    public static InfoDialogFragment newInstance(@NonNull String title, @NonNull String body) {
        InfoDialogFragment dialog = new InfoDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", body);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments, for example when the no-argument constructor is used instead of
        // newInstance, the dialog shows neither a title nor a message.
        String title = (arguments != null) ? arguments.getString("title") : null;
        String message = (arguments != null) ? arguments.getString("message") : null;
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .create();
    }

}
