/*
 * Builds a welcome screen from the data.style.welcome section of the stored APP_CONFIG JSON, then
 * hands off to the onboarding screens. If that section is missing, fails to parse, or Welcome.init
 * rejects it, the screen is skipped and onboarding starts at once.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.classes.Welcome;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class WelcomeScreenActivity extends AppCompatActivity {

    private Welcome welcome = new Welcome();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);

        try {
            // A missing APP_CONFIG or a missing key along this path throws, and the catch below
            // skips to onboarding.
            JSONObject welcomeObj = new JSONObject(SharedPrefsUtils.getStringPreference(getApplicationContext(), "APP_CONFIG"))
                    .getJSONObject("data")
                    .getJSONObject("style")
                    .getJSONObject("welcome");

            // prepare runs and the views are filled only when init accepts the JSON; otherwise the
            // screen is skipped.
            if (welcome.init(welcomeObj)) {
                welcome.prepare(getApplicationContext());
                setupView();
            } else {
                // Passing null works because continueClick never uses its View argument.
                continueClick(null);
            }

        } catch (Exception e) {
            Log.v("showWelcome", String.valueOf(e.getMessage()));
            continueClick(null);
        }
    }

    private void setupView() {
        ImageView background = (ImageView) findViewById(R.id.background);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        Picasso.with(getApplicationContext()).load(welcome.img).into(background);
        Picasso.with(getApplicationContext()).load(welcome.logo).into(logo);

        View separator = findViewById(R.id.separator);
        TextView headline = (TextView) findViewById(R.id.headline);
        headline.setText(welcome.headline);
        // Measuring with two zero (UNSPECIFIED) specs yields the text's natural width, and the
        // separator is set to that width so it matches the headline.
        headline.measure(0, 0);
        ViewGroup.LayoutParams lp = separator.getLayoutParams();
        lp.width = headline.getMeasuredWidth();
        separator.setLayoutParams(lp);

        TextView text = (TextView) findViewById(R.id.body);
        text.setText(welcome.body);
    }

    /**
     * Finishes first and then starts onboarding, so this screen does not stay in the back stack.
     */
    public void continueClick(View view) {
        finish();
        showOnBoard();
    }

    private void showOnBoard() {
        Intent intent = new Intent(this, OnboardScreensActivity.class);
        startActivity(intent);

        // Zero for both animations turns off the transition between the two screens.
        overridePendingTransition(0, 0);
    }
}
