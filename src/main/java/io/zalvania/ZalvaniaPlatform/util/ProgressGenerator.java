/*
 * Animates a ProcessButton's progress from 10 to 100 in steps of 10, waiting a random 0 to 999 ms
 * before each step, then calls the listener once. A Handler bound to the calling thread's Looper
 * reposts the same Runnable until progress reaches 100.
 */
package io.zalvania.ZalvaniaPlatform.util;

import android.os.Handler;

import com.hkm.ui.processbutton.ProcessButton;

import java.util.Random;

public class ProgressGenerator {
    private OnCompleteListener mListener;
    private int mProgress;

    private Random random = new Random();

    public ProgressGenerator(OnCompleteListener listener) {
        mListener = listener;
    }

    public void start(final ProcessButton button) {
        mProgress = 0;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress += 10;
                button.setProgress(mProgress);

                // Ten steps in all (10, 20, up to 100), so a run lasts at most about ten seconds.
                if (mProgress < 100) {
                    handler.postDelayed(this, generateDelay());
                } else {
                    mListener.onComplete();
                }
            }
        }, generateDelay());
    }

    private int generateDelay() {
        return random.nextInt(1000);
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
