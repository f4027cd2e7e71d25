package io.zalvania.ZalvaniaPlatform.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;

/**
 * Lets the user swipe a card left or right to remove it from the list. Only cards whose
 * "dismissable" field is "true" can be swiped; the others do not move.
 */
public class SetUpItemTouchHelper {

    public static void setUpItemTouch(Context context, final RecyclerView recyclerView) {
        // Drag flags are 0, so cards cannot be reordered. Swipes work both ways.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Never called while drag flags are 0.
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The adapter is read at swipe time, since the fragments replace it on reload.
                RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                int position = viewHolder.getAdapterPosition();
                // A holder being removed, or one outside the current adapter, has position -1 or
                // beyond the count. It gets no swipe.
                if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
                    return 0;
                }
                FeedItem feedItem = adapter.getFeedItem(position);
                // "dismissable" is compared as text ignoring case. Null or any other value means
                // the card stays put.
                if (feedItem == null || !"true".equalsIgnoreCase(feedItem.getDismissable())) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                adapter.removeItemAt(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }
}
