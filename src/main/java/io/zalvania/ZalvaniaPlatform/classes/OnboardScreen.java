/*
 * Holds one onboarding page's text, headline and image URL. init fills them from JSON, and prepare
 * warms Picasso's cache for the image.
 */
package io.zalvania.ZalvaniaPlatform.classes;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class OnboardScreen {
    public String text = "";
    public String headline = "";
    public String img = "";

    public OnboardScreen() {

    }

    public OnboardScreen(String text, String headline, String img) {
        this.text = text;
        this.headline = headline;
        this.img = img;
    }

    /**
     * Returns false if any of the three keys is missing. Fields read before the failing key keep
     * their new values.
     */
    public boolean init(JSONObject mJsonObject) {
        boolean status = false;
        try {
            this.text = mJsonObject.getString("text");
            this.headline = mJsonObject.getString("headline");
            this.img = mJsonObject.getString("img");
            status = true;
        } catch (Exception e) {
            Log.v("Welcome-Init", e.getMessage());
        }
        return status;
    }

    public void prepare(Context context) {
        // Skipped when img is empty, as it is on a screen built with the no-argument constructor.
        if (this.img.length() > 0) Picasso.with(context).load(this.img).fetch();
    }


}
