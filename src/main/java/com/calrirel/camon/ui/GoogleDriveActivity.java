/*
 * Signs the user in with a Google account granted the Drive file scope and returns that account's
 * email to the caller. The caller builds the launch intent with MakeIntent, optionally passing a
 * previously used email, and reads the returned email with GetAccountFromIntent. onCreate signs
 * out any current session and then launches the sign-in screen. The registered result callback
 * hides the progress bar and finishes with RESULT_OK plus the email, RESULT_CANCELED on a user
 * cancel, or an error message otherwise.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.calrirel.camon.R;
import com.calrirel.camon.common.Utils;

/**
 * Empty activity designed only to obtain permission from the user to access his Google Drive.
 */
public class GoogleDriveActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The same extra key is used in both directions: it carries the previous email in the launch
     * intent and the signed-in email in the result intent.
     */
    private final static String KEY_USER_ACCOUNT = "UserAccount";

    private final static String AUTH_SCOPE = "https://www.googleapis.com/auth/drive.file";

    private final ActivityResultLauncher<Intent> mStartLogin = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
            // Log in finished
            findViewById(R.id.indeterminateBar).setVisibility(View.GONE);

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            try {
                // getResult throws ApiException for failed sign-ins, which routes them to the
                // catch block by status code.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    Intent i = new Intent();
                    i.putExtra(KEY_USER_ACCOUNT, account.getEmail());
                    setResult(RESULT_OK, i);
                    finish();
                    return;
                }
                finish(R.string.error_login_failed);
            } catch (ApiException e) {
                int statusCode = e.getStatusCode();
                // A user cancel is not treated as an error, so RESULT_CANCELED is returned with no
                // message; every other status code is shown by its readable name.
                if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else
                    finish(GoogleSignInStatusCodes.getStatusCodeString(statusCode));
            }
        });

    public static Intent MakeIntent(Context context, String userAccount) {
        Intent intent = new Intent(context, GoogleDriveActivity.class);
        intent.putExtra(KEY_USER_ACCOUNT, userAccount);
        return intent;
    }

    public static String GetAccountFromIntent(Intent intent) {
        // Accepts a null intent, so a result callback that received no data can pass it straight
        // through.
        return intent == null ? null : intent.getStringExtra(KEY_USER_ACCOUNT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drive);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(AUTH_SCOPE));
        GoogleSignInClient gsiClient = GoogleSignIn.getClient(this, builder.build());

        String prevEmail = GetAccountFromIntent(getIntent());
        // An empty or missing previous email leaves account selection unrestricted.
        if (!TextUtils.isEmpty(prevEmail))
            builder.setAccountName(prevEmail);

        // Signing out first clears the cached account, so the sign-in screen appears again instead
        // of silently reusing the last session. The sign-in intent is launched only after sign-out
        // completes.
        GoogleSignIn.getClient(this, builder.build())
            .signOut()
            .addOnCompleteListener(this, task -> mStartLogin.launch(gsiClient.getSignInIntent()));
    }

    private void finish(int messageId) {
        finish(getString(messageId));
    }

    /**
     * Error exits set no result, so the caller receives the default RESULT_CANCELED.
     */
    private void finish(String errorMessage) {
        Utils.showError(this, errorMessage);
        finish();
    }

}
