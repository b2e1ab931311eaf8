/*
 * Asks the user to confirm a reset. On Yes, it clears the stored Mango UUID to an empty string,
 * records RESTART_MANGO_ADAPTER as a result on the hosting activity, and posts an empty fragment
 * result under "fragment_confirm_mangocam_reset". No does nothing.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class ConfirmMangocamResetDialogFragment extends DialogFragment {

    private static final String KEY_PREF_MANGO_RESET = "pref_mango_reset";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.pref_mango_reset)
                .setMessage(R.string.pref_mango_reset_dlg)
                .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> {
                    // The next step casts the activity to SettingsActivity, so this dialog may
                    // only be shown from that activity.
                    SettingsActivity.setMangoUUID(requireActivity(), "");
                    ((SettingsActivity) requireActivity()).setResult("RESTART_MANGO_ADAPTER", true);
                    getParentFragmentManager().setFragmentResult("fragment_confirm_mangocam_reset", new Bundle());
                })
                .setNegativeButton(R.string.dialog_no_button, null)
                .create();
    }
}
