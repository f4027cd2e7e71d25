/*
 * Builds one onboarding page from an OnboardScreen. newInstance copies the screen's headline, text
 * and image URL into the argument bundle. onCreateView reads them back into the inflated layout
 * and hands the image URL to Picasso.
 */
package io.zalvania.ZalvaniaPlatform.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.classes.OnboardScreen;

/**
 * One onboarding page: the screen's image, headline and text. The screen's fields travel in the
 * fragment's arguments so that the page can be rebuilt by the pager.
 */
public class OnboardFragment extends Fragment {

    private static final String ARG_HEADLINE = "headline";
    private static final String ARG_TEXT = "text";
    private static final String ARG_IMG = "img";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. Any data
     * therefore has to travel through newInstance's arguments rather than through constructor
     * parameters.
     */
    public OnboardFragment() {
    }

    public static OnboardFragment newInstance(OnboardScreen screen) {
        OnboardFragment fragment = new OnboardFragment();
        Bundle args = new Bundle();
        // screen must not be null. Null fields are stored as null, and the text views later show
        // them as empty.
        args.putString(ARG_HEADLINE, screen.headline);
        args.putString(ARG_TEXT, screen.text);
        args.putString(ARG_IMG, screen.img);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboard, container, false);
        Bundle args = getArguments();
        // The arguments are null only when the fragment was made with the bare constructor instead
        // of newInstance. In that case the layout is returned unfilled.
        if (args != null) {
            ((TextView) view.findViewById(R.id.onboard_headline)).setText(args.getString(ARG_HEADLINE));
            ((TextView) view.findViewById(R.id.onboard_text)).setText(args.getString(ARG_TEXT));
            String img = args.getString(ARG_IMG);
            // An empty or missing URL skips the Picasso request, so the image view shows whatever
            // the layout gives it.
            if (img != null && img.length() > 0) {
                Picasso.with(getActivity()).load(img).into((ImageView) view.findViewById(R.id.onboard_image));
            }
        }
        return view;
    }

    /**
     * Implemented by the activity that holds the pages.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
