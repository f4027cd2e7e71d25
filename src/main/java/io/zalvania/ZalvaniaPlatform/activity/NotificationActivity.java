/*
 * Opens a single feed item delivered by a notification. setData cancels the matching notification,
 * builds one FeedItem from the "data" extra and sets the toolbar title; for action codes 0 to 2 it
 * also fires the item's link at once. onNewIntent runs the same setup for a newly delivered
 * intent. Back navigation opens MainActivity first when the app's own activities are not beneath
 * this one.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends ActionBarActivity {

	// Layout Views
	private Toolbar toolbar;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager linearLayoutManager;
	private JSONObject mDrawerObject;
	private Context mContext;
	private List<FeedItem> feedsList;
	private TextView mTitle;
	private ActionBarDrawerToggle drawerToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		mContext = NotificationActivity.this;
		setData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mContext = NotificationActivity.this;
		// The activity is reused here, so the whole screen is rebuilt from the new intent rather
		// than from getIntent().
		setData(intent);
	}
	
	@Override
	public void onBackPressed() {
		// When isForeground is false there is no app screen to return to, so MainActivity is
		// started before the usual back handling finishes this one.
		if (!isForeground(this.getPackageName())) {
			Intent mIntent = new Intent(mContext, MainActivity.class);
			startActivity(mIntent);
			finish();
		}
		super.onBackPressed();
	}
	
	public boolean isForeground(String myPackage) {
	    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // getRunningTasks(1) returns only the top task. The check passes when that task's top
	    // activity belongs to this package and the task holds at least two activities, e.g.
	    // MainActivity below this screen.
	    List< ActivityManager.RunningTaskInfo > runningTaskInfo = am.getRunningTasks(1);

	    ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	    if(componentInfo.getPackageName().equals(myPackage) && runningTaskInfo.get(0).numActivities >= 2) return true;

	    return false;
	}
	
	public void setData(Intent intent) {
		if(intent.hasExtra("notifyId")) {
		      NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			  // The extra is a numeric string, and it must match the id the notification was
			  // posted with for cancel to remove it.
			  mNotificationManager.cancel(Integer.parseInt(intent.getStringExtra("notifyId")));
		}
		feedsList = new ArrayList<FeedItem>();
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		linearLayoutManager = new LinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		AppBar.changeToolBarColor(mContext,toolbar,getWindow());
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
			JSONObject object = new JSONObject(intent.getStringExtra("data"));
			FeedItem feedItem = new FeedItem();
			feedItem.set_id(object.optString("_id"));
			feedItem.setType(object.optString("type"));
			feedItem.setFormat(object.optString("format"));
			feedItem.setOrganization(object.optString("organization"));
			feedItem.setResidue(object.optString("residue"));
			feedItem.setDate(object.optString("date"));
			// Unlike the feed list, the item's data object is required here: a missing "data"
			// throws JSONException, which is caught and leaves the list without an adapter.
			feedItem.setData(object.getJSONObject("data"));		
			feedsList.add(feedItem);
			mTitle.setText(object.getJSONObject("data").optString("title"));
			// Action codes 0, 1 and 2 each wire a TextView that is never placed in the layout
			// through LinkClick, using the code as the index, and then click it in code, so the
			// link opens without user input. Any other code only shows the card.
			if(intent.getStringExtra("action").equals("0")) {
				TextView moreTextView = new TextView(mContext);
				LinkClick.onClickLink(mContext, moreTextView, 0, feedItem,
						"links", 0, null);
				moreTextView.callOnClick();
			} else if(intent.getStringExtra("action").equals("1")) {
				TextView moreTextView = new TextView(mContext);
				LinkClick.onClickLink(mContext, moreTextView, 1, feedItem,
						"links", 1, null);
				moreTextView.callOnClick();
			} else if(intent.getStringExtra("action").equals("2")) {
				TextView moreTextView = new TextView(mContext);
				LinkClick.onClickLink(mContext, moreTextView, 2, feedItem,
						"links", 2, null);
				moreTextView.callOnClick();
			}
			// The adapter gets a one-item list that is rebuilt on every setData call.
			RecyclerAdapter adapter = new RecyclerAdapter(mContext, feedsList);
			mRecyclerView.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}			
}
