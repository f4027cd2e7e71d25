/*
 * Robolectric tests of the main screen: the drawer built from the server's sidebar, the default
 * menu used when that fails, the info toggle, tabs, search, web pages that reload on close, the
 * video row, the theme and the first-run welcome and onboarding. open fills the main and drawer
 * fields, and the helpers row, colour and tap read them. A test that relaunches MainActivity must
 * reassign both fields. tap goes through ExpandableListView's own click handling and returns the
 * next intent the app started, which a test may then launch through Host. count counts only GET
 * requests, so POSTed filter requests to the same path never add to it.
 */
package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import io.zalvania.ZalvaniaPlatform.activity.AboutActivity;
import io.zalvania.ZalvaniaPlatform.activity.EmbeddedVideoPlayerActivity;
import io.zalvania.ZalvaniaPlatform.activity.FilterCardActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.OnboardScreensActivity;
import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.activity.SplashActivity;
import io.zalvania.ZalvaniaPlatform.activity.WebActivity;
import io.zalvania.ZalvaniaPlatform.activity.WelcomeScreenActivity;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.views.SlidingTabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import server.PlatformServer;

public class MainScreenTest extends AppTest {

    /**
     * Suffix of the newest-page feed request. It is used with count to see how often the feed was
     * reloaded.
     */
    private static final String FEED = "/users/me/feed/last/10";
    /**
     * Set by open and reassigned when a test launches a fresh MainActivity, so row, colour and tap
     * act on the current screen.
     */
    private MainActivity main;
    private ExpandableListView drawer;

    /** Ana, past her first run, on the main screen with the server's drawer loaded. */
    private void open() {
        main = openMain();
        drawer = main.findViewById(R.id.navdrawer);
        // Ten groups is the server's full menu, header row included. Fewer would mean the default
        // menu or a list still loading.
        assertTrue(Host.waitFor(() -> groups() == 10));
    }

    private int groups() {
        // Gives 0 while the list has no adapter, so waitFor can poll before the menu arrives.
        return drawer.getExpandableListAdapter() == null ? 0 : drawer.getExpandableListAdapter().getGroupCount();
    }

