// Stand-in for the arc progress dialog library (not served here): the colours and text a
// SimpleArcDialog shows.
package com.leo.simplearcloader;

import android.content.Context;
import android.graphics.Color;

public class ArcConfiguration {
    private int[] mColors = new int[]{Color.parseColor("#4385f5")};
    private String mText = "Loading..";

    public ArcConfiguration(Context context) {
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public int[] getColors() {
        return mColors;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
