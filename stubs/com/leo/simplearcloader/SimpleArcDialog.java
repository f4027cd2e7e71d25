// Stand-in for the arc progress dialog library (not served here): a small dialog with a spinning
// progress bar tinted with the configuration's first colour, and its text.
package com.leo.simplearcloader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SimpleArcDialog extends Dialog {
    private ArcConfiguration mConfiguration;

    public SimpleArcDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mConfiguration = new ArcConfiguration(context);
    }

    public void setConfiguration(ArcConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        // The real library shows its own arc loader view, whose arcs cycle through every
        // configured colour; this stub uses a platform spinner instead, so only the first colour
        // appears.
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        int[] colors = mConfiguration.getColors();
        if (colors != null && colors.length > 0 && progressBar.getIndeterminateDrawable() != null) {
            Drawable spinner = progressBar.getIndeterminateDrawable().mutate();
            spinner.setColorFilter(colors[0], PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(spinner);
        }
        layout.addView(progressBar);

        String text = mConfiguration.getText();
        if (text != null && text.length() > 0) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setPadding(pad, 0, 0, 0);
            layout.addView(textView);
        }
        setContentView(layout);
    }
}
