/*
 * Holds a welcome screen's body, headline, logo URL and image URL. init loads them from JSON, and
 * prepare prefetches both images through Picasso.
 */
package io.zalvania.ZalvaniaPlatform.classes;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class Welcome {

    public Welcome() {
        this.body = "";
        this.headline = "";
        this.logo = "";
        this.img = "";
    }

    /**
     * All four keys are required. At the first missing key it logs and returns false, and fields
     * read before that key stay overwritten.
     */
    public boolean init(JSONObject mJsonObject) {
        boolean status = false;
        try {
            this.body = mJsonObject.getString("body");
            this.headline = mJsonObject.getString("headline");
            this.logo = mJsonObject.getString("logo");
            this.img = mJsonObject.getString("img");
            status = true;
        } catch (Exception e) {
            Log.v("Welcome-Init", e.getMessage());
        }
        return status;
    }

    public void prepare(Context context) {
        // Each URL is prefetched only when non-empty, so a missing logo does not stop the image
        // prefetch.
        if (this.logo.length() > 0) Picasso.with(context).load(this.logo).fetch();
        if (this.img.length() > 0) Picasso.with(context).load(this.img).fetch();
    }


    public String body = "";
    public String headline = "";
    public String logo = "";
    public String img = "";


}
