package io.zalvania.ZalvaniaPlatform.event_listener;

import android.content.Context;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.model.FeedItem;

/**
 * This Interface is implemented in ViewHolder's Class . When the Action Link Control is Clicked
 * then onClickActionLinkEvent(Context,View,int,FeedItem,String,Object) will be trigger.
 */
public interface ActionLinkEventListener {

    /**
     * this method is triggered when the Action Link control is clicked.
     *
     * @param mContext     {@link Context}
     * @param view         {@link View}
     * @param position     {@link Integer}
     * @param item         {@link FeedItem}
     * @param categoryName {@link String}
     * @param data         {@link Object}
     */
    void onClickActionLinkEvent(Context mContext, View view, int position, FeedItem item, String categoryName, Object data);
}
