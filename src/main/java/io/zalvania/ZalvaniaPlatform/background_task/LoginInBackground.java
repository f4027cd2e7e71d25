/*
 * Logs in again silently with the email and password saved in shared preferences, showing a
 * non-cancellable progress dialog during the POST. The POST also carries device details and the
 * push token. Replies with a logout action are handed off to AppUpgrade first. On a "200" reply,
 * the raw reply, the token and IS_LOGIN are stored and the listener is called. Any other outcome
 * clears notifications and IS_LOGIN and sends the user to RegisterActivity.
 */
package io.zalvania.ZalvaniaPlatform.background_task;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;

import org.json.JSONObject;

public class LoginInBackground {
    private static final String TAG = "LoginInBackground";

    /**
     * mContext must be an Activity, since it is cast to read the display size and to finish the
     * task on logout. The listener is called only after a successful login.
     */
    public static void doLogin(final Context mContext, final LoginInBackgroundListener loginInBackgroundListener) {
        final SimpleArcDialog mDialog = new SimpleArcDialog(mContext);
        mDialog.setConfiguration(Util.getArcConfiguration(mContext));
        mDialog.setCancelable(false);
        mDialog.show();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        final RequestParams mRequestParams = new RequestParams();
        mRequestParams.put("email", SharedPrefsUtils.getStringPreference(mContext, "LOGIN_USER_EMAIL"));
        mRequestParams.put("password", SharedPrefsUtils.getStringPreference(mContext, "LOGIN_USER_PASSWORD"));
        mRequestParams.put("dmake", Build.MANUFACTURER);
        mRequestParams.put("dmodel", Build.MODEL);
        mRequestParams.put("dos", "Android");
        mRequestParams.put("dosv", Build.VERSION.RELEASE);
        // Sent as width, a capital X, then height in pixels of the default display; for example,
        // 1080 by 1920 gives "1080X1920".
        mRequestParams.put("dres", width + "X" + height);
        mRequestParams.put("did", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        mRequestParams.put("dpushtoken", SharedPrefsUtils.getStringPreference(mContext, "PUSH_TOKEN"));
        if (Util.isTablet(mContext)) {
            mRequestParams.put("dtype", "tablet");
        } else {
            mRequestParams.put("dtype", "smartphone");
        }

        WebService.post("/users/me/login", mRequestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mDialog.dismiss();
                Log.v(TAG, "onSuccess");
                // When AppUpgrade returns true it has already redirected the user, so nothing more
                // happens here. A null body skips that check and falls into the try, where new
                // String(null) throws and the catch logs the user out.
                if (responseBody == null || !AppUpgrade.isAppUpgrade(mContext, new String(responseBody))) {
                    try {
                        JSONObject mJsonObject = new JSONObject(new String(responseBody));
                        if (mJsonObject.getJSONObject("meta").getString("code").equals("200")) {
                            SharedPrefsUtils.setStringPreference(mContext, "LOGIN_USER", new String(responseBody));
                            // The token comes from data.token. If data is absent, the chained call
                            // throws and control passes to the catch, which logs out.
                            SharedPrefsUtils.setStringPreference(mContext, "AUTH_TOKEN", mJsonObject.optJSONObject("data").optString("token"));
                            SharedPrefsUtils.setBooleanPreference(mContext, "IS_LOGIN", true);
                            Util.showToast(mContext, "Authentication Token Refreshed");
                            loginInBackgroundListener.callback();
                        } else {
                            // A parsed reply whose meta.code is not "200" ends the session, just
                            // as a network failure does.
                            doLogout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        doLogout();
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mDialog.dismiss();
                Log.v(TAG, "onFailure");
                doLogout();
            }

            // Shared by every path that ends the session. It cancels all notifications, clears
            // IS_LOGIN, opens RegisterActivity with no extras, and finishes the activities in the
            // current task's affinity.
            public void doLogout() {
                NotificationManager mNotificationManager = (NotificationManager) mContext.getApplicationContext()
                        .getSystemService(Activity.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();
                SharedPrefsUtils.setBooleanPreference(mContext, "IS_LOGIN", false);
                Intent mIntent = new Intent(mContext, RegisterActivity.class);
                mContext.startActivity(mIntent);
                Util.showToast(mContext, "You have been logged out");
                ((Activity) mContext).finishAffinity();
            }
        });
    }

}
