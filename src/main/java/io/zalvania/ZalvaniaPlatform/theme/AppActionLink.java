/*
 * Reads card action colors from the configuration JSON stored in shared preferences under
 * APP_CONFIG and applies them to an IconTextView: one method sets the text color, the other sets a
 * tinted rounded background. Both follow the path data, sidebars[0], options, card. A missing
 * object along that path yields null, so the next call throws. An absent or malformed color string
 * makes Color.parseColor throw. In either case the catch prints the error and the view keeps its
 * current look.
 */
package io.zalvania.ZalvaniaPlatform.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.joanzapata.iconify.widget.IconTextView;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.json.JSONObject;

public class AppActionLink {
    public static void changeActionTextColor(Context applicationContext, IconTextView iconTextView) {
        try {
           String _color = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("card")
                    .optString("actioncolor");

           iconTextView.setTextColor(Color.parseColor(_color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void changeActionBackgroundColor(Context applicationContext, IconTextView iconTextView) {
        try {
            String _color = new JSONObject(SharedPrefsUtils.getStringPreference(applicationContext, "APP_CONFIG"))
                    .optJSONObject("data")
                    .optJSONArray("sidebars")
                    .optJSONObject(0)
                    .optJSONObject("options")
                    .optJSONObject("card")
                    .optString("actionbgcolor");

            Drawable mDrawable = applicationContext.getResources().getDrawable(R.drawable.round_bg);
            try{
                // If tinting fails, a MULTIPLY color filter is tried instead. It parses the same
                // string, so a bad color throws again and reaches the outer catch before the
                // background is set.
                DrawableCompat.setTint(mDrawable, Color.parseColor(_color));
            }catch (Exception e){
                mDrawable.setColorFilter( new PorterDuffColorFilter(Color.parseColor(_color), PorterDuff.Mode.MULTIPLY));
                e.printStackTrace();
            }

            iconTextView.setBackground(mDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
