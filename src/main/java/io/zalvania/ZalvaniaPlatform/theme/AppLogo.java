/*
 * Reads two logo strings from the APP_CONFIG JSON in shared preferences: the login logo under
 * data, sidebars[0], options, login, and the splash logo directly at data.image. Each method
 * starts from an empty string and returns it unchanged when parsing or any lookup fails, so
 * callers get an empty string rather than null or an exception.
 */
package io.zalvania.ZalvaniaPlatform.theme;

import android.content.Context;

import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class AppLogo {
    public static String getAppLogo(Context applicationContext) {
        String _logo = "";
        try {
            _logo = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("login")
                    .optString("logo");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return _logo;
    }
    public static String getAppSplashLogo(Context applicationContext) {
        String _logo = "";
        try {
            _logo = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optString("image");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return _logo;
    }
}
