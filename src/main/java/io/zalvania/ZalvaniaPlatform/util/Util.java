package io.zalvania.ZalvaniaPlatform.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.leo.simplearcloader.ArcConfiguration;

import org.json.JSONArray;

import java.util.Date;

import cn.pedant.SweetAlert.SweetAlertDialog;
import io.zalvania.ZalvaniaPlatform.R;

/**
 * Small helpers shared by the screens: network state, toasts and messages, keyboard, screen
 * size, the progress dialog's look, "time ago" text and JSON array editing.
 */
public class Util {

    /**
     * In milliseconds: MINUTE 60000, HOUR 3600000, DAY 86400000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Util() {
    }

    /** True when there is an active network connection. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows the message in a dialog that the user closes with OK. */
    public static void showMessage(Context context, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(context.getString(R.string.app_name))
                .setContentText(message)
                .setConfirmText("OK")
                .show();
    }

    /** Hides the soft keyboard; the view may be null (no focus), then the window is used. */
    public static void hideKeyboard(Activity activity, View view) {
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isTablet(Context context) {
        // Compares size buckets, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The look of the app's progress dialogs. */
    public static ArcConfiguration getArcConfiguration(Context context) {
        ArcConfiguration configuration = new ArcConfiguration(context);
        configuration.setColors(new int[]{ContextCompat.getColor(context, R.color.colorPrimary)});
        configuration.setText("Loading...");
        return configuration;
    }

    /** Screen width in pixels. */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** How long ago the date was, e.g. "just now", "5 minutes ago", "yesterday", "4 days ago". */
    public static String getTimeAgo(Date date, Context context) {
        // A date in the future gives a negative diff and reads "just now".
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            // Integer division rounds down: 5.9 minutes reads "5 minutes ago".
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            // For example, 23 h 50 min reads "23 hours ago".
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        } else {
            // For example, 3.5 days reads "3 days ago". There is no switch to weeks or months.
            return diff / DAY + " days ago";
        }
    }

    /** A copy of the array without the element at index. */
    public static JSONArray RemoveJSONArray(JSONArray array, int index) {
        // The input is left unchanged. An index outside 0..length-1 gives a full copy.
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index)
                result.put(array.opt(i));
        }
        return result;
    }
}
