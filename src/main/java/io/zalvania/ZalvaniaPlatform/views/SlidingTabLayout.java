/*
 * setViewPager builds one equal-width bold title per adapter page inside an inner TabStrip. It
 * then registers a page listener that passes the pager's position and scroll fraction to the
 * strip, whose onDraw slides the indicator bar between the current tab and the next one. The strip
 * holds the state that drawing reads: the selected position, the offset and the colorizer. On
 * selection, the scroll view also centres the chosen tab. The titles are built only when
 * setViewPager is called, so pages the adapter gains later get no tab until it is called again.
 */
package io.zalvania.ZalvaniaPlatform.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tab titles, one per page of a ViewPager, with a bar under the selected tab that
 * follows the pager. Tapping a title opens its page. The bar takes its colour from the
 * TabColorizer, when one is set.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport makes the strip at least as wide as the scroll view, so the weighted tabs
        // share the full width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The strip reads the colorizer at draw time, so invalidating it is enough to recolour the
        // bar.
        mTabStrip.colorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed first, so calling this again does not duplicate them.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // With no pager or no adapter, the strip stays empty and no listener is added.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // This is 12 dp converted to pixels; for example, a density of 2.0 gives 24 px of padding
        // on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The index is copied into a final local so that each click listener keeps its own
            // page number.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives each tab an equal share; for example, four tabs in
            // a 1080 px strip get 270 px each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 as the pager moves from page position toward
                // position + 1.
                mTabStrip.moveIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                mTabStrip.moveIndicator(position, 0f);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the tab's centre lines up with the view's centre, using x =
                    // tabLeft - (viewWidth - tabWidth) / 2. For example, a tab at left 600 and 200
                    // wide, in a 1000 px view, gives 600 - 400 = 200.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });
        // Places the bar under the pager's current page at once, before any scroll event arrives.
        mTabStrip.moveIndicator(viewPager.getCurrentItem(), 0f);
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private TabColorizer colorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // The bar's height: 3 dp converted to pixels.
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void moveIndicator(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Only the tab at position is marked selected; every other tab is cleared.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            // Nothing is drawn while there are no tabs or while the position is past the last tab.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // While the pager scrolls, each edge of the bar moves linearly toward the next tab's
            // edge. For example, offset 0.25 from a tab at 0–270 toward one at 270–540 puts the
            // bar at 67.5–337.5. The last tab has no next tab, so the bar stays under it.
            if (mSelectionOffset > 0f && next != null) {
                left += (next.getLeft() - left) * mSelectionOffset;
                right += (next.getRight() - right) * mSelectionOffset;
            }
            // In the middle of a scroll, the colorizer is still asked with the left page's
            // position.
            mPaint.setColor(colorizer != null ? colorizer.getIndicatorColor(mSelectedPosition) : DEFAULT_INDICATOR_COLOR);
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
