/*
 * Runs a five-page first-launch walkthrough and forwards to StartupActivity once it is completed.
 * Two stored flags decide the start: a finished walkthrough forwards at once, and otherwise the
 * pager is shown with swiping locked until the user agrees on the first page. A single action
 * button drives progress, and the page-change callback refreshes its label and the dot indicators.
 * Back steps to the previous page, or closes the activity from the first page.
 */
package com.calrirel.camon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calrirel.camon.R;
import com.calrirel.camon.db.SettingsContentProvider;

/**
 * Activity responsible for the app explanatory onboarding layout.
 */
public class OnboardingActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * This value must match the cases in createFragment. Raising it without adding a fragment case
     * makes createFragment throw.
     */
    private final static int NUM_PAGES = 5;

    /*
     * Preferences constants
     */
    private static final String KEY_PREF_STARTED = "pref_app_started";
    /**
     * Records that the first page was agreed to, which unlocks swiping on later launches that have
     * not yet finished the walkthrough.
     */
    private static final String KEY_PREF_AGREED = "pref_legal_agreed";

    private ViewPager2 mViewPager;
    private FragmentStateAdapter mPagerAdapter;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        mButton = findViewById(R.id.buttonOnboardingAction);
        mViewPager = findViewById(R.id.onboardingViewPager);
        // Runs before the flags are read, so the indicators and button label are set up even on
        // the path that forwards immediately.
        setOnboardingControls(0);

        // Read preferences
        boolean legalAgreed = SettingsContentProvider.getBoolean(getApplicationContext(), KEY_PREF_AGREED, false);
        boolean appStarted = SettingsContentProvider.getBoolean(getApplicationContext(), KEY_PREF_STARTED, false);

        // Once the walkthrough has been completed, the pager is never built and the activity only
        // forwards.
        if(appStarted) {
            Intent fwdIntent = new Intent(getApplicationContext(), StartupActivity.class);
            startActivity(fwdIntent);
            finish();
        } else {
            // Set up the pager adapter
            mPagerAdapter = new ScreenSlidePagerAdapter(this);
            mViewPager.setAdapter(mPagerAdapter);
            // With swiping disabled, the first page's button is the only way forward for a new
            // user.
            mViewPager.setUserInputEnabled(legalAgreed);
            mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    setOnboardingControls(position);
                }
            });

            mButton.setOnClickListener(view -> {
                // The first page records agreement and then falls through to the shared advance
                // below. The last page records completion and returns before advancing, since
                // there is no next page. Middle pages only advance.
                switch(mViewPager.getCurrentItem()) {
                    case 0:
                        SettingsContentProvider.putBoolean(getApplicationContext(), KEY_PREF_AGREED, true);
                        mViewPager.setUserInputEnabled(true);
                        break;

                    case NUM_PAGES - 1:
                        SettingsContentProvider.putBoolean(getApplicationContext(), KEY_PREF_STARTED, true);
                        Intent fwdIntent = new Intent(getApplicationContext(), StartupActivity.class);
                        startActivity(fwdIntent);
                        finish();
                        return;
                }
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            });

            // Enabled from the start, so it replaces the default back behaviour, which would close
            // the activity on any page.
            getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPressed();
                }
            });
        }
    }

    /**
     * Backing out of the first page closes onboarding without saving the started flag, so the
     * walkthrough appears again on the next launch.
     */
    private void handleBackPressed() {
        if (mViewPager.getCurrentItem() > 0)
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        else
            finish();  // close onboarding activity
    }

    private void setOnboardingControls(int position) {
        LinearLayout layout = findViewById(R.id.layoutOnboardingIndicators);
        ImageView indicator;
        for(int i = 0; i < NUM_PAGES; i++) {
            // Indicators are created lazily: the first call adds all NUM_PAGES dots, and later
            // calls reuse the existing children by index, cast to ImageView.
            if ((layout.getChildCount() - 1) < i) {
                // create a new indicator
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, so these gaps are not scaled for screen density.
                param.setMargins(8, 0, 8, 0);
                indicator = new ImageView(getApplicationContext());
                indicator.setImageDrawable(ContextCompat.getDrawable(
                        getApplicationContext(), R.drawable.onboarding_indicator_inactive));
                indicator.setLayoutParams(param);
                layout.addView(indicator);
            } else
                indicator = (ImageView)layout.getChildAt(i);
            // Each pass resets every dot, so only the current page's dot is active; for position
            // 2, the third dot becomes active and the other four inactive.
            if (i == position)
                indicator.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.onboarding_indicator_active));
            else
                indicator.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.onboarding_indicator_inactive));
        }
        // NUM_PAGES - 1 is a compile-time constant, which lets it serve as a case label both here
        // and in the click listener.
        switch(position) {
            case 0:
                mButton.setText(R.string.onboarding_button_agree);
                break;

            case NUM_PAGES - 1:
                mButton.setText(R.string.onboarding_button_start);
                break;

            default:
                mButton.setText(R.string.onboarding_button_next);
                break;
        }
    }

    /**
     * Pager adapter for the onboarding wizard.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch(position){
                case 0:
                    return OnboardingPageFragment.getInstance(
                            R.drawable.logo, R.string.onboarding_title_1, R.string.onboarding_description_1, R.color.onboarding_1);

                case 1:
                    return OnboardingPageFragment.getInstance(
                            R.drawable.ip_camera, R.string.onboarding_title_2, R.string.onboarding_description_2, R.color.onboarding_2);

                case 2:
                    return OnboardingPageFragment.getInstance(
                            R.drawable.ip_client, R.string.onboarding_title_3, R.string.onboarding_description_3, R.color.onboarding_3);

                case 3:
                    return OnboardingPageFragment.getInstance(
                            R.drawable.ip_webcam, R.string.onboarding_title_4, R.string.onboarding_description_4, R.color.onboarding_4);

                case 4:
                    return OnboardingPageFragment.getInstance(
                            R.drawable.swiss_knife, R.string.onboarding_title_5, R.string.onboarding_description_5, R.color.onboarding_5);

                default:
                    // Reachable only if getItemCount and the cases above disagree.
                    throw new IllegalArgumentException("unsupported page: " + position);
            }
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }

}
