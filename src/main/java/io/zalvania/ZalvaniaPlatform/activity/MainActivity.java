/*
 * Runs the app's main screen, which has a three-tab feed pager, a navigation drawer built from a
 * server sidebar response, and a search results list shown while the toolbar search action is
 * expanded. onCreate registers a local broadcast receiver, publishes the static context, builds
 * the pager, fetches the drawer through loadData and prepares the search list. Drawer clicks go
 * either to about, support chat and logout while the adapter's info mode is on, or to the menu
 * click helpers along with mDrawerObject. Search keeps its state in flag, mLoadPage, loadedPage
 * and mFeedsList, which setUpSearchFeed, the scroll listener and searchFeed all share, so
 * setUpSearchFeed must run before a fresh searchFeed. A 401 failure triggers a background login
 * and then repeats the same request.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.DrawerAdapter;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.adapter.ViewPagerAdapter;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackground;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackgroundListener;
import io.zalvania.ZalvaniaPlatform.click_listener.MenuChildClickListener;
import io.zalvania.ZalvaniaPlatform.click_listener.MenuGroupClickListener;
import io.zalvania.ZalvaniaPlatform.fragment.NewsFeedFragment;
import io.zalvania.ZalvaniaPlatform.listener.RecyclerEndlessOnScrollListener;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.theme.AppBar;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;
import io.zalvania.ZalvaniaPlatform.views.CustomViewPager;
import io.zalvania.ZalvaniaPlatform.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Passed to ViewPagerAdapter; its three entries line up with tab0 to tab2 and with positions 0
     * to 2 in updateView.
     */
    private String[] titles = {"NEWSFEED", "FAVORITES", "ARCHIVE"};

    /**
     * Search mode read by searchFeed. 0 reloads the newest page and inserts it at the top, 1 does
     * the same for a refresh, and 2 fetches mLoadPage and appends it. setUpSearchFeed resets it to
     * 0 and onLoadMore sets it to 2.
     */
    private int flag = 0;
    /**
     * Page size used in both search URLs and in the short-first-page check after a reload.
     */
    private int itemsPerPage = 10;
    /**
     * Threshold for the scroll-to-top button: it shows once the first visible position plus the
     * visible count reaches 5.
     */
    private int imgTopScrollItems = 5;
    /**
     * Page number taken from the "page" field of the last search response. Pagination counts it
     * down toward 1 and stops requesting at 0.
     */
    private int mLoadPage = 0;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so a
     * newer instance's value outlives an older one's destruction.
     */
    public static Context mContext;
    /**
     * Sidebar JSON after any leading $config or $setup item is removed. Drawer group n corresponds
     * to items[n - 1] because group 0 is a blank header.
     */
    private JSONObject mDrawerObject;
    private TextView mTitle;
    /**
     * Set true in onCreate and false when logout is confirmed. It is public static so other
     * classes can read it.
     */
    public static Boolean isAppOpened = false;

    private List<FeedItem> mFeedsList;
    private RecyclerAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private CustomViewPager mPager;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Three drawer structures filled in parallel by setUpDrawer. The child map is keyed by header
     * title, so two items with the same title share one entry and the later item's children
     * replace the earlier's.
     */
    private ArrayList<String> listDataHeader;
    private ArrayList<String> listDataHeaderIcon;
    private HashMap<String, List<String>> listDataChild;
    private DrawerAdapter listAdapter;
    /**
     * Pages that getNextLoadPage steps over when paginating. setUpSearchFeed gives it a new empty
     * list.
     */
    private ArrayList<Integer> loadedPage;
    private RecyclerView mSearchRecyclerView;

    /**
     * Last submitted query, reused by onLoadMore so further pages match the same text.
     */
    private String searchQuery = "";
    private View imgTopScroll;
    private SlidingTabLayout slidingTabLayout;
    private TextView tab0;
    private TextView tab1;
    private TextView tab2;
    private View tabView0;
    private View tabView1;
    private View tabView2;

    /**
     * Returns the static context, which is null before any onCreate and after the owning instance
     * is destroyed.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity go
        // through its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The leading $config sidebar item, or null when there is none. It feeds the drawer background
     * and DrawerAdapter.
     */
    private JSONObject headerConfig = null;

    /**
     * Held as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private MessageReceiver messageReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAppOpened = true;

        // Each local broadcast with this action shows the register_logged_error message on this
        // screen.
        messageReceiver = new MessageReceiver();
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("io.zalvania.ZalvaniaPlatform.broadcast"));

        setContentView(R.layout.activity_main);

        // Assigned after registration and before any helper uses it; onDestroy clears it again.
        mContext = this;

        // Resets the remembered drawer selection to 1 on each creation, which is the first real
        // group after the blank header.
        SharedPrefsUtils.setIntegerPreference(mContext, "DRAWER_SELECTED_POSITION", 1);

        mSearchRecyclerView = (RecyclerView) findViewById(R.id.search_recycler_view);
        imgTopScroll = findViewById(R.id.imgTopScroll);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.navdrawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppBar.changeToolBarColor(mContext, toolbar, getWindow());

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);

            mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            AppBar.changeToolBarTitle(mContext, mTitle);
        }

        // listAdapter is assigned only in setUpDrawer. That runs synchronously when offline, or
        // later when the sidebar request finishes.
        setUpPager();

        loadData();
        setUpSearchFeed();

        // The same string resource serves as both the open and close description. The toggle is
        // synced in onPostCreate and receives config changes and option clicks.
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(drawerToggle);

        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Group 0 is the blank header that setUpDrawer inserts, so it is ignored. In info
                // mode, groups 1, 2 and 3 open about, support chat and logout. Any group click
                // then leaves info mode and closes the drawer.
                if (groupPosition != 0) {
                    if (listAdapter.isShowInfo) {
                        if (groupPosition == 1) {
                            about();
                        } else if (groupPosition == 2) {
                            supportChat();
                        } else if (groupPosition == 3) {
                            logout();
                        }
                        listAdapter.isShowInfo = false;
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        // The selection is stored before dispatching, and notifyDataSetChanged
                        // below lets the adapter redraw it for groups with or without children.
                        SharedPrefsUtils.setIntegerPreference(mContext, "DRAWER_SELECTED_POSITION", groupPosition);
                        // Only leaf groups are dispatched and close the drawer. Groups with
                        // children stay open so the list can expand them.
                        if (listDataChild.get(listDataHeader.get(groupPosition)).size() == 0) {
                            MenuGroupClickListener.onGroupClick(mContext, mDrawerObject, expandableListView, view, groupPosition, id);
                            mDrawerLayout.closeDrawer(Gravity.START);    //Closes the Appropriate Drawer
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
                // Returning false lets ExpandableListView carry out its default expand or collapse
                // for the clicked group.
                return false;
            }
        });

        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Children of the header group and clicks made in info mode are ignored. Other
                // clicks go to MenuChildClickListener with the sidebar JSON.
                if (groupPosition != 0 && !listAdapter.isShowInfo) {
                    MenuChildClickListener.onChildClick(mContext, mDrawerObject, expandableListView, view, groupPosition, childPosition, id);
                    mDrawerLayout.closeDrawer(Gravity.START);    //Closes the Appropriate Drawer
                }
                return false;
            }
        });

        // Called last, so the welcome screen opens on top of a fully built main screen.
        showWelcome();
    }

    /**
     * Also called from the reload menu item. It replaces the pager adapter and rewires the tabs,
     * after NewsFeedFragment.resetFlag runs first.
     */
    public void setUpPager() {
        NewsFeedFragment.resetFlag();

        mPager = (CustomViewPager) findViewById(R.id.viewpager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // A limit of 3 is above the two neighbours the three pages can have, so every tab's
        // fragment stays alive while switching.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), titles));

        // Swiping is off, so pages change only through tab clicks that call updateView. When
        // onPageSelected calls updateView again, setCurrentItem receives the page that is already
        // current and does not select it a second time, so the two calls do not loop.
        mPager.setPagingEnabled(false);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Custom tab labels and underline views. updateView styles them instead of the sliding tab
        // strip.
        tab0 = (TextView) findViewById(R.id.tab0);
        tab1 = (TextView) findViewById(R.id.tab1);
        tab2 = (TextView) findViewById(R.id.tab2);

        tabView0 = findViewById(R.id.tabview0);
        tabView1 = findViewById(R.id.tabview1);
        tabView2 = findViewById(R.id.tabview2);

        tab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateView(0);
            }
        });
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateView(1);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateView(2);
            }
        });

        // Attach the view pager to the tab strip
        slidingTabLayout.setViewPager(mPager);
        // The indicator uses colorPrimary whatever the position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.colorPrimary);
            }
        });

    }

    public void about() {
        Intent mIntent = new Intent(this, AboutActivity.class);
        startActivity(mIntent);
    }

    /**
     * Sends the chat SDK the visitor's name, company and email, read from the LOGIN_USER
     * preference JSON. Placeholder strings stay in place when nothing is stored or "data" is
     * absent. If parsing fails partway, the fields already read are kept. For example, a missing
     * "partner" keeps the real name and email default while using the placeholder company.
     */
    public void setVisitorInfo() {

        String name = "User Name";
        String company_name = "Company Name";
        String email = "Email";

        try {
            if (SharedPrefsUtils.getStringPreference(mContext, "LOGIN_USER") != null) {
                JSONObject jsonObject = new JSONObject(SharedPrefsUtils.getStringPreference(mContext, "LOGIN_USER"));

                if (jsonObject != null && jsonObject.has("data")) {
                    name = jsonObject.getJSONObject("data").getString("name");
                    company_name = jsonObject.getJSONObject("data").getJSONObject("partner").getString("name");
                    email = jsonObject.getJSONObject("data").getString("email");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The chat name joins both values, for example "Ann @ Placeholder Co" when only the
        // partner lookup failed.
        VisitorInfo visitorData = new VisitorInfo.Builder()
                .name(name + " @ " + company_name)
                .email(email)
                .build();

        ZopimChat.setVisitorInfo(visitorData);
    }

    /**
     * Sets visitor info before the chat screen opens so the session carries it. It then records a
     * tracking event and starts the chat activity.
     */
    public void supportChat() {

        setVisitorInfo();

        ZopimChat.trackEvent("Clicked on sidebar support chat");

        Intent mIntent = new Intent(this, ZopimChatActivity.class);
        startActivity(mIntent);
    }

    /**
     * A null cardTitle marks a sidebar click and otherwise names the card for the tracking event.
     * A department is set only when options.department exists, and a missing title tracks as an
     * empty string.
     */
    public void departmentChat(JSONObject jsonObject, String cardTitle) {

        setVisitorInfo();

        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
                .tags("tag1", "tag2");

        if (jsonObject.has("options") && jsonObject.optJSONObject("options").has("department")) {
            config.department(jsonObject.optJSONObject("options").optString("department"));
        }

        if (cardTitle == null) {
            ZopimChat.trackEvent("Clicked on sidebar item " + jsonObject.optString("title").toLowerCase());
        } else {
            ZopimChat.trackEvent("Clicked on " + jsonObject.optString("title").toLowerCase() + " on card " + cardTitle.toLowerCase());
        }

        ZopimChatActivity.startActivity(this, config);
    }

    /**
     * Asks for confirmation first. On confirm it clears IS_LOGIN, cancels every notification from
     * this app, opens RegisterActivity and finishes every activity in this task with
     * finishAffinity.
     */
    private void logout() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setContentText("Are you sure you want to logout?")
                .setConfirmText("Yes")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog
                                .setTitleText("Logout!")
                                .setContentText("You logout sucessfully.")
                                .setConfirmText("OK")
                                .setConfirmClickListener(null)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        // The dialog is switched to the success text and then dismissed within the
                        // same click.
                        sDialog.dismiss();
                        isAppOpened = false;
                        SharedPrefsUtils.setBooleanPreference(MainActivity.this, "IS_LOGIN", false);

                        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();

                        Intent mIntent = new Intent(MainActivity.this, RegisterActivity.class);
                        startActivity(mIntent);
                        finishAffinity();
                    }
                })
                .show();
    }

    /**
     * Highlights the chosen label and shows its underline, while the other two turn grey and
     * hidden. A position outside 0 to 2 changes no styling but is still passed to the pager.
     */
    private void updateView(int position) {
        if (position == 0) {
            tab0.setTextColor(getResources().getColor(R.color.colorPrimary));
            tab1.setTextColor(getResources().getColor(R.color.darker_gray));
            tab2.setTextColor(getResources().getColor(R.color.darker_gray));

            tabView0.setVisibility(View.VISIBLE);
            tabView1.setVisibility(View.GONE);
            tabView2.setVisibility(View.GONE);
        } else if (position == 1) {
            tab0.setTextColor(getResources().getColor(R.color.darker_gray));
            tab1.setTextColor(getResources().getColor(R.color.colorPrimary));
            tab2.setTextColor(getResources().getColor(R.color.darker_gray));

            tabView0.setVisibility(View.GONE);
            tabView1.setVisibility(View.VISIBLE);
            tabView2.setVisibility(View.GONE);
        } else if (position == 2) {
            tab0.setTextColor(getResources().getColor(R.color.darker_gray));
            tab1.setTextColor(getResources().getColor(R.color.darker_gray));
            tab2.setTextColor(getResources().getColor(R.color.colorPrimary));

            tabView0.setVisibility(View.GONE);
            tabView1.setVisibility(View.GONE);
            tabView2.setVisibility(View.VISIBLE);
        }

        mPager.setCurrentItem(position);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The comparison keeps the static reference when a newer MainActivity has already replaced
        // it.
        if (mContext == this)
            mContext = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("onOptionsItemSe", " selected " + item.getItemId());
        // The drawer toggle handles the home button first. The switch below is a fallback that
        // also opens the drawer for home.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    mDrawerLayout.openDrawer(Gravity.START);
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }

            return true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the toolbar indicator match whether the drawer came back
        // open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the search action and the reload item. Expanding search resets the result list and
     * hides reload. Collapsing hides the results and the top button and shows reload again.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setUpSearchFeed();
                mSearchRecyclerView.setVisibility(View.VISIBLE);
                menu.findItem(R.id.menu_hard_lord).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchRecyclerView.setVisibility(View.GONE);
                imgTopScroll.setVisibility(View.GONE);
                menu.findItem(R.id.menu_hard_lord).setVisible(true);
                return true;
            }
        });

        // Connects the SearchView to this activity's searchable configuration from SearchManager.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Resetting first sets flag to 0 and swaps in an empty adapter, so new results
                // replace the previous search's instead of mixing with them.
                setUpSearchFeed();
                searchFeed(query);
                // Returning false leaves the SearchView to run its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Reload rebuilds the whole tab pager through setUpPager, and returning true marks the
        // click as handled.
        menu.findItem(R.id.menu_hard_lord).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.e("onMenuItemClick ", "menu_hard_lord");
                setUpPager();
                return true;
            }
        });

        return true;
    }

    /**
     * Offline, it shows an error and builds the bundled default menu with the error flag. Online,
     * it shows a non-cancellable progress dialog and requests /sidebar with the stored auth token.
     * On failure the default menu is built first, so the drawer has content while a 401 re-login
     * retries loadData and its success rebuilds the drawer.
     */
    public void loadData() {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getString(R.string.drawer_error));
            setUpDrawer(getResources().getString(R.string.drawer_defoult_menu_item), true);
        } else {
            final SimpleArcDialog mDialog = new SimpleArcDialog(this);
            mDialog.setConfiguration(Util.getArcConfiguration(this));
            mDialog.setCancelable(false);
            mDialog.show();
            WebService.get("/sidebar", SharedPrefsUtils.getStringPreference(this, "AUTH_TOKEN"), new RequestParams(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mDialog.dismiss();
                    Log.v(TAG, "onSuccess: " + new String(responseBody));

                    // The drawer is built only when AppUpgrade.isAppUpgrade returns false for the
                    // body, so an upgrade response leaves the drawer as it was.
                    if (responseBody == null || !AppUpgrade.isAppUpgrade(MainActivity.this, new String(responseBody)))
                        setUpDrawer(new String(responseBody), false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mDialog.dismiss();
                    Log.v(TAG, "onFailure");
                    setUpDrawer(getResources().getString(R.string.drawer_defoult_menu_item), true);
                    if (statusCode == 401) {
                        LoginInBackground.doLogin(mContext, new LoginInBackgroundListener() {
                            @Override
                            public void callback() {
                                loadData();
                            }
                        });
                    } else {
                        Util.showMessage(MainActivity.this, getString(R.string.drawer_error));
                        if (error != null) {
                            error.printStackTrace();
                        }
                        if (responseBody != null) {
                            Log.v(TAG, "onFailure: " + new String(responseBody));
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the three drawer structures with a blank entry at index 0. It then drops a leading
     * item typed $config or $setup (case-insensitive), keeping only $config as headerConfig. For
     * items [$config, {A, icon a}, {B, icon b, children [B1]}], the headers are ["", A, B] and the
     * children are A to [] and B to [B1]. Any exception shows an error and rebuilds from the
     * bundled default menu.
     */
    private void setUpDrawer(String responseBody, boolean isShowError) {
        /*Setting up the Navigation Drawer*/
        try {
            listDataHeader = new ArrayList<>();
            listDataHeaderIcon = new ArrayList<>();
            listDataChild = new HashMap<>();

            listDataHeader.add("");
            listDataHeaderIcon.add("");
            listDataChild.put("", new ArrayList<>());

            // Cleared here so a config from an earlier load does not survive into a response that
            // has none.
            headerConfig = null;

            JSONObject jsonObject = new JSONObject(responseBody);
            // Only the first item is checked, so a $config or $setup item in any other position is
            // listed as a normal menu entry.
            if (jsonObject.optJSONArray("items").length() > 0 && (jsonObject.optJSONArray("items").getJSONObject(0).optString("type").equalsIgnoreCase("$config") ||
                    jsonObject.optJSONArray("items").getJSONObject(0).optString("type").equalsIgnoreCase("$setup"))) {

                if (jsonObject.optJSONArray("items").getJSONObject(0).optString("type").equalsIgnoreCase("$config"))
                    headerConfig = jsonObject.optJSONArray("items").getJSONObject(0);

                // JSONArray.remove exists only from KITKAT on, so older devices rebuild the array
                // through Util.RemoveJSONArray.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    jsonObject.optJSONArray("items").remove(0);
                else
                    jsonObject.put("items", Util.RemoveJSONArray(jsonObject.optJSONArray("items"), 0));
            }

            // The white default holds until Picasso delivers the menu background image, and it is
            // reapplied on every error path.
            mDrawerList.setBackgroundColor(Color.WHITE);
            if (headerConfig != null) {
                try {
                    // An ImageView kept off screen serves only as Picasso's target, and its
                    // drawable is copied onto the list once loading succeeds. setBackground needs
                    // JELLY_BEAN, so older versions use setBackgroundDrawable.
                    final ImageView imageView = new ImageView(mContext);
                    imageView.setDrawingCacheEnabled(true);
                    if (!headerConfig.optJSONObject("options").optJSONObject("menu").optString("background").isEmpty()) {
                        Picasso.with(mContext)
                                .load(headerConfig.optJSONObject("options").optJSONObject("menu").optString("background"))
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                                            mDrawerList.setBackgroundDrawable(imageView.getDrawable());
                                        else
                                            mDrawerList.setBackground(imageView.getDrawable());
                                    }

                                    @Override
                                    public void onError() {
                                        mDrawerList.setBackgroundColor(Color.WHITE);
                                    }
                                });
                    } else {
                        mDrawerList.setBackgroundColor(Color.WHITE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mDrawerList.setBackgroundColor(Color.WHITE);
                }
            } else {
                mDrawerList.setBackgroundColor(Color.WHITE);
            }

            // Stored after the leading item is removed, so its item indices stay one behind the
            // drawer group positions.
            mDrawerObject = jsonObject;
            int size = jsonObject.getJSONArray("items").length();
            for (int counter = 0; counter < size; counter++) {/*Adding menu DrawerItems*/
                List<String> data = new ArrayList<String>();

                if (jsonObject.getJSONArray("items").getJSONObject(counter).has("children")) {
                    int subCounterSize = jsonObject.getJSONArray("items").getJSONObject(counter).getJSONArray("children").length();

                    for (int subCounter = 0; subCounter < subCounterSize; subCounter++)
                        data.add(jsonObject.getJSONArray("items").getJSONObject(counter).getJSONArray("children").getJSONObject(subCounter).getString("title"));
                }

                // getString requires both title and icon. If either is missing, a JSONException
                // sends control to the fallback in the catch block.
                listDataHeader.add(jsonObject.getJSONArray("items").getJSONObject(counter).getString("title"));
                listDataHeaderIcon.add(jsonObject.getJSONArray("items").getJSONObject(counter).getString("icon"));
                listDataChild.put(jsonObject.getJSONArray("items").getJSONObject(counter).getString("title"), data);
            }

            // isShowError is passed to the adapter so it can mark the drawer as holding the
            // fallback menu.
            listAdapter = new DrawerAdapter(this, listDataHeader,
                    listDataHeaderIcon, listDataChild, headerConfig, isShowError);

            // setting list adapter
            mDrawerList.setAdapter(listAdapter);

        } catch (Exception e) {
            e.printStackTrace();
            Util.showMessage(this, getString(R.string.drawer_error));
            setUpDrawer(getResources().getString(R.string.drawer_defoult_menu_item), true);
        }
    }

    /**
     * Resets search state and binds a new empty adapter, hides the top button and pointing its
     * click at position 0, and installs the paginating scroll listener. It runs on creation, on
     * expanding search and before each submit.
     */
    public void setUpSearchFeed() {

        flag = 0;
        loadedPage = new ArrayList<>();
        mFeedsList = new ArrayList<FeedItem>();
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mSearchRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new RecyclerAdapter(mContext, mFeedsList);
        mSearchRecyclerView.setAdapter(mAdapter);
        imgTopScroll.setVisibility(View.GONE);

        imgTopScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLinearLayoutManager.smoothScrollToPosition(mSearchRecyclerView, null, 0);
            }
        });

        mSearchRecyclerView.setOnScrollListener(new RecyclerEndlessOnScrollListener(mLinearLayoutManager) {
            // Steps mLoadPage down by one and keeps stepping while the page is in loadedPage and
            // above 0. With mLoadPage 5 and loadedPage [4], it stops at 3.
            public void getNextLoadPage() {
                mLoadPage--;
                if (loadedPage.contains(mLoadPage) && mLoadPage > 0)
                    getNextLoadPage();
            }

            // current_page is not used. The next page comes from mLoadPage instead, and once it
            // reaches 0 no further request is made.
            @Override
            public void onLoadMore(int current_page) {
                flag = 2;
                getNextLoadPage();
                if (mLoadPage > 0)
                    searchFeed(searchQuery);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = mLinearLayoutManager.getChildCount();
                int pastVisibleItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                // With first visible position 2 and 4 rows visible, 2 + 4 = 6 reaches 5, so the
                // button shows.
                if ((pastVisibleItems + visibleItemCount) >= imgTopScrollItems) {
                    imgTopScroll.setVisibility(View.VISIBLE);
                } else {
                    imgTopScroll.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Remembers the query and, when online, requests a page whose path depends on flag. With flag
     * 2 and mLoadPage 3 the URL is /users/me/feed/3/10 with the Uri-encoded query as the text
     * parameter. A non-cancellable dialog stays up until the response arrives.
     */
    public void searchFeed(String query) {
        this.searchQuery = query;
        if (!Util.isOnline(mContext)) {
            Util.showMessage(mContext, getString(R.string.error_internet));
        } else {
            final SimpleArcDialog mDialog = new SimpleArcDialog(mContext);
            mDialog.setConfiguration(Util.getArcConfiguration(mContext));
            mDialog.setCancelable(false);
            mDialog.show();

            String url = "";
            if (flag == 0) {/*page reload*/
                url = "/users/me/feed/last/" + itemsPerPage;
            } else if (flag == 1) {/*for swipe to refresh*/
                url = "/users/me/feed/last/" + itemsPerPage;
            } else if (flag == 2) {/*pagination*/
                url = "/users/me/feed/" + mLoadPage + "/" + itemsPerPage;
            }
            WebService.get(url + "?text=" + Uri.encode(query), SharedPrefsUtils.getStringPreference(this, "AUTH_TOKEN"), new RequestParams(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mDialog.dismiss();
                    Log.v(TAG, "onSuccess: " + new String(responseBody));

                    // Unless AppUpgrade takes the response, mFeedsList is rebuilt from this
                    // response alone. An object "data" supplies the items and may update
                    // mLoadPage, while an empty array "data" shows the no-results message.
                    if (responseBody == null || !AppUpgrade.isAppUpgrade(MainActivity.this, new String(responseBody))) {
                        try {
                            mFeedsList = new ArrayList<>();
                            if (new JSONObject(new String(responseBody)).get("data") instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("data");
                        /*Current page number*/
                                if (new JSONObject(new String(responseBody)).has("page"))
                                    mLoadPage = new JSONObject(new String(responseBody)).getInt("page");

                                int size = jsonObject.getJSONArray("items").length();
                                for (int counter = 0; counter < size; counter++) {
                                    JSONObject object = jsonObject.getJSONArray("items").getJSONObject(counter);
                                    FeedItem item = new FeedItem();
                                    // The opt getters leave a missing field as an empty string, or
                                    // null for the data object, so one item lacking a field does
                                    // not stop the page.
                                    item.set_id(object.optString("_id"));
                                    item.setType(object.optString("type"));
                                    item.setFormat(object.optString("format"));
                                    item.setOrganization(object.optString("organization"));
                                    item.setResidue(object.optString("residue"));
                                    item.setDate(object.optString("date"));
                                    item.setData(object.optJSONObject("data"));
                                    item.setDismissable(object.optString("dismissable"));
                                    mFeedsList.add(item);
                                }
                            } else if (new JSONObject(new String(responseBody)).get("data") instanceof JSONArray) {
                                if (new JSONObject(new String(responseBody)).getJSONArray("data").length() == 0)
                                    Util.showMessage(mContext, getString(R.string.no_results_were_found));
                            }

                            if (flag == 0) {

                                // A reload puts the newest page at the top of the list.
                                mAdapter.addItemAtFirst(mFeedsList);
                                // A first page shorter than itemsPerPage (say 4 items of 10) with
                                // an older page still present (mLoadPage 3) chains straight into
                                // page 2 in pagination mode, so the screen fills without the user
                                // having to scroll.
                                if (mFeedsList.size() < itemsPerPage && mLoadPage > 1) {
                                    mLoadPage--;
                                    flag = 2;
                                    searchFeed(query);
                                }
                            } else if (flag == 1) {
                                mAdapter.addItemAtFirst(mFeedsList);
                            } else if (flag == 2) {
                                mAdapter.addItemAtLast(mFeedsList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response shows the parser's message to the user instead
                            // of changing the list.
                            Util.showMessage(mContext, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mDialog.dismiss();
                    Log.v(TAG, "onFailure");
                    // After a 401, the background login repeats the same query with whatever flag
                    // and mLoadPage hold when the callback runs.
                    if (statusCode == 401) {
                        LoginInBackground.doLogin(mContext, new LoginInBackgroundListener() {
                            @Override
                            public void callback() {
                                searchFeed(query);
                            }
                        });
                    } else {
                        if (error != null)
                            error.printStackTrace();
                        if (responseBody != null)
                            Log.v("onFailure", new String(responseBody));

                        // Shows meta.error_message from a JSON error body, or else the Throwable's
                        // message. A body that is not such JSON is only logged.
                        try {
                            if (responseBody != null) {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                Util.showMessage(mContext, jsonObject.getJSONObject("meta").getString("error_message"));
                            } else if (error != null)
                                Util.showMessage(mContext, error.getMessage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The first-time flag is stored per user by prefixing the key with the stored email, as in
     * "<email>_IS_FIRST_TIME". Without a stored email the flag is not read and stays true, so the
     * welcome screen opens on every creation. The zero transitions show it with no animation.
     */
    private void showWelcome() {
        String pref_key = "IS_FIRST_TIME";
        Boolean isFirstTime = true;
        // prefix the pref_key with the logged in user's email
        String loggedInUserEmail = SharedPrefsUtils.getStringPreference(mContext, "LOGIN_USER_EMAIL");
        if (loggedInUserEmail != null && loggedInUserEmail.length() > 0) {
            pref_key = loggedInUserEmail + "_" + pref_key;
            isFirstTime = SharedPrefsUtils.getBooleanPreference(this, pref_key, true);
        }
        if (isFirstTime) {
            Intent intent = new Intent(this, WelcomeScreenActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles the local broadcast registered in onCreate by showing the logged-in error message on
     * this activity.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Util.showMessage(MainActivity.this, getString(R.string.register_logged_error));
        }
    }
}
