/*
 * Stand-in for the support library's ItemTouchHelper (recyclerview-v7 is not served here):
 * swipe only. A horizontal drag on a row, in a direction the Callback allows for it, moves the row
 * with the finger; released past half the row's width it calls Callback.onSwiped, otherwise the
 * row goes back. Dragging rows to reorder them is not done (onMove is never called).
 */
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private int mTouchSlop;
    private float mInitialX;
    private float mInitialY;
    private RecyclerView.ViewHolder mSelected;
    private View mSelectedView;
    private int mSelectedSwipeDirs;

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView || recyclerView == null) {
            return;
        }
        mRecyclerView = recyclerView;
        mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = e.getX();
                mInitialY = e.getY();
                mSelected = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mSelected == null) {
                    selectSwipedRow(rv, e);
                }
                return mSelected != null;
            default:
                return mSelected != null;
        }
    }

    private void selectSwipedRow(RecyclerView rv, MotionEvent e) {
        float dx = e.getX() - mInitialX;
        float dy = e.getY() - mInitialY;
        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return;
        }
        View child = rv.findChildViewUnder(mInitialX, mInitialY);
        RecyclerView.ViewHolder holder = child == null ? null : rv.getChildViewHolder(child);
        if (holder == null) {
            return;
        }
        int swipeDirs = (mCallback.getMovementFlags(rv, holder) >> 8) & 0xFF;
        if ((swipeDirs & (dx < 0 ? LEFT : RIGHT)) == 0) {
            return;
        }
        mSelected = holder;
        mSelectedView = child;
        mSelectedSwipeDirs = swipeDirs;
        ViewParent parent = rv.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mSelected == null) {
            return;
        }
        View view = mSelectedView;
        float dx = e.getX() - mInitialX;
        if ((dx < 0 && (mSelectedSwipeDirs & LEFT) == 0) || (dx > 0 && (mSelectedSwipeDirs & RIGHT) == 0)) {
            dx = 0;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                view.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                RecyclerView.ViewHolder swiped = mSelected;
                mSelected = null;
                view.setTranslationX(0);
                if (dx != 0 && Math.abs(dx) > view.getWidth() / 2f) {
                    mCallback.onSwiped(swiped, dx < 0 ? LEFT : RIGHT);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mSelected = null;
                view.setTranslationX(0);
                break;
        }
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Idle, swipe and drag directions in bytes 0, 1 and 2, as in the real class.
            return (swipeFlags | dragFlags) | (swipeFlags << 8) | (dragFlags << 16);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }

    public abstract static class SimpleCallback extends Callback {
        private final int mDefaultDragDirs;
        private final int mDefaultSwipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            mDefaultDragDirs = dragDirs;
            mDefaultSwipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return mDefaultSwipeDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(mDefaultDragDirs, getSwipeDirs(recyclerView, viewHolder));
        }
    }
}
