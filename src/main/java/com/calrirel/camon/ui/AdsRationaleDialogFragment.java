/*
 * Shows a non-cancelable dialog with an HTML-formatted ads rationale, and posts the user's choice
 * as a fragment result under "fragment_ads_rationale" with the boolean key "accepted".
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;

public class AdsRationaleDialogFragment extends DialogFragment {
    public AdsRationaleDialogFragment() {
        // Non-cancelable, so back presses and outside taps cannot close it; the user must tap one
        // of the two buttons.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml(getString(R.string.ads_gdpr_rationale)))
                .setPositiveButton(R.string.dialog_accept_button, (dialog, which) -> setAccepted(true))
                .setNegativeButton(R.string.dialog_refuse_button, (dialog, which) -> setAccepted(false))
                .create();
    }

    private void setAccepted(boolean accepted) {
        Bundle result = new Bundle();
        result.putBoolean("accepted", accepted);
        // If no listener is registered for this key yet, the fragment manager holds the result
        // until one is.
        getParentFragmentManager().setFragmentResult("fragment_ads_rationale", result);
    }
}
