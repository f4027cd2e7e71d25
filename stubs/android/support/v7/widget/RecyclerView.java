/*
 * Stand-in for the support library's RecyclerView (recyclerview-v7 is not served here).
 * A ListView that lists a RecyclerView.Adapter's items as its child rows: the Adapter is itself
 * the ListView's adapter (getItemViewType / onCreateViewHolder / onBindViewHolder, rows recycled
 * by view type, view types 0 to MAX_VIEW_TYPES - 1). Each child row is a FrameLayout holding the
 * holder's itemView with the itemView's layout margins. The ListView's scrolling is reported to
 * OnScrollListener.onScrolled with dy in pixels, item decorations draw under the rows and item
 * touch listeners (ItemTouchHelper) get the touch stream first, as in the real class.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private OnScrollListener mScrollListener;
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveOnItemTouchListener;
    private final State mState = new State();
    private int mScrollState = SCROLL_STATE_IDLE;
    // First and last rows and their tops at the last scroll report, to measure dy.
    private int mAnchorPosition = NO_POSITION;
    private int mAnchorTop;
    private int mLastAnchorPosition = NO_POSITION;
    private int mLastAnchorTop;
    private boolean mLayingOut;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No dividers, list selector or scroll bar, as in a RecyclerView.
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // AbsListView's idle / touch scroll / fling match IDLE / DRAGGING / SETTLING.
                mScrollState = scrollState;
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int dy = mLayingOut ? 0 : scrolledSinceLastReport(firstVisibleItem);
                int count = getChildCount();
                mAnchorPosition = count > 0 ? firstVisibleItem : NO_POSITION;
                mAnchorTop = count > 0 ? getChildAt(0).getTop() : 0;
                mLastAnchorPosition = count > 0 ? firstVisibleItem + count - 1 : NO_POSITION;
                mLastAnchorTop = count > 0 ? getChildAt(count - 1).getTop() : 0;
                if (mScrollListener != null) {
                    mScrollListener.onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
    }

    private int scrolledSinceLastReport(int firstVisibleItem) {
        if (mAnchorPosition == NO_POSITION || getChildCount() == 0) {
            return 0;
        }
        int index = mAnchorPosition - firstVisibleItem;
        if (index >= 0 && index < getChildCount()) {
            return mAnchorTop - getChildAt(index).getTop();
        }
        index = mLastAnchorPosition - firstVisibleItem;
        if (index >= 0 && index < getChildCount()) {
            return mLastAnchorTop - getChildAt(index).getTop();
        }
        // Both rows have left the screen: estimate the rows in between with the first one's height.
        View first = getChildAt(0);
        return (firstVisibleItem - mAnchorPosition) * Math.max(first.getHeight(), 1) + mAnchorTop - first.getTop();
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mAnchorPosition = NO_POSITION;
        mLastAnchorPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mOnItemTouchListeners.add(listener);
    }

    public int getScrollState() {
        return mScrollState;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        return mAdapter == null ? null : (ViewHolder) mAdapter.mHolders.get(child);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (canScroll()) {
            scrollListBy(y);
        }
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (mLayout != null) {
            mLayout.smoothScrollToPosition(this, mState, position);
        }
    }

    void smoothScrollListToPosition(int position) {
        super.smoothScrollToPosition(position);
    }

    private boolean canScroll() {
        return mLayout != null && mLayout.canScrollVertically();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return canScroll() && canScrollList(direction);
    }

    @Override
    protected void layoutChildren() {
        // The adapter's list may have changed before its notify call came: take the new count.
        if (mAdapter != null && getCount() != mAdapter.getCount()) {
            mAdapter.notifyDataSetChanged();
        }
        mLayingOut = true;
        try {
            super.layoutChildren();
        } finally {
            mLayingOut = false;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Keeps the margins of an itemView inflated against this list (ListView's params have none).
        return new RowLayoutParams(getContext(), attrs);
    }

    private static class RowLayoutParams extends LayoutParams {
        final MarginLayoutParams margins;

        RowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            margins = new MarginLayoutParams(context, attrs);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (ItemDecoration decor : mItemDecorations) {
            decor.onDraw(canvas, this, mState);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mActiveOnItemTouchListener = null;
        }
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                mActiveOnItemTouchListener = listener;
                cancelListTouch(e, true);
                return true;
            }
        }
        return canScroll() && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (mActiveOnItemTouchListener != null && action != MotionEvent.ACTION_DOWN) {
            mActiveOnItemTouchListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mActiveOnItemTouchListener = null;
            }
            return true;
        }
        mActiveOnItemTouchListener = null;
        if (action != MotionEvent.ACTION_DOWN) {
            // The listeners saw ACTION_DOWN in onInterceptTouchEvent.
            for (OnItemTouchListener listener : mOnItemTouchListeners) {
                if (listener.onInterceptTouchEvent(this, e)) {
                    mActiveOnItemTouchListener = listener;
                    cancelListTouch(e, false);
                    return true;
                }
            }
        }
        return canScroll() && super.onTouchEvent(e);
    }

    private void cancelListTouch(MotionEvent e, boolean intercepting) {
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        if (intercepting) {
            super.onInterceptTouchEvent(cancel);
        } else {
            super.onTouchEvent(cancel);
        }
        cancel.recycle();
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        /** View types must lie in 0 .. MAX_VIEW_TYPES - 1 for the rows to be recycled. */
        public static final int MAX_VIEW_TYPES = 32;

        final WeakHashMap<View, VH> mHolders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return NO_ID;
        }

        @Override
        public final int getViewTypeCount() {
            return MAX_VIEW_TYPES;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            VH holder = convertView == null ? null : mHolders.get(convertView);
            View row = convertView;
            if (holder == null || holder.mItemViewType != viewType) {
                holder = onCreateViewHolder(parent, viewType);
                holder.mItemViewType = viewType;
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                FrameLayout frame = new FrameLayout(parent.getContext());
                if (params instanceof RowLayoutParams) {
                    frame.addView(holder.itemView, new FrameLayout.LayoutParams(((RowLayoutParams) params).margins));
                } else if (params != null) {
                    frame.addView(holder.itemView, new FrameLayout.LayoutParams(params));
                } else {
                    frame.addView(holder.itemView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row = frame;
                mHolders.put(row, holder);
            }
            holder.mPosition = position;
            onBindViewHolder(holder, position);
            return row;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
        }
    }

    public static class State {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }
}
