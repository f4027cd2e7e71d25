/*
 * Declares one callback for link clicks, which carries a link index, and one for action-link
 * clicks, each given context, view, list position, feed item, category and data.
 */
package io.zalvania.ZalvaniaPlatform.event_listener;

import android.content.Context;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.model.FeedItem;

/**
 * This interface is used to Handle the All Events
 */
public interface OnEventListener {
    void onClickLinkEvent(Context mContext, View view, int position, FeedItem item, String categoryName, int linkIndex, Object data);

    void onClickActionLinkEvent(Context context, View view, int position, FeedItem item, String categoryName, Object object);
}
