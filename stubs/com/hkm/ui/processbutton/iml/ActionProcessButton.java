// Stand-in for the progress button library (not served here): a ProcessButton that draws a strip
// along its bottom edge while working: PROGRESS fills it up to the progress, ENDLESS shows a
// segment that moves along with the progress.
package com.hkm.ui.processbutton.iml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.hkm.ui.processbutton.ProcessButton;

public class ActionProcessButton extends ProcessButton {

    public enum Mode {
        PROGRESS, ENDLESS
    }

    private Mode mMode = Mode.ENDLESS;
    private final Paint mPaint = new Paint();

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xAAFFFFFF);
    }

    public void setMode(Mode mode) {
        mMode = mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progress = getProgress();
        if (progress <= 0 || progress >= 100) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int strip = Math.max(2, (int) (4 * getResources().getDisplayMetrics().density));
        if (mMode == Mode.PROGRESS) {
            canvas.drawRect(0, height - strip, width * progress / 100f, height, mPaint);
        } else {
            float segment = width / 3f;
            float left = (width - segment) * progress / 100f;
            canvas.drawRect(left, height - strip, left + segment, height, mPaint);
        }
    }
}
