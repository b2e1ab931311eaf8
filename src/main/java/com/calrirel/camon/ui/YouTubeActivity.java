/*
 * Signs in to a Google account with the YouTube read-only scope, shows that account's broadcasts
 * in two sections fed by YouTubeViewModel LiveData, and returns the chosen broadcast's title, key
 * and address as the activity result. A successful sign-in passes the account and scope to the
 * view model, whose observers drive the refresh spinner, error handling, both lists and the
 * avatar. Recoverable authorization errors launch a consent screen and refresh when it returns OK;
 * any other error shows a message, signs out and finishes. mUserAccount is the shared state: it
 * comes from the intent or saved state, preselects the sign-in account, is cleared by logout and
 * is returned on both selection and back.
 */
package com.calrirel.camon.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.calrirel.camon.R;
import com.calrirel.camon.common.Image;
import com.calrirel.camon.common.Utils;

import java.util.Map;

public class YouTubeActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    private static final String AUTH_SCOPE = "https://www.googleapis.com/auth/youtube.readonly";

    /**
     * The same keys name the extras of the start intent and the result intent, and
     * KEY_USER_ACCOUNT is also the saved-state key.
     */
    private static final String KEY_BROADCAST_TITLE = "BroadcastTitle",
                                KEY_BROADCAST_KEY = "BroadcastKey",
                                KEY_BROADCAST_ADDRESS = "BroadcastAddress",
                                KEY_USER_ACCOUNT = "UserAccount";

    /**
     * A null or empty account leaves the sign-in options without a preset account name.
     */
    public static Intent MakeIntent(Context context, String account) {
        Intent intent = new Intent(context, YouTubeActivity.class);
        intent.putExtra(KEY_USER_ACCOUNT, account);
        return intent;
    }

    /**
     * These getters, like those below, return null for a null intent or a missing extra.
     */
    public static String GetAccountFromIntent(Intent intent) {
        return intent == null? null : intent.getStringExtra(KEY_USER_ACCOUNT);
    }

    public static String GetBroadcastTitleFromIntent(Intent intent) {
        return intent == null? null : intent.getStringExtra(KEY_BROADCAST_TITLE);
    }

    public static String GetBroadcastKeyFromIntent(Intent intent) {
        return intent == null? null : intent.getStringExtra(KEY_BROADCAST_KEY);
    }

    public static String GetBroadcastAddressFromIntent(Intent intent) {
        return intent == null? null : intent.getStringExtra(KEY_BROADCAST_ADDRESS);
    }

    private String mUserAccount;
    private GoogleSignInClient mSignInClient;
    private YouTubeViewModel mViewModel;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * The progress bar shown by login() is hidden first. getResult throws ApiException on failure.
     * Cancelling closes the activity without a result set, so the caller gets RESULT_CANCELED with
     * no data. Any other status is turned into readable text and goes through finish(String),
     * which also signs out.
     */
    private final ActivityResultLauncher<Intent> mStartLogin = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                try {
                    GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                    if (signInAccount != null) {
                        mUserAccount = signInAccount.getEmail();
                        mViewModel.refresh(signInAccount, AUTH_SCOPE);
                    } else {
                        finish(R.string.error_login_failed);
                    }
                } catch (ApiException ex) {
                    int status = ex.getStatusCode();
                    if (status == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        finish();
                    } else {
                        finish(GoogleSignInStatusCodes.getStatusCodeString(status));
                    }
                }
            });

    private final ActivityResultLauncher<Intent> mReauthorize = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // If consent is refused, the activity stays open with the bar hidden and does not
                // retry.
                findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
                if (result.getResultCode() == RESULT_OK)
                    mViewModel.refresh();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        mSwipeRefresh = findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        // On recreation the saved account wins over the start intent, so account changes made by
        // logout and login are kept.
        if (savedInstanceState == null) {
            mUserAccount = GetAccountFromIntent(getIntent());
        } else {
            mUserAccount = savedInstanceState.getString(KEY_USER_ACCOUNT);
        }
        // The view model outlives recreation, so its LiveData delivers the last values again to
        // the observers registered below.
        mViewModel = new ViewModelProvider(this).get(YouTubeViewModel.class);
        mViewModel.getInProgress().observe(this, inProgress ->
                mSwipeRefresh.setRefreshing(inProgress));
        mViewModel.getException().observe(this, exception -> {
            if (exception instanceof UserRecoverableAuthIOException) {
                try {
                    Intent intent = ((UserRecoverableAuthIOException) exception).getIntent();
                    mReauthorize.launch(intent);
                    findViewById(R.id.indeterminateBar).setVisibility(View.VISIBLE);
                } catch (ActivityNotFoundException e) {
                    finish(getString(R.string.error_google_login_app));
                }
            } else if (exception instanceof GoogleJsonResponseException) {
                // an error page that is not JSON carries no details
                GoogleJsonError error = ((GoogleJsonResponseException) exception).getDetails();
                finish(error != null ? error.getMessage() : exception.getLocalizedMessage());
            } else {
                finish(exception.getLocalizedMessage());
            }
        });
        // Each update clears the section and rebuilds it. The click handler finds its item by
        // child position: the third child, index 2, maps to broadcastsResult.get(2). This holds
        // only because views are added in list order into a freshly cleared parent. A missing key
        // becomes a null extra.
        mViewModel.getStreamNowBroadcasts().observe(this, broadcastsResult -> {
            ViewGroup list = findViewById(R.id.list_stream_now);
            list.removeAllViews();
            for (Map<String, Object> broadcast : broadcastsResult) {
                View view = getLayoutInflater().inflate(R.layout.item_youtube_broadcast,
                        list, false);
                setField(view, R.id.image, broadcast, "state");
                setField(view, R.id.title, broadcast, "title");
                setField(view, R.id.date, broadcast, "date");
                setField(view, R.id.description, broadcast, "description");
                view.setOnClickListener(view1 -> {
                    ViewGroup parent = (ViewGroup) view1.getParent();
                    Map<String, Object> item = broadcastsResult.get(parent.indexOfChild(view1));
                    Intent intent = new Intent();
                    intent.putExtra(KEY_BROADCAST_TITLE, (String) item.get("title"));
                    intent.putExtra(KEY_BROADCAST_KEY, (String) item.get("key"));
                    intent.putExtra(KEY_BROADCAST_ADDRESS, (String) item.get("address"));
                    intent.putExtra(KEY_USER_ACCOUNT, mUserAccount);
                    setResult(RESULT_OK, intent);
                    finish();
                });
                list.addView(view);
            }
            // The whole section is hidden when the update holds no broadcasts.
            findViewById(R.id.stream_now).setVisibility(list.getChildCount() > 0? View.VISIBLE : View.GONE);
        });
        // Mirrors the observer above for the events section; a change to one usually has to be
        // made in both.
        mViewModel.getEventBroadcasts().observe(this, broadcastsResult -> {
            ViewGroup list = findViewById(R.id.list_events);
            list.removeAllViews();
            for (Map<String, Object> broadcast : broadcastsResult) {
                View view = getLayoutInflater().inflate(R.layout.item_youtube_broadcast,
                        list, false);
                setField(view, R.id.image, broadcast, "state");
                setField(view, R.id.title, broadcast, "title");
                setField(view, R.id.date, broadcast, "date");
                setField(view, R.id.description, broadcast, "description");
                view.setOnClickListener(view1 -> {
                    ViewGroup parent = (ViewGroup) view1.getParent();
                    Map<String, Object> item = broadcastsResult.get(parent.indexOfChild(view1));
                    Intent intent = new Intent();
                    intent.putExtra(KEY_BROADCAST_TITLE, (String) item.get("title"));
                    intent.putExtra(KEY_BROADCAST_KEY, (String) item.get("key"));
                    intent.putExtra(KEY_BROADCAST_ADDRESS, (String) item.get("address"));
                    intent.putExtra(KEY_USER_ACCOUNT, mUserAccount);
                    setResult(RESULT_OK, intent);
                    finish();
                });
                list.addView(view);
            }
            findViewById(R.id.events).setVisibility(list.getChildCount() > 0? View.VISIBLE : View.GONE);
        });
        mViewModel.getAccountImage().observe(this, image -> {
            ImageView imageView = findViewById(R.id.login);
            if (image != null) {
                // The circle image is sized from the intrinsic width of the drawable already in
                // the view, so that view must hold a drawable at this point. A null image restores
                // the default user icon.
                image = Image.getCircleImage(image, 2, imageView.getDrawable().getIntrinsicWidth());
                imageView.setImageBitmap(image);
            } else {
                imageView.setImageResource(R.drawable.user);
            }
        });
        mSwipeRefresh.setOnRefreshListener(() -> mViewModel.refresh());
        // Tapping the avatar waits for sign-out to complete before starting sign-in again. Because
        // logout() dropped the account name, the picker is not preset to the old account.
        findViewById(R.id.login).setOnClickListener(view ->
            logout().addOnCompleteListener(YouTubeActivity.this, task -> login()));
        GoogleSignInOptions.Builder builder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(AUTH_SCOPE));
        if (!TextUtils.isEmpty(mUserAccount))
            builder.setAccountName(mUserAccount);
        mSignInClient = GoogleSignIn.getClient(this, builder.build());
        // Only the first creation starts sign-in; after recreation the pending result reaches the
        // launcher registered again.
        if (savedInstanceState == null)
            login();

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                YouTubeActivity.this.handleBackPressed();
            }
        });
    }

    private void login() {
        // The bar is shown after launching and hidden again in the mStartLogin callback.
        mStartLogin.launch(mSignInClient.getSignInIntent());
        findViewById(R.id.indeterminateBar).setVisibility(View.VISIBLE);
    }

    private Task<Void> logout() {
        mUserAccount = null;
        // The client is rebuilt without an account name before signing out, so any later login()
        // offers every account.
        mSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(AUTH_SCOPE))
                        .build());
        return mSignInClient.signOut();
    }

    /**
     * A TextView shows only String values and an ImageView only Integer resource ids. A missing
     * value, or one of the wrong type, hides the view; other view types are left untouched. For
     * example, "state" holding an Integer shows that image, while an absent "date" hides the date
     * view.
     */
    private void setField(View view, @IdRes int resId, Map<String, Object> map, String key) {
        View form = view.findViewById(resId);
        Object value = map.get(key);
        if (form != null) {
            if (form instanceof TextView) {
                if (value instanceof String) {
                    ((TextView)form).setText((String)value);
                    form.setVisibility(View.VISIBLE);
                } else {
                    form.setVisibility(View.GONE);
                }
            } else if (form instanceof ImageView) {
                if (value instanceof Integer) {
                    ((ImageView)form).setImageResource((Integer)value);
                    form.setVisibility(View.VISIBLE);
                } else {
                    form.setVisibility(View.GONE);
                }
            }
        }
    }

    private void finish(@StringRes int resource) { finish(getString(resource)); }

    /**
     * Shows the error and starts sign-out without waiting for it. No result is set, so the caller
     * receives RESULT_CANCELED and no data.
     */
    private void finish(String errorMessage) {
        Utils.showError(this, errorMessage);
        logout();
        finish();
    }

    /**
     * Back also reports RESULT_CANCELED, but it carries the current account, which may be null
     * after a logout, so the caller can keep it without a chosen broadcast.
     */
    private void handleBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(KEY_USER_ACCOUNT, mUserAccount);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_USER_ACCOUNT, mUserAccount);
    }
}
