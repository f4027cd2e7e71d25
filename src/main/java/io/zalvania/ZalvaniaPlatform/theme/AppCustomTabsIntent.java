/*
 * Sets the toolbar color of a Custom Tabs builder to the header bgcolor from the APP_CONFIG JSON,
 * the same value AppBar uses for the app's own bars. It has to run before the builder is built to
 * affect the tab. On any failure the builder is left unchanged.
 */
package io.zalvania.ZalvaniaPlatform.theme;

import android.content.Context;
import android.graphics.Color;
import android.support.customtabs.CustomTabsIntent;

import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class AppCustomTabsIntent {
    public static void changeTabBarColor(Context applicationContext, CustomTabsIntent.Builder builder) {
        try {
            String _color = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("header")
                    .optString("bgcolor");
            builder.setToolbarColor(Color.parseColor(_color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
