package com.calrirel.camon.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrirel.camon.R;

/**
 * A fragment representing a single onboarding screen.
 */
public class OnboardingPageFragment extends Fragment {

    /**
     * Creates a new instance of this fragment with the given content.
     *
     * @param imgId Id of the image drawable for the page
     * @param titleId Id of the title string resource for the page
     * @param descId Id of the description string resource for the page
     * @param colorId Id of the background color resource for the page
     * @return A new instance of OnboardingPageFragment.
     */
    public static OnboardingPageFragment getInstance(int imgId, int titleId, int descId, int colorId) {
        // The resource ids go into the arguments so the system can recreate the fragment with the
        // same content.
        Bundle args = new Bundle();
        args.putInt("image", imgId);
        args.putInt("title", titleId);
        args.putInt("description", descId);
        args.putInt("color", colorId);
        OnboardingPageFragment f = new OnboardingPageFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The system recreates fragments through a public no-argument constructor, so all content must
     * come from the arguments.
     */
    public OnboardingPageFragment() {
        // Empty constructor required by the system for fragments
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        Bundle args = getArguments();
        // Without arguments, the inflated layout is shown unchanged.
        if (args != null) {
            int imageId = args.getInt("image");
            int titleId = args.getInt("title");
            int descriptionId = args.getInt("description");
            int colorId = args.getInt("color");

            view.setBackgroundColor(getResources().getColor(colorId));

            ImageView imageView = view.findViewById(R.id.imageOnboarding);
            imageView.setImageResource(imageId);

            TextView title = view.findViewById(R.id.textTitle);
            title.setText(titleId);

            TextView description = view.findViewById(R.id.textDescription);
            // The description resource is parsed as HTML. LinkMovementMethod makes any links in it
            // tappable.
            description.setText(Html.fromHtml(getString(descriptionId)));
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }

}
