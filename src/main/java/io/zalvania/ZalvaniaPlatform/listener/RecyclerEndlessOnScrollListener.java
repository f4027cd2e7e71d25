package io.zalvania.ZalvaniaPlatform.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless scrolling: when the list is scrolled down until its last item is on screen, and no page
 * asked for before is still on its way, onLoadMore is called with the next page number. A page is
 * taken as arrived once the item count changes.
 */
public abstract class RecyclerEndlessOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * If a page arrives empty the count never changes, loading stays true and no further page is
     * asked for.
     */
    private int previousTotal = 0;
    private boolean loading = false;
    private int current_page = 1;

    private LinearLayoutManager mLinearLayoutManager;

    public RecyclerEndlessOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // A changed item count means the asked-for page has arrived, which unlocks the next
        // request.
        if (totalItemCount != previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Only downward scrolls trigger, and an empty list never asks. current_page starts at 1,
        // so the first request is for page 2.
        if (!loading && dy > 0 && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            current_page++;
            loading = true;
            onLoadMore(current_page);
        }
    }

    public abstract void onLoadMore(int current_page);
}
