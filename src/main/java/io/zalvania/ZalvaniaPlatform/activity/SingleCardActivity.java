/*
 * Shows one feed card in a list that cannot scroll, taking the card either from
 * Global.detailFeedItem or from a JSON string in the intent. onCreate and onNewIntent both run
 * setData, which rebuilds the list, toolbar and adapter each time, so a new intent replaces the
 * card shown. For a JSON card, an "action" extra of "0", "1" or "2" fires a link handler at once
 * through a throwaway TextView. Back opens MainActivity first when this screen is not part of a
 * multi-activity task of this app.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.click_listener.LinkClick;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.theme.AppBar;
import io.zalvania.ZalvaniaPlatform.util.Global;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SingleCardActivity extends ActionBarActivity {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private List<FeedItem> feedsList;
    private Context mContext;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private JSONObject mDrawerObject;
    private TextView mTitle;
    private FeedItem feedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_card);
        // Set before setData, which uses mContext for services, the layout manager and the
        // adapter.
        mContext = this;
        setData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mContext = this;
        setData(intent);
    }

    @Override
    public void onBackPressed() {
        // When this app is not the running task with at least two activities, MainActivity is
        // started before the normal back handling runs.
        if (!isForeground(getPackageName())) {
            Intent mIntent = new Intent(mContext, MainActivity.class);
            startActivity(mIntent);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Reads only the top running task: true when its top activity belongs to myPackage and it
     * holds two or more activities. Opened alone from a notification, numActivities is 1, so this
     * returns false.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage) && runningTaskInfo.get(0).numActivities >= 2;
    }

    public void setData(Intent intent) {
        // notifyId is sent as a string and must parse as a decimal int to cancel that
        // notification; this step sits outside the try below.
        if (intent.hasExtra("notifyId")) {
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(Integer.parseInt(intent.getStringExtra("notifyId")));
        }

        feedsList = new ArrayList<FeedItem>();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Both scroll directions are disabled, so the list never scrolls.
        linearLayoutManager = new LinearLayoutManager(mContext){
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppBar.changeToolBarColor(mContext, toolbar, getWindow());

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        }

        try {
            if(intent.hasExtra("FeedItem")){
                // The FeedItem extra serves only as a flag; the item itself is read from
                // Global.detailFeedItem, which the sender must set first.
                feedItem = Global.detailFeedItem;
                feedsList.add(feedItem);
            } else {
                // Only "data" is required inside the JSON; the other fields fall back to ""
                // through optString.
                JSONObject object = new JSONObject(intent.getStringExtra("data"));
                feedItem = new FeedItem();
                feedItem.set_id(object.optString("_id"));
                feedItem.setType(object.optString("type"));
                feedItem.setFormat(object.optString("format"));
                feedItem.setOrganization(object.optString("organization"));
                feedItem.setResidue(object.optString("residue"));
                feedItem.setDate(object.optString("date"));
                feedItem.setData(object.getJSONObject("data"));
                feedsList.add(feedItem);

                // Each action passes its number as both index arguments; the listener goes on a
                // TextView that is never shown, and callOnClick fires it immediately. Any other
                // action value fires nothing.
                if(intent.getStringExtra("action").equals("0")) {
                    TextView moreTextView = new TextView(mContext);
                    LinkClick.onClickLink(mContext, moreTextView, 0, feedItem, "links", 0, null);
                    moreTextView.callOnClick();
                } else if(intent.getStringExtra("action").equals("1")) {
                    TextView moreTextView = new TextView(mContext);
                    LinkClick.onClickLink(mContext, moreTextView, 1, feedItem, "links", 1, null);
                    moreTextView.callOnClick();
                } else if(intent.getStringExtra("action").equals("2")) {
                    TextView moreTextView = new TextView(mContext);
                    LinkClick.onClickLink(mContext, moreTextView, 2, feedItem, "links", 2, null);
                    moreTextView.callOnClick();
                }
            }
            // The toolbar title is the card's data.title, or "" when that key is absent.
            mTitle.setText(feedItem.getData().optString("title"));
            RecyclerAdapter adapter = new RecyclerAdapter(mContext, feedsList);
            mRecyclerView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
