/*
 * Stand-in for the support library's LinearLayoutManager (recyclerview-v7 is not served here):
 * a vertical list; the stand-in RecyclerView (a ListView) does the layout itself.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    public int findFirstVisibleItemPosition() {
        return getChildCount() == 0 ? RecyclerView.NO_POSITION : mRecyclerView.getFirstVisiblePosition();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (canScrollVertically()) {
            recyclerView.smoothScrollListToPosition(position);
        }
    }
}
