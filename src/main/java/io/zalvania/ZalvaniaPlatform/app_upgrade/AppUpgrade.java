/*
 * Checks a server JSON reply for a logout instruction. When it finds one, it signs the user out
 * and opens the registration screen with the reply attached. Callers parse the body themselves
 * only when this returns false.
 */
package io.zalvania.ZalvaniaPlatform.app_upgrade;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class AppUpgrade {

    @SuppressWarnings("all")
    public static boolean isAppUpgrade(Context context, String response) {
        try {
            JSONObject mJsonObject = new JSONObject(response);
            if (mJsonObject.has("meta") && mJsonObject.getJSONObject("meta").getString("code").equals("200")) {
                //logout application

                if (mJsonObject.getJSONObject("meta").has("action") && mJsonObject.getJSONObject("meta")
                        .getString("action").equals("logout") && mJsonObject.getJSONObject("meta")
                        .has("message") && mJsonObject.getJSONObject("meta")
                        .getJSONObject("message").has("title") && mJsonObject.getJSONObject("meta")
                        .getJSONObject("message").has("text")) {
                    SharedPrefsUtils.setBooleanPreference(context, "IS_LOGIN", false);
                    NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext()
                            .getSystemService(Activity.NOTIFICATION_SERVICE);
                    mNotificationManager.cancelAll();
                    Intent mIntent = new Intent(context, RegisterActivity.class);
                    // The whole raw reply is passed on under UpgradeAvailable, not just the
                    // message fields.
                    mIntent.putExtra("UpgradeAvailable", response);
                    context.startActivity(mIntent);
                    ((Activity) context).finishAffinity();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
