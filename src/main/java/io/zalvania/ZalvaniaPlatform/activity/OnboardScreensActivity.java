/*
 * Builds a swipeable onboarding walkthrough from the onboard screens in the stored app config, and
 * closes it when the user skips, moves past the last page, or no usable screen exists. onCreate
 * parses the config into the screens list, and the adapter turns that list into pager pages with a
 * dot indicator. The page listener and onNext both move pageIndex. Skip, finishing the last page,
 * and an empty or unreadable config all end in showMainScreen.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.OnboardScreenAdapter;
import io.zalvania.ZalvaniaPlatform.classes.OnboardScreen;
import io.zalvania.ZalvaniaPlatform.fragment.OnboardFragment;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardScreensActivity extends AppCompatActivity implements OnboardFragment.OnFragmentInteractionListener {
    OnboardScreenAdapter adapter;
    private ViewPager mImageViewPager;
    /**
     * Index of the page currently shown, starting at the first page; onPageSelected keeps it in
     * step with swipes and onNext advances it.
     */
    int pageIndex = 0;
    public ArrayList<OnboardScreen> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_screens);
        try {
            // The array sits at data.style.onboard.screens in the stored config. If the config is
            // absent or any key on that path is missing, the exception is caught below and the
            // walkthrough closes.
            JSONArray screenArray = new JSONObject(SharedPrefsUtils.getStringPreference(getApplicationContext(), "APP_CONFIG"))
                    .getJSONObject("data").getJSONObject("style")
                    .getJSONObject("onboard").getJSONArray("screens");

            for (int i = 0; i < screenArray.length(); i++) {
                JSONObject screenObj = screenArray.getJSONObject(i);
                OnboardScreen onboardScreen = new OnboardScreen();
                // Only screens whose init accepts the JSON object are kept, and only those are
                // prepared, so an entry that init rejects is dropped.
                if (onboardScreen.init(screenObj)) {
                    screens.add(onboardScreen);
                    onboardScreen.prepare(getApplicationContext());
                }
            }

            // finish() inside showMainScreen does not end onCreate, so the pager setup below still
            // runs, here with an empty list.
            if (screens.size() == 0) {
                showMainScreen();
            }
        } catch (Exception e) {
            Log.v("showWelcome", String.valueOf(e.getMessage()));
            showMainScreen();
        }
        mImageViewPager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        adapter = new OnboardScreenAdapter(getSupportFragmentManager(), screens);
        mImageViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(mImageViewPager);
        mImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.v("Tab", String.valueOf(position));
                pageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


    public void onSkip(View view) {
       showMainScreen();
    }

    public void onNext(View view) {
        // With three screens the last index is 2. From pages 0 and 1, Next moves one page on; from
        // page 2 it closes the walkthrough.
        if (pageIndex < adapter.getCount() - 1) {
            pageIndex += 1;
            mImageViewPager.setCurrentItem(pageIndex);
        } else {
            showMainScreen();
        }
    }

    private void showMainScreen() {
        finish();

        String loggedInUserEmail = SharedPrefsUtils.getStringPreference(this, "LOGIN_USER_EMAIL");
        if (loggedInUserEmail != null && loggedInUserEmail.length() > 0) {
            // Writes false to a per-user flag whose key is the stored email followed by
            // _IS_FIRST_TIME. With no stored email, nothing is written.
            loggedInUserEmail = loggedInUserEmail + "_IS_FIRST_TIME";
            SharedPrefsUtils.setBooleanPreference(this, loggedInUserEmail, false);
        }
        // Zero for both animation resources suppresses the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

}
