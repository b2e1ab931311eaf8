/*
 * Shows a yes/no warning that WiFi is unavailable. Only the yes button acts, launching the system
 * WiFi settings screen, while no simply dismisses the dialog.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;
import com.calrirel.camon.common.Utils;

/**
 * Alert dialog warning the user that WiFi is not available,
 * including the option of opening the settings app to enable WiFi.
 */
public class EnableWiFiDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_warning)
            .setMessage(R.string.warning_wifi_not_available)
            .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> {
                try {
                    // A device with no activity handling this settings action throws
                    // ActivityNotFoundException, which is caught and shown to the user as an error
                    // message instead of crashing.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Utils.showError(requireActivity(), getString(R.string.error_wifi_config_app));
                }
            })
            .setNegativeButton(R.string.dialog_no_button, null)
            .create();
    }

}