    /** The drawer row of a group as the list shows it now. */
    private View row(int group) {
        // Lets pending layout run so the child views match the adapter before one is picked.
        passTime(100);
        // Turns the group's flat position into an index among the views on screen by subtracting
        // the first visible position. A row scrolled out of view gives null.
        return drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - drawer.getFirstVisiblePosition());
    }

    private int colour(int group) {
        // The row title's text colour is what shows the selection highlight.
        return ((TextView) row(group).findViewById(R.id.lblListHeader)).getCurrentTextColor();
    }

    /** Taps a drawer row (child -1: the group's own row) through the list's click path; the intent it started. */
    private Intent tap(int group, int child) {
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        if (child >= 0) {
            // A child has a flat position only once its group is expanded, so the group is
            // expanded before packing the child position.
            drawer.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        // performItemClick maps the flat position back to a group or child and runs the list's
        // click handling. No view or id is needed for that.
        drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
        passTime(100);
        // Null when the tap started no activity.
        return Host.nextStarted();
    }

    private static String started(Intent intent) {
        // An implicit intent has no component, so it is shown as its action and data string
        // separated by a space.
        return intent.getComponent() == null ? intent.getAction() + " " + intent.getDataString() : intent.getComponent().getClassName();
    }

    private static int count(String path) {
        int n = 0;
        for (PlatformServer.Request r : PlatformServer.requests()) {
            // Counts only GET requests whose path ends with the suffix.
            n += r.path.endsWith(path) && "GET".equals(r.method) ? 1 : 0;
        }
        return n;
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void drawerShowsTheServersMenuAndOpensAFilter() throws Exception {
        open();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        View header = row(0);
        assertEquals("Zalvania Demo Co.", text(header, R.id.txtName));
        assertEquals("Members area", text(header, R.id.txtType));
        assertEquals(View.GONE, header.findViewById(R.id.ly_error).getVisibility());
        // The $config item is the header, not a row.
        assertEquals("Newsfeed", text(row(1), R.id.lblListHeader));
        Host.idle(1500);
        Host.screenshot(main, "main-drawer");

        // Group 2 is a filter row, and its intent carries the filter options as an extra.
        Intent filter = tap(2, -1);
        assertEquals(FilterCardActivity.class.getName(), started(filter));
        Activity events = Host.launch(filter);
        assertEquals("Events", text(events, R.id.toolbar_title));
        // Waits until the last newest-page request is a POST, which is the filter screen's
        // request.
        assertTrue(Host.waitFor(() -> "POST".equals(PlatformServer.lastRequest(FEED).method)));
        // Re-serialising both sides through JSONObject makes the comparison ignore differences in
        // spacing between the extra and the request body.
        assertEquals(new JSONObject(filter.getStringExtra("options")).toString(),
                new JSONObject(PlatformServer.lastRequest(FEED).body).toString());
        // The highlight follows the selection.
        assertEquals(Color.parseColor("#4285f4"), colour(2));
        assertEquals(Color.parseColor("#37474F"), colour(1));
    }

    @Test
    public void drawerRowsOpenWhatTheirTypeSays() {
        open();
        // Group numbers below name rows by their place in the server's menu. The feed row opens
        // nothing.
        assertNull(tap(1, -1)); // $feed: nothing to open
        assertEquals(WebActivity.class.getName(), started(tap(4, -1)));
        assertEquals("android.intent.action.VIEW https://platform.example/benefits", started(tap(5, -1)));
        Intent video = tap(6, -1);
        assertEquals("https://api.platform.example/media/training.mp4", video.getStringExtra("VideoURI"));
        Intent chat = tap(7, -1);
        assertEquals(ZopimChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("HR", chat.getStringExtra(ZopimChatActivity.EXTRA_DEPARTMENT));
        assertEquals("android.intent.action.VIEW https://platform.example/", started(tap(8, -1)));
        // Children of Guides and Help.
        assertEquals("Safety updates", tap(3, 1).getStringExtra("title"));
        // The onClose value is passed on in the web page's intent.
        assertEquals("$reloadSidebar", tap(3, 2).getStringExtra("onClose"));
        assertEquals("android.intent.action.VIEW https://platform.example/policies", started(tap(3, 3)));
        assertEquals(EmbeddedVideoPlayerActivity.class.getName(), started(tap(3, 4)));
        assertEquals("Support", tap(9, 0).getStringExtra(ZopimChatActivity.EXTRA_DEPARTMENT));
        assertEquals("android.intent.action.VIEW mailto:support@platform.example", started(tap(9, 1)));
    }

    @Test
    public void withoutTheServersMenuTheDefaultMenuShowsWithRetry() {
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the online network info so the shadow can be put back online for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        // A fresh MainActivity builds its drawer while offline. The fields are reassigned so the
        // helpers read this screen.
        main = (MainActivity) Host.launch(new Intent(app, MainActivity.class));
        drawer = main.findViewById(R.id.navdrawer);
        assertEquals(app.getString(R.string.drawer_error), dialogText());
        // Four groups, header included, is the default menu.
        assertEquals(4, groups());
        assertEquals("Home", text(row(1), R.id.lblListHeader));
        View header = row(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.ly_error).getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        passTime(1000);
        Host.screenshot(main, "drawer-default");

        shadowOf(cm).setActiveNetworkInfo(online);
        header.findViewById(R.id.try_again).performClick();
        // After the online retry the server's ten groups replace the default menu.
        assertTrue(Host.waitFor(() -> groups() == 10));
        // The header is fetched again because the list rebuilt its rows after the reload.
        assertEquals(View.GONE, row(0).findViewById(R.id.ly_error).getVisibility());

        // A refused request also falls back.
        PlatformServer.removeOrg("0grlyg");
        // With the org removed, the server refuses the request, and this also makes the drawer
        // fall back to the four default groups.
        row(0).findViewById(R.id.try_again).performClick();
        assertTrue(Host.waitFor(() -> groups() == 4));
    }

    @Test
    public void infoArrowSwitchesToAboutChatAndLogout() {
        open();
        // The info arrow toggles the groups between the menu and About, Support Chat and Logout.
        // The fourth group's row is hidden in that mode.
        row(0).findViewById(R.id.imgInfo).performClick();
        assertEquals("About", text(row(1), R.id.lblListHeader));
        assertEquals("Support Chat", text(row(2), R.id.lblListHeader));
        assertEquals("Logout", text(row(3), R.id.lblListHeader));
        assertEquals(View.GONE, row(4).getVisibility());
        row(0).findViewById(R.id.imgInfo).performClick();
        assertEquals("Newsfeed", text(row(1), R.id.lblListHeader));

        row(0).findViewById(R.id.imgInfo).performClick();
        // Opens the info mode again, since the previous toggle returned to the menu.
        Intent aboutIntent = tap(1, -1);
        assertEquals(AboutActivity.class.getName(), started(aboutIntent));
        Activity about = Host.launch(aboutIntent);
        assertEquals("Zalvania Demo Co.", text(about, R.id.about_organization));
        Host.screenshot(about, "about");
        assertEquals("Events", text(row(2), R.id.lblListHeader)); // back to the menu after a tap

        row(0).findViewById(R.id.imgInfo).performClick();
        Activity chat = Host.launch(tap(2, -1));
        // The chat screen's visitor text is found by its view tag and shows the user's name,
        // organisation and email.
        String visitor = ((TextView) chat.getWindow().getDecorView().findViewWithTag("visitor")).getText().toString();
        assertEquals("Name: Ana Costa @ Northwind Logistics\nEmail: ana@example.com", visitor);
        Host.screenshot(chat, "support-chat");

        row(0).findViewById(R.id.imgInfo).performClick();
        // The logout row starts nothing by itself. It only asks for confirmation in a dialog.
        assertNull(tap(3, -1));
        assertEquals("Are you sure you want to logout?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(RegisterActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Default true, so this needs an explicit false stored at logout.
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", true));
    }

    @Test
    public void aClosedMainScreenLeavesTheAppsMessagesToTheOpenOne() {
        open();
        new Instrumentation().callActivityOnDestroy(main); // the system closes it
        Host.launch(new Intent(app, MainActivity.class));
        // create alone runs the splash's onCreate, which here triggers the message.
        Robolectric.buildActivity(SplashActivity.class).create(); // the app opened again: a message, and the splash closes
        passTime(100);
        String message = app.getString(R.string.register_logged_error);
        // Exactly one matching dialog means the destroyed main screen showed none and the open one
        // showed it once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof SweetAlertDialog
                && message.equals(text(dialog.getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.content_text))).count());
    }

    @Test
    public void tabsSwitchPagesAndRefreshReloadsTheFeed() {
        open();
        TextView tab0 = main.findViewById(R.id.tab0);
        TextView tab2 = main.findViewById(R.id.tab2);
        int primary = app.getResources().getColor(R.color.colorPrimary);
        // Tab 2 moves the pager to page 2, colours its label with the primary colour and swaps
        // which tab indicator view is visible.
        tab2.performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(primary, tab2.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.darker_gray), tab0.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabview2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tabview0).getVisibility());

        // The pager's strip draws its bar under the selected tab in the colorizer's colour.
        SlidingTabLayout strip = main.findViewById(R.id.sliding_tabs);
        // The strip is measured and laid out by hand at exactly 300 by 60 so it draws at a known
        // size, whatever the window's layout.
        strip.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 300, 60);
        Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        // Pixel (250, 59) is on the bottom row, near the right end, under tab 2, where the
        // selection bar is drawn.
        assertEquals(primary, bitmap.getPixel(250, 59));

        tab0.performClick();
        // Back on tab 0 the feed loads once. The refresh menu action must then cause a second GET.
        assertTrue(Host.waitFor(() -> count(FEED) == 1));
        // performIdentifierAction returns true only if the item's action was handled.
        assertTrue(menu().performIdentifierAction(R.id.menu_hard_lord, 0));
        assertTrue(Host.waitFor(() -> count(FEED) == 2));
    }

    @Test
    public void searchListsMatchesPagesFurtherAndSaysWhenNothingMatches() {
        open();
        MenuItem search = menu().findItem(R.id.menu_search);
        RecyclerView list = main.findViewById(R.id.search_recycler_view);
        search.expandActionView();
        assertEquals(View.VISIBLE, list.getVisibility());
        // While search is open, the refresh item is hidden, and it comes back when search
        // collapses.
        assertFalse(menu().findItem(R.id.menu_hard_lord).isVisible());

        SearchView query = (SearchView) search.getActionView();
        query.setQuery("e", true); // 23 cards: the last page (3) is short, so page 2 follows
        // 3 + 10 = 13 cards after the first two pages of results.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 13));
        // The search term is sent as the query string of the page request.
        assertEquals("text=e", PlatformServer.lastRequest("/users/me/feed/2/10").query);
        passTime(100);
        Host.screenshot(main, "search");
        // Scrolls up to 20 times, 2000 px each, and stops as soon as the count moves past 13,
        // meaning the next page was requested.
        for (int i = 0; i < 20 && list.getAdapter().getItemCount() == 13; i++) {
            list.scrollBy(0, 2000);
            Host.idle(100);
        }
        // 13 + 10 = 23, which is all the matching cards.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 23));

        query.setQuery("zzz", true);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
        // A query with no matches ends in the no-results dialog.
        assertEquals(app.getString(R.string.no_results_were_found), dialogText());

        search.collapseActionView();
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(menu().findItem(R.id.menu_hard_lord).isVisible());
    }

    @Test
    public void webPageShowsItsLinkAndReloadsTheMainScreenOnClose() {
        open();
        Intent profile = tap(4, -1); // onClose $reloadAll
        WebActivity web = (WebActivity) Host.launch(profile);
        assertEquals("My profile", text(web, R.id.toolbar_title));
        assertEquals("https://platform.example/profile", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        Host.screenshot(web, "web");
        // The feed has loaded once by the time the web page is open, before any reload on close.
        assertTrue(Host.waitFor(() -> count(FEED) == 1));
        web.finish();
        // Closing a page marked $reloadAll fetches both the sidebar (second time) and the feed
        // (second time).
        assertTrue(Host.waitFor(() -> count("/sidebar") == 2 && count(FEED) == 2));

        Host.launch(tap(3, 2)).finish(); // $reloadSidebar
        assertTrue(Host.waitFor(() -> count("/sidebar") == 3));
        Host.launch(tap(9, 2)).finish(); // $reloadFeed
        assertTrue(Host.waitFor(() -> count(FEED) == 3));
        // The $reloadFeed close left the sidebar count at 3, so it reloads only the feed.
        assertEquals(3, count("/sidebar"));
    }

    @Test
    public void videoRowPlaysItsVideo() {
        open();
        Activity player = Host.launch(tap(6, -1));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals("https://api.platform.example/media/training.mp4", video.getVideoURIString());
        // The player has already started the video it was handed.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void themeComesFromTheOrgConfig() {
        open();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar colour and title come from the org config rather than the app's resources.
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Zalvania", text(toolbar, R.id.toolbar_title));
        Intent tab = tap(5, -1);
        // The custom tab intent opened for an external link gets the same toolbar colour.
        assertEquals(Color.parseColor("#1565C0"), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertTrue(Host.waitFor(() -> PlatformServer.lastRequest("/media/logo.png") != null
                && PlatformServer.lastRequest("/media/login_logo.png") != null));
        Host.screenshot(main, "main");
    }

    @Test
    public void firstRunShowsWelcomeAndOnboardingOnce() {
        // loadConfig and signIn run without the first-run flag stored for this user, so login
        // starts the welcome screen.
        loadConfig();
        signIn("ana@example.com", "ana12345");
        Activity welcome = Host.launch(expectStarted(WelcomeScreenActivity.class));
        assertEquals("Welcome to Zalvania", text(welcome, R.id.headline));
        assertEquals("News, guides and help from your organisation, all in one place.", text(welcome, R.id.body));
        Host.idle(1000);
        Host.screenshot(welcome, "welcome");
        welcome.findViewById(R.id.btnContinue).performClick();
        assertTrue(welcome.isFinishing());

        Activity onboard = Host.launch(expectStarted(OnboardScreensActivity.class));
        ViewPager pager = onboard.findViewById(R.id.pager);
        TabLayout dots = onboard.findViewById(R.id.tabDots);
        // Three dots, one per onboarding page.
        assertEquals(3, dots.getTabCount());
        assertEquals("Your news feed", text(onboard, R.id.onboard_headline));
        assertEquals("The latest cards from your organisation, newest first.", text(onboard, R.id.onboard_text));
        Host.idle(1000);
        Host.screenshot(onboard, "onboard");
        onboard.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The dots follow the pager to page 1.
        assertTrue(dots.getTabAt(1).isSelected());
        ((ViewGroup) dots.getChildAt(0)).getChildAt(2).performClick(); // the tabs' strip
        assertEquals(2, pager.getCurrentItem());
        onboard.findViewById(R.id.btnNext).performClick(); // the last page: done
        assertTrue(onboard.isFinishing());
        // The first-run flag is stored per user, under the user's email followed by
        // "_IS_FIRST_TIME".
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "ana@example.com_IS_FIRST_TIME", true));

        Host.launch(new Intent(app, MainActivity.class));
        passTime(100);
        // With the flag now false, opening the main screen again starts neither welcome nor
        // onboarding.
        assertNull(Host.nextStarted());
    }

    @Test
    public void skipEndsOnboardingForThatUserOnly() {
        loadConfig();
        // Sets a different user's email as the logged-in user, so skipping onboarding must write
        // only that user's flag.
        SharedPrefsUtils.setStringPreference(app, "LOGIN_USER_EMAIL", "eva@example.com");
        Activity onboard = Robolectric.buildActivity(OnboardScreensActivity.class).setup().get();
        onboard.findViewById(R.id.btnSkip).performClick();
        assertTrue(onboard.isFinishing());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "eva@example.com_IS_FIRST_TIME", true));
        // With a default of true, this passes while the first user's flag is unset or true.
        // Skipping did not touch it.
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "ana@example.com_IS_FIRST_TIME", true));
    }
}
