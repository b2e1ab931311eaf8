/*
 * Warns the user about settings that affect starting on boot, choosing one of three alerts. Below
 * Android 11 it points to this app's system details page. From Android 11 on, it looks up a
 * separate launcher package. If the launcher is present, it offers to open it and shows its label
 * and version; if not, it offers its store page. Only in the missing case does dismissing the
 * dialog post an empty fragment result under "fragment_check_app_settings", so a listening parent
 * learns that the launcher is absent.
 */
package com.calrirel.camon.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrirel.camon.R;
import com.calrirel.camon.common.Utils;

public class CheckAppSettingsDialogFragment extends DialogFragment {

    /**
     * This flag is set only when the launcher package is not found, and it is read in onDismiss.
     */
    private boolean mCancelOnDismiss;
    private static final String LAUNCHER_PACKAGE_NAME = "com.calrirel.camon.launcher";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // VERSION_CODES.R is API level 30, which is Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return MakeLegacyDialog(this);

        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // selects the install dialog.
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(LAUNCHER_PACKAGE_NAME, 0);
            return MakeCheckLauncherDialog(this, packageInfo);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            mCancelOnDismiss = true;
            return MakeInstallLauncherDialog(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // This runs on every dismissal, including taps on OK or Install now, as long as the
        // launcher was found missing.
        if (mCancelOnDismiss)
            getParentFragmentManager().setFragmentResult("fragment_check_app_settings", new Bundle());
    }

    /**
     * The three builders are static and take any DialogFragment for its context. requireContext
     * throws if that fragment is not attached, so they belong in onCreateDialog or later.
     */
    static Dialog MakeLegacyDialog(DialogFragment fragment) {
        Context context = fragment.requireContext();

        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_warning)
                .setMessage(R.string.warning_start_on_boot)
                .setPositiveButton(R.string.dialog_ok_button, null)
                .setNegativeButton(R.string.dialog_check_now_button, (dialog, which) -> {
                    try {
                        // This opens the system details screen for this package. Any failure to
                        // start it is shown as an error instead of crashing.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Utils.showError(context, context.getString(R.string.error_app_settings_app));
                    }
                })
                .create();
    }

    static Dialog MakeInstallLauncherDialog(DialogFragment fragment) {
        Context context = fragment.requireContext();

        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_warning)
                .setMessage(String.format(context.getString(R.string.warning_launcher_not_installed), context.getString(R.string.app_launcher_name)))
                .setPositiveButton(R.string.dialog_ok_button, null)
                .setNegativeButton(R.string.dialog_install_now_button, (dialog, which) -> {
                    try {
                        // A market URI needs an app store to handle it. If none can,
                        // ActivityNotFoundException leads to the error message.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + LAUNCHER_PACKAGE_NAME));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Utils.showError(context, context.getString(R.string.error_market_app));
                    }
                })
                .create();
    }

    static Dialog MakeCheckLauncherDialog(DialogFragment fragment, PackageInfo info) {
        Context context = fragment.requireContext();

        // The message format takes two arguments: the launcher's label and its versionName.
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_warning)
                .setMessage(String.format(context.getString(R.string.warning_check_launcher_settings),
                        info.applicationInfo.loadLabel(context.getPackageManager()),
                        info.versionName))
                .setPositiveButton(R.string.dialog_ok_button, null)
                .setNegativeButton(R.string.dialog_check_now_button, (dialog, which) -> {
                    try {
                        // getLaunchIntentForPackage asks the system for the launcher's start
                        // intent. Any exception from starting it is caught and reported through
                        // Utils.showError.
                        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(LAUNCHER_PACKAGE_NAME));
                    } catch (Exception ex) {
                        Utils.showError(context, context.getString(R.string.error_launch_app));
                    }
                })
                .create();
    }
}
