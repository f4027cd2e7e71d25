/*
 * Binds a click handler to a view according to the action object stored under a given key in a
 * feed item's data. The object's dest and type pick the handler: mail link, embedded video, store
 * page, share sheet, in-app web view, custom tab, or a plain ACTION_VIEW intent. Branches are
 * tested in a fixed order, so the first match wins. Handlers re-read the action object on every
 * click. Most of them catch a failed launch and show "Improper Link".
 */
package io.zalvania.ZalvaniaPlatform.click_listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Patterns;
import android.view.View;

import io.zalvania.ZalvaniaPlatform.activity.EmbeddedVideoPlayerActivity;
import io.zalvania.ZalvaniaPlatform.activity.WebActivity;
import io.zalvania.ZalvaniaPlatform.event_listener.ActionLinkEventListener;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.theme.AppCustomTabsIntent;
import io.zalvania.ZalvaniaPlatform.util.Util;

public class ActionLinkClick {

    /**
     * key must name a JSON object inside the item's data; if optJSONObject returns null, the first
     * check throws at bind time. A missing dest and type both read as "", which reaches the last
     * branch. Each branch replaces any click listener already set on the view.
     */
    public static void onClickActionLink(final Context mContext, final View mView, final int mPosition, final FeedItem mFeedItem, final String key, final ActionLinkEventListener mActionLinkEventListener) {
        // mailto is tested before type, so a mail link wins even when its type says video or
        // share.
        if (mFeedItem.getData().optJSONObject(key).optString("dest").startsWith("mailto:")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mFeedItem.getData().optJSONObject(key).optString("dest")));
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        // No mail app on the device
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }
                }
            });
        } else if (mFeedItem.getData().optJSONObject(key).optString("type").startsWith("$video")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(mContext, EmbeddedVideoPlayerActivity.class);
                    mIntent.putExtra("VideoURI", mFeedItem.getData().optJSONObject(key).optString("dest"));
                    mContext.startActivity(mIntent);
                }
            });
        } else if (mFeedItem.getData().optJSONObject(key).optString("dest").startsWith("market:")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    // Whatever follows market: in dest is ignored; the store page opened is always
                    // the one for this app's own package name.
                    mIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
                    mContext.startActivity(mIntent);
                }
            });
        } else if (Patterns.WEB_URL.matcher(mFeedItem.getData().optJSONObject(key).optString("dest")).matches()) {
            // Type prefixes are checked with startsWith, so any type beginning with "$share"
            // counts as share.
            if (mFeedItem.getData().optJSONObject(key).optString("type").startsWith("$share")) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // The share title prefers the item's text, then its title, else an
                            // empty string. The shared text is the URL itself.
                            if (mFeedItem.getData().has("text")) {
                                sendIntent.putExtra(Intent.EXTRA_TITLE, mFeedItem.getData().optString("text"));
                            } else if (mFeedItem.getData().has("title")){
                                sendIntent.putExtra(Intent.EXTRA_TITLE, mFeedItem.getData().optString("title"));
                            }else{
                                sendIntent.putExtra(Intent.EXTRA_TITLE, "");
                            }
                            sendIntent.putExtra(Intent.EXTRA_TEXT, mFeedItem.getData().optJSONObject(key).optString("dest"));
                            // createChooser shows the app picker with this header every time,
                            // rather than reusing a default share app.
                            mContext.startActivity(Intent.createChooser(sendIntent, "Share text with..."));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            } else if (mFeedItem.getData().optJSONObject(key).optString("type").startsWith("wrapped")) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent mIntent = new Intent(mContext, WebActivity.class);
                            // Title order here is the reverse of sharing: title first, then text.
                            if (mFeedItem.getData().has("title")) {
                                mIntent.putExtra("title", mFeedItem.getData().optString("title"));
                            } else if (mFeedItem.getData().has("text")) {
                                mIntent.putExtra("title", mFeedItem.getData().optString("text"));
                            }else{
                                mIntent.putExtra("title", "");
                            }
                            mIntent.putExtra("link", mFeedItem.getData().optJSONObject(key).optString("dest"));
                            if (mFeedItem.getData().optJSONObject(key).has("options")) {
                                if (mFeedItem.getData().optJSONObject(key).optJSONObject("options").has("onClose")) {
                                    // onClose is forwarded only for $reloadSidebar, $reloadFeed or
                                    // $reloadAll. These match regardless of case but are passed in
                                    // this exact spelling. Any other value sends no onClose extra.
                                    if (mFeedItem.getData().optJSONObject(key).optJSONObject("options").optString("onClose")
                                            .equalsIgnoreCase("$reloadSidebar")) {
                                        mIntent.putExtra("onClose", "$reloadSidebar");
                                    } else if (mFeedItem.getData().optJSONObject(key).optJSONObject("options").optString("onClose")
                                            .equalsIgnoreCase("$reloadFeed")) {
                                        mIntent.putExtra("onClose", "$reloadFeed");
                                    } else if (mFeedItem.getData().optJSONObject(key).optJSONObject("options").optString("onClose")
                                            .equalsIgnoreCase("$reloadAll")) {
                                        mIntent.putExtra("onClose", "$reloadAll");
                                    }
                                }
                            }
                            mContext.startActivity(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            } else if (mFeedItem.getData().optJSONObject(key).optString("type").startsWith("chrometab")) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The toolbar colour comes from AppCustomTabsIntent, and setShowTitle
                            // puts the page title in the tab bar.
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            AppCustomTabsIntent.changeTabBarColor(mContext, builder);
                            builder.setShowTitle(true);
                            CustomTabsIntent customTabsIntent = builder.build();
                            // setFlags replaces the intent's existing flags with SINGLE_TOP rather
                            // than adding to them.
                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            customTabsIntent.launchUrl(
                                    (Activity) mContext,
                                    Uri.parse(mFeedItem.getData().optJSONObject(key).optString("dest")));
                        } catch (Exception e) {
                            // If the custom tab cannot launch, the URL is opened as a new task in
                            // Chrome, then in any browser. The message is shown only if both fail.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mFeedItem.getData().optJSONObject(key).optString("dest")));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage("com.android.chrome");
                                try {
                                    mContext.startActivity(intent);
                                } catch (Exception ex) {
                                    // Chrome is probably not installed
                                    // Try with the default browser
                                    intent.setPackage(null);
                                    mContext.startActivity(intent);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                Util.showMessage(mContext, "Improper Link");
                            }
                        }

                    }
                });
            } else {
                // Web URLs with any other type open in whatever app handles ACTION_VIEW.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            mIntent.setData(Uri.parse(mFeedItem.getData().optJSONObject(key).optString("dest")));
                            mContext.startActivity(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                });
            }
        } else {
            // Non-web dests, including an empty one, get the same plain ACTION_VIEW handler.
            // Uri.parse accepts any string, so a scheme no app handles fails at startActivity and
            // shows the message.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mFeedItem.getData().optJSONObject(key).optString("dest")));
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }
                }

            });
        }
    }
}
