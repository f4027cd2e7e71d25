/*
 * Handles a click on a child row of the expandable side menu by acting at once on the matching
 * child object of the drawer JSON, items[groupPosition-1].children[childPosition]. A child whose
 * "dest" starts with "$" is ignored entirely. Otherwise, the "type", an "options.filter" entry and
 * the form of "dest" choose between the video player, the filter screen, the main screen's chat, a
 * wrapped web screen, a custom tab and a plain ACTION_VIEW intent. The web and view launches catch
 * failures and show "Improper Link", while the video, filter and chat paths have no catch.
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
 * Holds only the static child-click handler and keeps no state.
 */
public class MenuChildClickListener {

    /**
     * The child is found with groupPosition-1 as the items index, so list group 3 reads items[2].
     * Group position 0 would ask for index -1, for which optJSONObject returns null, and the
     * chained call then throws. "items" and that group's "children" array must exist for the same
     * reason.
     */
    static public void onChildClick(final Context mContext, final JSONObject mDrawerObject,ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id){
        // A missing dest reads as an empty string and so passes this check. Only explicit "$"
        // destinations stop here, with no action and no message.
        if(!(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                .optJSONArray("children")
                .optJSONObject(childPosition)
                .optString("dest"))
                .startsWith("$")){
           // The $video test is a case-sensitive prefix, while $chat, wrapped and chrometab below
           // are compared whole and ignoring case. So "$video360" plays a video, but "wrapped2"
           // falls through to the plain view intent.
           if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                    .optJSONArray("children")
                    .optJSONObject(childPosition).optString("type")
                    .startsWith("$video")){
                Intent mIntent = new Intent(mContext,
                        EmbeddedVideoPlayerActivity.class);
                mIntent.putExtra(
                        "VideoURI",
                        mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children")
                                .optJSONObject(childPosition)
                                .optString("dest"));
                // Started without a try block, so a failure here propagates out of onChildClick.
                mContext.startActivity(mIntent);
            } else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                       .optJSONArray("children")
                       .optJSONObject(childPosition).has("options")
                       && mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                       .optJSONArray("children")
                       .optJSONObject(childPosition).optJSONObject("options").has("filter")) {
                    // This check comes before any test of dest's form, so any child with
                    // options.filter opens the filter screen whatever its dest is. The whole
                    // options object is sent as its JSON text in the "options" extra, and the
                    // child's "title" goes in "title".
                    Intent mIntent = new Intent(mContext, FilterCardActivity.class);
                    mIntent.putExtra("title", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                            .optJSONArray("children")
                            .optJSONObject(childPosition)
                            .optString("title"));
                    mIntent.putExtra("options", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                            .optJSONArray("children")
                            .optJSONObject(childPosition)
                            .optJSONObject("options").toString());

                    mContext.startActivity(mIntent);
            } else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                    .optJSONArray("children")
                    .optJSONObject(childPosition).optString("type")
                    .equalsIgnoreCase("$chat")) {
                ((MainActivity)MainActivity.getContext()).departmentChat(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                        .optJSONArray("children")
                        .optJSONObject(childPosition), null);
            } else if (Patterns.WEB_URL.matcher(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                    .optJSONArray("children").optJSONObject(childPosition).optString("dest")).matches()) {
                // Only web URLs reach the wrapped and chrometab handling. A non-URL dest with type
                // "wrapped" goes to the final else.
                if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                        .optJSONArray("children").optJSONObject(childPosition).optString("type").equalsIgnoreCase("wrapped")) {
                    try{
                        Intent mIntent = new Intent(mContext, WebActivity.class);
                        mIntent.putExtra("title", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children").optJSONObject(childPosition).optString("title"));
                        mIntent.putExtra("link", mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children").optJSONObject(childPosition).optString("dest"));
                        // onClose is copied only for the three known reload actions, matched
                        // ignoring case and sent again in the fixed spelling. Any other value is
                        // dropped.
                        if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children").optJSONObject(childPosition)
                                .has("options") && mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children").optJSONObject(childPosition)
                                .optJSONObject("options").has("onClose")){
                            if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONArray("children").optJSONObject(childPosition)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadSidebar")){
                                mIntent.putExtra("onClose","$reloadSidebar");
                            }else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONArray("children").optJSONObject(childPosition)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadFeed")){
                                mIntent.putExtra("onClose","$reloadFeed");
                            }else if(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONArray("children").optJSONObject(childPosition)
                                    .optJSONObject("options").optString("onClose").equalsIgnoreCase("$reloadAll")){
                                mIntent.putExtra("onClose","$reloadAll");
                            }
                        }
                        mContext.startActivity(mIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                        Util.showMessage(mContext,"Improper Link");
                    }

                }else if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                        .optJSONArray("children").optJSONObject(childPosition)
                        .optString("type").equalsIgnoreCase("chrometab")) {
                    try{
                        // Same custom-tab setup as the feed links. launchUrl needs mContext to be
                        // an Activity, and a failed cast or any launch error falls to the
                        // ACTION_VIEW fallback.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        AppCustomTabsIntent.changeTabBarColor(mContext, builder);
                        builder.setShowTitle(true);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        customTabsIntent.launchUrl((Activity)mContext, Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children")
                                .optJSONObject(childPosition)
                                .optString("dest")));
                    }catch (Exception e){
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                    .optJSONArray("children")
                                    .optJSONObject(childPosition)
                                    .optString("dest")));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("com.android.chrome");
                            // Unlike the feed-link version, any exception here, not just
                            // ActivityNotFoundException, triggers the retry with the package
                            // cleared. A second failure reaches the outer catch and shows the
                            // message.
                            try {
                                mContext.startActivity(intent);
                            } catch (Exception ex) {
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
                } else {
                    // A web URL with any other type, including none, opens through ACTION_VIEW.
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children")
                                .optJSONObject(childPosition)
                                .optString("dest")));
                        mContext.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.showMessage(mContext, "Improper Link");
                    }

                }
            }else {
                try{
                    // A dest that the URL pattern rejects is opened only when the child has a
                    // "dest" key. A child without one does nothing and shows no message.
                    if (mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                            .optJSONArray("children").optJSONObject(childPosition).has("dest")) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse(mDrawerObject.optJSONArray("items").optJSONObject(groupPosition-1)
                                .optJSONArray("children")
                                .optJSONObject(childPosition)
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
}
