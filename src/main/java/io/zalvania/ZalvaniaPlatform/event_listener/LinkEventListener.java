package io.zalvania.ZalvaniaPlatform.event_listener;

import android.content.Context;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.model.FeedItem;

/**
 * This Interface is implemented in ViewHolder's Class . When the Link Control is Clicked
 * then onClickLinkEvent(Context,View,int,FeedItem,String,int,Object) will be trigger.
 */
public interface LinkEventListener {

    /**
     * This method is triggered when the Link Control is clicked.
     *
     * @param mContext     {@link Context}
     * @param view         {@link View}
     * @param position     {@link Integer}
     * @param item         {@link FeedItem}
     * @param categoryName {@link String}
     * @param linkIndex    {@link Integer}
     * @param data         {@link Object}
     */
    void onClickLinkEvent(Context mContext, View view, int position, FeedItem item, String categoryName, int linkIndex, Object data);

}
