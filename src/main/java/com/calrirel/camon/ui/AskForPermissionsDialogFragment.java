/*
 * Shows a non-cancelable alert whose message is HTML passed in through newInstance. The user's
 * choice goes back to the hosting activity as NOW or LATER through onDealWithPermissions.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class AskForPermissionsDialogFragment extends DialogFragment {

    /**
     * These are the action codes handed to the listener: NOW for the positive button and LATER for
     * the negative one.
     */
    public static final int NOW = 1, LATER = 2;

    public interface AskForPermissionsListener {
        void onDealWithPermissions(int action);
    }

    public AskForPermissionsDialogFragment() {
        setCancelable(false);
    }

    /**
     * The message is kept in the arguments bundle under "message", so the framework can restore it
     * when it recreates the fragment.
     */
    public static AskForPermissionsDialogFragment newInstance(String msg) {
        AskForPermissionsDialogFragment dialog = new AskForPermissionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", msg);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = null;

        Bundle args = getArguments();
        if (args != null)
            msg = args.getString("message");

        // Both button handlers cast the activity to AskForPermissionsListener, so the host
        // activity must implement that interface or a click throws ClassCastException.
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton(R.string.dialog_now_button, (dialog, which) -> ((AskForPermissionsListener) requireActivity())
                        .onDealWithPermissions(NOW))
                .setNegativeButton(R.string.dialog_later_button, (dialog, which) -> ((AskForPermissionsListener) requireActivity())
                        .onDealWithPermissions(LATER))
                .create();
    }
}
