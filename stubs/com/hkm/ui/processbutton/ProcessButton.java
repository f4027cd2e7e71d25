// Stand-in for the progress button library (not served here): a Button whose text follows its
// progress: 0 normal (the text it was inflated with), 1..99 working ("Loading..."), 100 complete
// ("Done", green), -1 error ("Error", red). setOnClickNormalState(..).build() makes clicks reach the
// listener only while the button is not working or complete.
package com.hkm.ui.processbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ProcessButton extends Button {
    public static final int NORMAL = 0;
    public static final int COMPLETE = 100;
    public static final int ERROR = -1;

    /**
     * The real library takes the loading, complete and error texts and colours from the layout's
     * attributes; this stub ignores those attributes and always uses these fixed texts and
     * colours.
     */
    private static final int COLOR_COMPLETE = Color.parseColor("#99cc00");
    private static final int COLOR_ERROR = Color.parseColor("#ff4444");

    private int mProgress = NORMAL;
    private CharSequence mNormalText;
    private CharSequence mLoadingText = "Loading...";
    private CharSequence mCompleteText = "Done";
    private CharSequence mErrorText = "Error";
    private Drawable mNormalBackground;
    private View.OnClickListener mOnClickNormalState;

    public ProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNormalText = getText();
        mNormalBackground = getBackground();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        if (progress > COMPLETE) {
            progress = COMPLETE;
        }
        mProgress = progress;
        if (progress == NORMAL) {
            setText(mNormalText);
            setBackgroundDrawable(mNormalBackground);
        } else if (progress == COMPLETE) {
            setText(mCompleteText);
            setBackgroundColor(COLOR_COMPLETE);
        } else if (progress < NORMAL) {
            setText(mErrorText);
            setBackgroundColor(COLOR_ERROR);
        } else {
            setText(mLoadingText);
        }
        invalidate();
    }

    public ProcessButton setOnClickNormalState(View.OnClickListener listener) {
        mOnClickNormalState = listener;
        return this;
    }

    public void build() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean busy = mProgress > NORMAL && mProgress <= COMPLETE;
                if (!busy && mOnClickNormalState != null) {
                    mOnClickNormalState.onClick(v);
                }
            }
        });
    }
}
