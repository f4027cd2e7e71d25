/*
 * Chooses and attaches a click handler for one link entry of a feed item, the object at index
 * mLinkPosition in the JSON array stored under key in the item's data. The branch is picked once,
 * when onClickLink runs, from the entry's "dest" and "type" strings, but each handler reads "dest"
 * again from the same JSON when the view is clicked. A handler either passes a dismiss back to the
 * LinkEventListener, or starts the video player or web screen, or opens a share chooser or a
 * custom tab, or calls the main screen's chat, or falls back to a plain ACTION_VIEW intent. Most
 * handlers catch start-up failures and show "Improper Link" through Util.showMessage.
 */
package io.zalvania.ZalvaniaPlatform.click_listener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Patterns;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.activity.EmbeddedVideoPlayerActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.WebActivity;
import io.zalvania.ZalvaniaPlatform.event_listener.LinkEventListener;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.theme.AppCustomTabsIntent;
import io.zalvania.ZalvaniaPlatform.util.Util;

/**
 * Holds only the static onClickLink and keeps no state between calls.
 */
public class LinkClick {

    static public void onClickLink(final Context mContext, View mView, final int mPosition, final FeedItem mFeedItem,
                                    final String key, final int mLinkPosition, final LinkEventListener mLinkEventListener){
        // Matched ignoring case, unlike the startsWith tests below, which are case-sensitive.
        if (mFeedItem.getData().optJSONArray(key)
                .optJSONObject(mLinkPosition).optString("dest")
                .equalsIgnoreCase("$card.dismiss")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener the click does nothing. Acting on the dismiss is left
                    // entirely to the listener, which gets the same arguments plus the action
                    // string.
                    if(mLinkEventListener!=null){
                        mLinkEventListener.onClickLinkEvent(mContext, mView, mPosition, mFeedItem, key, mLinkPosition, "$card.dismiss");
                    }
                }
            });

        } else if (mFeedItem.getData().optJSONArray(key)
                .optJSONObject(mLinkPosition).optString("type")
                .startsWith("$video")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(mContext,EmbeddedVideoPlayerActivity.class);
                    mIntent.putExtra("VideoURI",mFeedItem.getData().optJSONArray(key)
                            .optJSONObject(mLinkPosition).optString("dest"));
                    // This path and the market path have no try block. A missing activity or a
                    // bad URI will throw out of onClick.
                    mContext.startActivity(mIntent);
                }
            });
        }else if (mFeedItem.getData().optJSONArray(key)
                .optJSONObject(mLinkPosition).optString("dest")
                .startsWith("mailto:")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The mailto: URI reaches ACTION_VIEW unchanged, so the app that handles
                        // that scheme is picked by the system.
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mFeedItem.getData().optJSONArray(key)
                                .optJSONObject(mLinkPosition)
                                .optString("dest")));
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        // No mail app on the device
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }
                }
            });
        } else if (mFeedItem.getData().optJSONArray(key)
                .optJSONObject(mLinkPosition).optString("dest")
                .startsWith("market:")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + mContext.getPackageName()));
                    mContext.startActivity(mIntent);
                }
            });
        } else if (Patterns.WEB_URL.matcher(
                mFeedItem.getData().optJSONArray(key)
                        .optJSONObject(mLinkPosition).optString("dest"))
                .matches()) {

            // Inside the web branch the "type" prefix picks the handler. These types apply only
            // when "dest" passes the URL pattern, so a "$share" entry whose dest fails the pattern
            // ends in the last else.
            if (mFeedItem.getData().optJSONArray(key)
                    .optJSONObject(mLinkPosition).optString("type")
                    .startsWith("$share")) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // The share title prefers the item's "text", then "title", then an
                            // empty string. has() makes the choice, so a "text" that is present
                            // but empty still wins over "title".
                            if(mFeedItem.getData().has("text")){
                                sendIntent.putExtra(Intent.EXTRA_TITLE, mFeedItem.getData()
                                        .optString("text"));
                            }else if(mFeedItem.getData().has("title")){
                                sendIntent.putExtra(Intent.EXTRA_TITLE, mFeedItem.getData()
                                        .optString("title"));
                            }else{
                                sendIntent.putExtra(Intent.EXTRA_TITLE, "");
                            }
                            sendIntent.putExtra(Intent.EXTRA_TEXT, mFeedItem.getData()
                                    .optJSONArray(key).optJSONObject(mLinkPosition)
                                    .optString("dest"));
                            // createChooser makes the system show a picker on every share instead
                            // of using a remembered default app.
                            mContext.startActivity(Intent.createChooser(sendIntent, "Share text with..."));
                        }catch (Exception e){
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            } else if (mFeedItem.getData().optJSONArray(key)
                    .optJSONObject(mLinkPosition).optString("type")
                    .startsWith("wrapped")) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            Intent mIntent = new Intent(mContext,WebActivity.class);
                            // Same title fallback as the share branch, sent to the web screen as
                            // its "title" extra.
                            if(mFeedItem.getData().has("text")){
                                mIntent.putExtra("title",mFeedItem.getData().optString("text"));
                            }else if(mFeedItem.getData().has("title")){
                                mIntent.putExtra("title",mFeedItem.getData().optString("title"));
                            }else{
                                mIntent.putExtra("title","");
                            }

                            mIntent.putExtra("link",mFeedItem.getData().optJSONArray(key).
                                    optJSONObject(mLinkPosition).optString("dest"));

                            // onClose is forwarded only when options has it and it equals one of
                            // the three reload actions, ignoring case. It is sent again in the
                            // fixed spelling, so "$RELOADFEED" becomes "$reloadFeed", and any
                            // other value adds no extra.
                            if(mFeedItem.getData().optJSONArray(key)
                                    .optJSONObject(mLinkPosition).has("options") && mFeedItem.getData().optJSONArray(key)
                                    .optJSONObject(mLinkPosition).optJSONObject("options").has("onClose")){
                                if(mFeedItem.getData().optJSONArray(key)
                                        .optJSONObject(mLinkPosition).optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadSidebar")){
                                    mIntent.putExtra("onClose","$reloadSidebar");
                                }else if(mFeedItem.getData().optJSONArray(key)
                                        .optJSONObject(mLinkPosition).optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadFeed")){
                                    mIntent.putExtra("onClose","$reloadFeed");
                                }else if(mFeedItem.getData().optJSONArray(key)
                                        .optJSONObject(mLinkPosition).optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadAll")){
                                    mIntent.putExtra("onClose","$reloadAll");
                                }
                            }

                            mContext.startActivity(mIntent);
                        }catch (Exception e){
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            }else if (mFeedItem.getData().optJSONArray(key)
                    .optJSONObject(mLinkPosition).optString("type")
                    .startsWith("chrometab")) {

                mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try{
                            // The builder is styled through AppCustomTabsIntent and shows the page
                            // title. setFlags then replaces the tab intent's flags with
                            // FLAG_ACTIVITY_SINGLE_TOP alone.
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            AppCustomTabsIntent.changeTabBarColor(mContext, builder);
                            builder.setShowTitle(true);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // launchUrl needs an Activity. If mContext is not one, the cast throws
                            // ClassCastException and control drops to the fallback below.
                            customTabsIntent.launchUrl((Activity)mContext, Uri.parse(mFeedItem.getData().optJSONArray(key)
                                    .optJSONObject(mLinkPosition)
                                    .optString("dest")));
                        }catch (Exception e){
                            // The fallback is an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK,
                            // first pinned to the browser package set just below. Any failure
                            // across the whole fallback ends in the "Improper Link" message.
                            try{
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFeedItem.getData().optJSONArray(key)
                                        .optJSONObject(mLinkPosition)
                                        .optString("dest")));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage("com.android.chrome");
                                // Only ActivityNotFoundException triggers the retry without a
                                // package. Other errors from the pinned start go to the outer
                                // catch.
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    // Chrome browser not installed
                                    // will try with default browser
                                    intent.setPackage(null);
                                    mContext.startActivity(intent);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                                Util.showMessage(mContext, "Improper Link");
                            }

                        }
                    }
                });
            } else if (mFeedItem.getData().optJSONArray(key)
                    .optJSONObject(mLinkPosition).optString("type")
                    .startsWith("$chat")) {
                mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This uses the MainActivity returned by getContext rather than mContext,
                        // and passes the item's "title", which is an empty string when absent.
                        try {
                            ((MainActivity)MainActivity.getContext()).departmentChat(mFeedItem.getData().optJSONArray(key)
                            .optJSONObject(mLinkPosition), mFeedItem.getData().optString("title"));
                        }catch (Exception e){
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });


            }else {
                // A web URL with any other type, including a missing one, opens through
                // ACTION_VIEW.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            mIntent.setData(Uri.parse(mFeedItem.getData().optJSONArray(key)
                                    .optJSONObject(mLinkPosition)
                                    .optString("dest")));
                            mContext.startActivity(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            }


        }
        else {
            // Reached when "dest" is neither a handled scheme nor a web URL, including a missing
            // dest, which optString reads as an empty string. If startActivity fails, the message
            // is shown.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mFeedItem.getData().optJSONArray(key)
                                .optJSONObject(mLinkPosition)
                                .optString("dest")));
                        mContext.startActivity(mIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }
                }
            });
        }
    }
}
