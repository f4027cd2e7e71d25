/*
 * Shows a filtered, paged feed of cards. The filter JSON and the title arrive as intent extras.
 * loadData posts the filter to the feed endpoint and turns the response items into FeedItem rows.
 * The flag field tells loadData which request to build and where the adapter places the results: 0
 * for the first load, 1 for pull-to-refresh and 2 for an older page. mLoadPage and loadedPage hold
 * the paging state that the scroll listener and the response handler share, and the handler sets
 * mLoadPage from the server's page number.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackground;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackgroundListener;
import io.zalvania.ZalvaniaPlatform.listener.RecyclerEndlessOnScrollListener;
import io.zalvania.ZalvaniaPlatform.listener.SetUpAnimationDecoratorHelper;
import io.zalvania.ZalvaniaPlatform.listener.SetUpItemTouchHelper;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.theme.AppBar;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterCardActivity extends ActionBarActivity {

	// Debugging
	private static final String TAG = "FilterCardActivity";
	// Layout Views
	private Toolbar toolbar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private JSONObject mDrawerObject;
	private Context mContext;
	private List<FeedItem> feedsList;
	private TextView mTitle;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Page numbers the server has already returned; the scroll listener skips these so a page is
	 * not appended twice.
	 */
	private ArrayList<Integer> loadedPage;
	/**
	 * Page to request when flag is 2. It is set from the "page" value of each response and then
	 * stepped down for each older page, so older pages have lower numbers.
	 */
	private int mLoadPage = 0;
	/**
	 * Request mode read by loadData and its response handler: 0 for the initial load, 1 for
	 * refresh, 2 for an older page. It stays set after a call, so a retry after re-login repeats
	 * the last mode.
	 */
	private int flag = 0;
	/**
	 * Page size sent in every request URL, and the threshold for deciding that the first page came
	 * back too short.
	 */
	private int itemsPerPage = 10;
	private List<FeedItem> mFeedsList;
	private RecyclerAdapter mAdapter;
	/**
	 * JSON filter text from the "options" extra, sent unchanged as the request body.
	 */
	private String filterString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_card);

		mContext = FilterCardActivity.this;
		loadedPage = new ArrayList<Integer>();
		feedsList = new ArrayList<FeedItem>();
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mLinearLayoutManager = new LinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);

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
			mTitle.setText(getIntent().getStringExtra("title"));
		}
		filterString = getIntent().getStringExtra("options");
		mFeedsList = new ArrayList<FeedItem>();
		mAdapter = new RecyclerAdapter(FilterCardActivity.this);
		mRecyclerView.setAdapter(mAdapter);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// The library spinner is cleared at once because loadData shows its own
						// progress dialog; flag 1 makes the results go to the top of the list.
						mSwipeRefreshLayout.setRefreshing(false);
						flag = 1;
						loadData();
					}
				});

		mRecyclerView
				.setOnScrollListener(new RecyclerEndlessOnScrollListener(
						mLinearLayoutManager) {
					// Steps back to the nearest page that has not been loaded yet
					public void getNextLoadPage() {
						mLoadPage--;
						// Recursion continues only while the page is already loaded and still
						// above 0. With loadedPage [5, 4] and mLoadPage 4, the next page is 3; if
						// every lower page was loaded, mLoadPage ends at 0.
						if (loadedPage.contains(mLoadPage) && mLoadPage > 0) {
							getNextLoadPage();
						}
					}

					@Override
					public void onLoadMore(int current_page) {
						flag = 2;
						getNextLoadPage();
						// A page of 0 or below means there is nothing older to fetch, so no
						// request is sent.
						if (mLoadPage > 0) {
							loadData();
						}
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);
					}

				});
		SetUpItemTouchHelper.setUpItemTouch(FilterCardActivity.this,
				mRecyclerView);
		SetUpAnimationDecoratorHelper
				.setUpAnimationDecorator(mRecyclerView);
		// The first load runs with flag still 0 and asks for the newest page.
		loadData();
	}

	private void loadData() {
		if (!Util.isOnline(FilterCardActivity.this)) {
			Util.showMessage(FilterCardActivity.this,
					getString(R.string.error_internet));
		} else {
			final SimpleArcDialog mDialog = new SimpleArcDialog(
					FilterCardActivity.this);
			mDialog.setConfiguration(Util.getArcConfiguration(FilterCardActivity.this));
			mDialog.setCancelable(false); // set whether the dialog is
											// cancelable or not
			mDialog.show();
			String url = "";
			// Modes 0 and 1 both fetch the latest page, e.g. /users/me/feed/last/10; mode 2 names
			// a page, e.g. /users/me/feed/3/10.
			if (flag == 0) {
				url = "/users/me/feed/last/"
						+ itemsPerPage;
			} else if (flag == 1) {
				url = "/users/me/feed/last/"
						+ itemsPerPage;
			} else if (flag == 2) {
				url = "/users/me/feed/" + mLoadPage + "/"
						+ itemsPerPage;
			}
			// If encoding fails, the entity stays null and the request is still sent.
			StringEntity entity = null;
			try {
				entity = new StringEntity(filterString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The auth token saved at login goes with each request; a 401 answer is handled in
			// onFailure.
			WebService.post(FilterCardActivity.this, url + "?filter=", entity,
					"application/json",SharedPrefsUtils.getStringPreference(FilterCardActivity.this, "AUTH_TOKEN"),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							mDialog.dismiss();
							Log.v(TAG, "onSuccess: " + new String(responseBody));
							// When AppUpgrade recognises the body as an upgrade response, it
							// handles the body and no feed items are parsed.
							if(responseBody != null && AppUpgrade.isAppUpgrade(FilterCardActivity.this, new String(responseBody))) {

							} else {
								try {
									// Only a JSONObject under "data" is parsed; any other shape
									// leaves the list unchanged and shows no message.
									if (new JSONObject(new String(responseBody))
											.get("data") instanceof JSONObject) {
										JSONObject jsonObject = new JSONObject(
												new String(responseBody))
												.getJSONObject("data");
										// The top-level page number, when present, becomes the
										// current page and is recorded, so scrolling will not
										// request it again.
										if (new JSONObject(new String(
												responseBody)).has("page")) {
											mLoadPage = new JSONObject(
													new String(responseBody))
													.getInt("page");
											loadedPage.add(mLoadPage);
										}

										int size = jsonObject.getJSONArray(
												"items").length();
										// A fresh list for each response, so the adapter receives
										// only this page's items.
										mFeedsList = new ArrayList<FeedItem>();
										for (int counter = 0; counter < size; counter++) {
											JSONObject object = jsonObject
													.getJSONArray("items")
													.getJSONObject(counter);
											FeedItem feedItem = new FeedItem();
											feedItem.set_id(object.optString("_id"));
											feedItem.setType(object.optString("type"));
											feedItem.setFormat(object.optString("format"));
											feedItem.setOrganization(object.optString("organization"));
											feedItem.setResidue(object.optString("residue"));
											feedItem.setDate(object.optString("date"));
											feedItem.setData(object.optJSONObject("data"));
											feedItem.setDismissable(object.optString("dismissable"));
											mFeedsList.add(feedItem);
										}
										if (flag == 0) {
											mAdapter.addItemAtFirst(mFeedsList);
											// A first page shorter than itemsPerPage may not fill
											// the screen, so the previous page is fetched in mode
											// 2 and appended. For example, page 5 with 4 items
											// leads to a request for page 4; nothing follows when
											// the current page is 1 or lower.
											if (mFeedsList.size() < itemsPerPage) {
												if (mLoadPage > 1) {
													mLoadPage = mLoadPage - 1;
													flag = 2;
													loadData();
												}
											}
										} else if (flag == 1) {
											// Refreshed items are placed at the top, and
											// older-page items are placed below the ones already
											// shown.
											mAdapter.addItemAtFirst(mFeedsList);
										} else if (flag == 2) {
											mAdapter.addItemAtLast(mFeedsList);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Util.showMessage(FilterCardActivity.this,
											e.getMessage());
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							mDialog.dismiss();
							Log.v(TAG, "onFailure");
							// A 401 triggers a background login, and its callback calls loadData
							// again with the same flag.
							if (statusCode == 401) {
								LoginInBackground.doLogin(mContext, new LoginInBackgroundListener() {
									@Override
									public void callback() {
										loadData();
									}
								});
							} else {
								if (error != null) {
									error.printStackTrace();
								}
								if (responseBody != null) {
									Log.v("onFailure", new String(
											responseBody));
								}
								// When the body is JSON, the server's meta.error_message is shown;
								// otherwise the throwable's message is used, and parse errors are
								// only logged.
								if (responseBody != null) {
									try {
										JSONObject jsonObject = new JSONObject(
												new String(responseBody));
										Util.showMessage(FilterCardActivity.this, jsonObject
												.getJSONObject("meta")
												.getString("error_message"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (error != null) {
									try {
										Util.showMessage(FilterCardActivity.this,
												error.getMessage());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
		}
	}
}
