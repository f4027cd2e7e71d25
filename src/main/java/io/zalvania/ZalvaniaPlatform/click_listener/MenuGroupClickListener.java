/*
 * Handles a click on a top-level row of the expandable side menu by acting on
 * items[groupPosition-1] of the drawer JSON, synchronously inside the call, with no listener
 * attached. A group whose "dest" is empty, missing or starts with "$" does nothing at all. The
 * rest follow the same choice as the child handler: video player, filter screen, main-screen chat,
 * wrapped web screen, custom tab or ACTION_VIEW. Only the web and view launches catch failures and
 * show "Improper Link".
 */
package io.zalvania.ZalvaniaPlatform.click_listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Patterns;
import android.view.View;
import android.widget.ExpandableListView;

import io.zalvania.ZalvaniaPlatform.activity.EmbeddedVideoPlayerActivity;
import io.zalvania.ZalvaniaPlatform.activity.FilterCardActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.WebActivity;
import io.zalvania.ZalvaniaPlatform.theme.AppCustomTabsIntent;
import io.zalvania.ZalvaniaPlatform.util.Util;

import org.json.JSONObject;

/**
 * Holds only the static group-click handler and keeps no state.
 */
public class MenuGroupClickListener {

    /**
     * Group row 1 maps to items[0]. Row 0 would look up index -1, where optJSONObject returns null
     * and the chain throws, so "items" and the indexed entry must exist.
     */
    static public void onGroupClick(final Context mContext, final JSONObject mDrawerObject, ExpandableListView expandableListView, View view, int groupPosition, long id){
         // This guard runs before every type check, so a group with type "$chat" or "$video" but
         // no dest, or with a dest such as "$x", does nothing. Unlike the child handler, an empty
         // dest is also rejected here.
         if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                .optString("dest").length() == 0 || mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                .optString("dest").startsWith("$")){

        } else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                .optString("type").startsWith("$video")){
                    // The video starts without a try block, so a failure propagates to the caller
                    // of onGroupClick.
                    Intent mIntent = new Intent(mContext,
                            EmbeddedVideoPlayerActivity.class);
                    mIntent.putExtra(
                            "VideoURI",
                            mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optString("dest"));
                    mContext.startActivity(mIntent);
            }else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                       .has("options")
                       && mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                       .optJSONObject("options").has("filter")) {
                    // A group with options.filter opens the filter screen whatever the form of its
                    // dest. The options object is sent as its JSON text.
                    Intent mIntent = new Intent(mContext, FilterCardActivity.class);
                    mIntent.putExtra("title", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                            .optString("title"));
                    mIntent.putExtra("options", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                            .optJSONObject("options").toString());

                    mContext.startActivity(mIntent);

            } else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                    .optString("type")
                    .equalsIgnoreCase("$chat")) {
                ((MainActivity)MainActivity.getContext()).departmentChat(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1), null);
            }else if (Patterns.WEB_URL.matcher(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                    .optString("dest")).matches()) {
                // For web-URL destinations, type "wrapped" or "chrometab", compared whole and
                // ignoring case, chooses the screen. Any other type uses ACTION_VIEW.
                if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                        .optString("type").equalsIgnoreCase("wrapped")) {
                    try {
                        Intent mIntent = new Intent(mContext, WebActivity.class);
                        mIntent.putExtra("title", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optString("title"));
                        mIntent.putExtra("link", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optString("dest"));
                        // Only the three reload actions pass as onClose, sent again in the fixed
                        // spelling; for example "$reloadall" becomes "$reloadAll".
                        if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .has("options") && mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONObject("options").has("onClose")){
                            if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadSidebar")){
                                mIntent.putExtra("onClose","$reloadSidebar");
                            }else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadFeed")){
                                mIntent.putExtra("onClose","$reloadFeed");
                            }else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadAll")){
                                mIntent.putExtra("onClose","$reloadAll");
                            }
                        }
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }

                } else if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                        .optString("type").equalsIgnoreCase("chrometab")) {
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // launchUrl below requires mContext to be an Activity. A failed cast or
                        // launch moves to the browser fallback.
                        AppCustomTabsIntent.changeTabBarColor(mContext, builder);
                        builder.setShowTitle(true);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        customTabsIntent.launchUrl((Activity) mContext, Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optString("dest")));
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optString("dest")));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("com.android.chrome");
                            // Any exception from the pinned start, not only a missing browser,
                            // retries with no package set.
                            try {
                                mContext.startActivity(intent);
                            } catch (Exception ex) {
                                // Chrome browser not installed
                                // will try with default browser
                                intent.setPackage(null);
                                mContext.startActivity(intent);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Util.showMessage(mContext, "Improper Link");
                        }
                    }
                } else {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optString("dest")));
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }
                }
            }else {
                try{
                    // Reached when dest is non-empty, not "$"-prefixed and not a web URL. A
                    // missing key reads as an empty string, which the guard above rejects, so
                    // has("dest") is true on every path that gets here.
                    if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1).has("dest")) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optString("dest")));
                        mContext.startActivity(mIntent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Util.showMessage(mContext,"Improper Link");
                }
            }
    }
}
