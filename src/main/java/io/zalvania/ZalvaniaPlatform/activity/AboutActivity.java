/*
 * Fills the About screen from three sources: the app name resource, the installed package's
 * version name, and the organisation name read from the APP_CONFIG JSON kept in shared
 * preferences. The version and the organisation are each set only when a usable value is found, so
 * a missing or unreadable value leaves that view with whatever text it already had.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.theme.AppBar;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

/**
 * Shows the app's name and version and the organisation's name (data.name of APP_CONFIG).
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppBar.changeToolBarColor(this, toolbar, getWindow());
        setSupportActionBar(toolbar);
        // The built-in title is turned off so that only the toolbar_title view, set below, carries
        // the screen's title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's arrow acts like the back key and closes this screen.
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("About");

        ((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.app_name));

        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The package info's versionName may be null, and then no version text is set.
            if (versionName != null)
                version.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, and the version view keeps its previous text.
            e.printStackTrace();
        }

        TextView organization = (TextView) findViewById(R.id.about_organization);
        String appConfig = SharedPrefsUtils.getStringPreference(this, "APP_CONFIG");
        if (appConfig != null) {
            try {
                // optJSONObject gives null when "data" is missing or is not an object, and
                // optString gives "" for a missing name, so both cases leave the view unchanged;
                // for example {"data":{}} sets nothing. The catch covers stored text that is not
                // valid JSON.
                JSONObject data = new JSONObject(appConfig).optJSONObject("data");
                if (data != null && data.optString("name").length() > 0)
                    organization.setText(data.optString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
