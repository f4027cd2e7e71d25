/*
 * Colors the app header and the system bars from the header section of the APP_CONFIG JSON in
 * shared preferences, and sets the header title from the same section. Each method parses the
 * stored JSON again and walks data, sidebars[0], options, header. Any missing level or unparsable
 * color throws, gets printed, and leaves the views as they were. The two color methods do the same
 * work, one for a support ActionBar and one for a Toolbar, so a screen calls the one that matches
 * its bar.
 */
package io.zalvania.ZalvaniaPlatform.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class AppBar {

    public static void changeActionBarColor(Context applicationContext, ActionBar supportActionBar, Window window) {
        try {
            String _color = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("header")
                    .optString("bgcolor");
            // A null bar skips everything, including the status and navigation bars, because the
            // window calls sit inside this check.
            if (supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(_color)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The window only draws the status and navigation bar colors set below when
                    // this flag is present. These calls need a non-null window and API 21 or
                    // later.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(Color.parseColor(_color));
                    window.setStatusBarColor(Color.parseColor(_color));
                    window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(_color)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changeToolBarColor(Context applicationContext, Toolbar toolbar, Window window) {
        try {
            String _color = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("header")
                    .optString("bgcolor");
            // Same rule as the action bar version: a null toolbar leaves the window untouched too.
            if (toolbar != null) {
                toolbar.setBackgroundColor(Color.parseColor(_color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(Color.parseColor(_color));
                    window.setStatusBarColor(Color.parseColor(_color));
                    window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(_color)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the header title text; a missing title gives an empty string.
     */
    public static void changeToolBarTitle(Context applicationContext, TextView mTitle) {
        try {
            String _title = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("header")
                    .optString("title");
            // Reached only if every object on the path exists; otherwise the old text stays.
            mTitle.setText(_title);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
