/*
 * Robolectric tests that drive the news feed, favourites, archive and filtered feed screens
 * against PlatformServer. They check which feed pages get requested, in what order, how cards are
 * merged, and what the screens show on an empty or failed answer. The helpers read a list's
 * RecyclerAdapter, wait until a list holds an exact number of cards, fire pull-to-refresh by
 * calling the refresh listener directly, and trim the recorded feed request paths to their user
 * part. Every test but the last opens the main screen and then advances the main looper through
 * Host while the server answers on other threads. The last test calls RecyclerAdapter's merge
 * methods on plain FeedItems, with no server at all.
 */
package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.zalvania.ZalvaniaPlatform.activity.FilterCardActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.click_listener.MenuGroupClickListener;
import io.zalvania.ZalvaniaPlatform.fragment.ArchiveFragment;
import io.zalvania.ZalvaniaPlatform.fragment.FavoritesFragment;
import io.zalvania.ZalvaniaPlatform.fragment.NewsFeedFragment;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.PlatformServer;

/** The news feed, favourites and archive tabs, the filtered feed. */
@Config(qualifiers = "w360dp-h720dp")
public class FeedTest extends AppTest {

    /**
     * Casts whatever adapter the list holds. Before the fragment has set one this returns null, so
     * callers must first wait on count.
     */
    static RecyclerAdapter adapter(RecyclerView rv) {
        return (RecyclerAdapter) rv.getAdapter();
    }

    /**
     * Gives 0 while no adapter is attached, so wait conditions can poll a list that is not yet
     * populated without throwing.
     */
    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /**
     * optString returns an empty string instead of throwing when a card's data has no title, so a
     * missing title shows up as a failed equality.
     */
    static String title(RecyclerView rv, int position) {
        return adapter(rv).getFeedItem(position).getData().optString("title");
    }

    /**
     * Requires a LinearLayoutManager. It gives -1 when no item is visible.
     */
    static int firstVisible(RecyclerView rv) {
        return ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The screen's card list once it holds that many cards. */
    static RecyclerView loaded(View root, int cards) {
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        // Waits for exactly this count, so a list that overshoots fails too. The message is built
        // before the wait starts, so it shows the count the list had at that point.
        assertTrue("cards: " + count(rv), Host.waitFor(() -> count(rv) == cards));
        // A short extra run of the looper lets work posted after the last cards arrived finish
        // before callers scroll or read positions.
        Host.idle(300);
        return rv;
    }

    /** Whether the feed was asked again with a renewed token: not the expired one, though not always the
     *  one stored last, since another screen may log in again meanwhile. */
    private static boolean retriedWithNewToken(String token) {
        // Takes the Authorization header of the latest request the server recorded on a feed path.
        // With the expired token "abc", "Bearer abc" gives false, "Bearer xyz" gives true, and a
        // request with no header gives false.
        String sent = PlatformServer.lastRequest("/users/me/feed/").header("Authorization");
        return sent != null && !sent.equals("Bearer " + token);
    }

    /** Pulls the list down: the SwipeRefreshLayout calls its listener (its release animation, which
     *  would call it, only ends when drawn on a screen). */
    static void pull(View root) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if the support library's SwipeRefreshLayout
        // has no field of that name, and the test then fails with a ReflectiveOperationException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Lifts Java's access check so get can read the field. If no listener was ever set, get
        // returns null and the onRefresh call throws NullPointerException.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /**
     * Keeps the server's recording order and only paths containing "/feed/", then cuts each from
     * "/users/" on so the org prefix drops away. For example, /api/v1/orgs/X/users/me/feed/2/10
     * becomes /users/me/feed/2/10.
     */
    static List<String> feedRequests() {
        return PlatformServer.requests().stream().map(r -> r.path).filter(p -> p.contains("/feed/"))
                .map(p -> p.substring(p.indexOf("/users/"))).collect(Collectors.toList());
    }

    /**
     * Scrolls 30 steps of 600 px, 18000 px in all, with passTime(50) after each step so work
     * posted by the scroll can run before the next one.
     */
    private static void scrollDown(RecyclerView rv) {
        for (int i = 0; i < 30; i++) {
            rv.scrollBy(0, 600);
            passTime(50);
        }
    }

    /**
     * Traces the counts: 4 + 10 = 14 at start, plus 1 newer card after the pull makes 15, plus
     * page 1's 10 makes 25. The final request list shows that the second scroll asked for nothing
     * more.
     */
    @Test
    public void newsFeedPagesBackOnScrollAndPutsNewCardsOnTopOnRefresh() throws Exception {
        MainActivity main = openMain();
        View page = NewsFeedFragment.getInstance(0).getView();
        // The newest page (3) has 4 cards, so page 2 follows at once.
        RecyclerView rv = loaded(page, 14);
        assertEquals(Arrays.asList("/users/me/feed/last/10", "/users/me/feed/2/10"), feedRequests());
        assertEquals("Gift cards are here", title(rv, 0));
        Host.idle(1000); // the images load
        Host.screenshot(main, "feed");

        // Copies the first server card so the new one keeps its other fields but gets its own id
        // and date, while the original map stays as it was.
        Map<String, Object> newer = new HashMap<>(PlatformServer.feed().get(0));
        newer.put("_id", "6650a1f000000000000000ff");
        newer.put("date", "2027-01-01T08:00:00.000Z");
        PlatformServer.feed().add(newer);
        pull(page);
        loaded(page, 15);
        // The card added last on the server now heads the list, so the refresh put the newer card
        // on top rather than at the end.
        assertEquals("6650a1f000000000000000ff", adapter(rv).getFeedItem(0).get_id());

        // The refresh got page 3 again: scrolling down skips the loaded page 2, loads page 1, then stops.
        scrollDown(rv);
        loaded(page, 25);
        // A second full scroll after page 1 shows whether any further page is asked for; the
        // assertion below allows none.
        scrollDown(rv);
        assertEquals(Arrays.asList("/users/me/feed/last/10", "/users/me/feed/2/10", "/users/me/feed/last/10",
                "/users/me/feed/1/10"), feedRequests());
        // Counting distinct ids against 25 proves that reloading the newest page added no card
        // twice.
        assertEquals(25, adapter(rv).getFeedItemList().stream().map(FeedItem::get_id).distinct().count());

        View top = page.findViewById(R.id.imgTopScroll);
        // The scroll-to-top button is visible only because the list was scrolled away from its
        // first card.
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        // A second of looper time lets the scroll back to the top finish before the first visible
        // position is read.
        Host.idle(1000);
        assertEquals(0, firstVisible(rv));
    }

    /**
     * The server's cards are removed before the main screen opens, so the very first load finds
     * nothing. The retry is then tried offline and online.
     */
    @Test
    public void emptyOrOfflineFeedShowsTheErrorLayoutWhoseRetryReloads() throws Exception {
        // Keeps a copy of the cards so they can be given back to the server before the last retry.
        List<Map<String, Object>> cards = new ArrayList<>(PlatformServer.feed());
        PlatformServer.feed().clear();
        MainActivity main = openMain();
        View page = NewsFeedFragment.getInstance(0).getView();
        View error = page.findViewById(R.id.ly_error);
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.no_results_were_found), dialogText());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network info before going offline, so the shadow can be put back
        // online further down.
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        page.findViewById(R.id.try_again).performClick();
        assertEquals(app.getString(R.string.error_internet), dialogText());
        // The offline retry leaves the error layout showing.
        assertEquals(View.VISIBLE, error.getVisibility());

        PlatformServer.feed().addAll(cards);
        shadowOf(cm).setActiveNetworkInfo(online);
        page.findViewById(R.id.try_again).performClick();
        loaded(page, 14);
        // After a successful reload the error layout is hidden again.
        assertEquals(View.GONE, error.getVisibility());
    }

    /**
     * The first expiry is survived through an automatic login and a retried request. After the
     * server's password changes, the same automatic login is refused and the user is logged out.
     */
    @Test
    public void expiredTokenLogsInAgainAndRetriesWhileARefusedLoginLogsOut() throws Exception {
        openMain();
        View page = NewsFeedFragment.getInstance(0).getView();
        loaded(page, 14);
        // The token is read before expiry so the retry can be recognised by carrying a different
        // one.
        String token = pref("AUTH_TOKEN");
        PlatformServer.expireTokens();
        pull(page);
        assertTrue(Host.waitFor(() -> retriedWithNewToken(token)));
        assertEquals("Authentication Token Refreshed", ShadowToast.getTextOfLatestToast());
        loaded(page, 14);

        // The password the app stored no longer matches, so its automatic login is refused.
        PlatformServer.setPassword("ana@example.com", "changed99");
        PlatformServer.expireTokens();
        pull(page);
        expectStarted(RegisterActivity.class);
        // The default passed is true, so this passes only if false was actually stored, not if the
        // key is simply missing.
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", true));
    }

    /**
     * Favourites load by a POST to feed page 0 of 10. The archive loads from a static JSON file on
     * the server, which is requested exactly once.
     */
    @Test
    public void favouritesAndArchiveLoadTheirCardsOnPull() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.tab1).performClick();
        View favourites = FavoritesFragment.getInstance(1).getView();
        pull(favourites);
        RecyclerView rv = loaded(favourites, 5);
        assertEquals("POST", PlatformServer.lastRequest("/users/me/feed/0/10").method);
        assertEquals("Year in review", title(rv, 0));
        Host.screenshot(main, "favourites"); // drawing ends the pager's scroll to the tab
        // The second screenshot, taken after more looper time, shows the favourites tab once the
        // pager has settled.
        Host.idle(500);
        Host.screenshot(main, "favourites");

        main.findViewById(R.id.tab2).performClick();
        View archive = ArchiveFragment.getInstance(2).getView();
        pull(archive);
        rv = loaded(archive, 5);
        assertEquals("5f00b2c00000000000000005", adapter(rv).getFeedItem(0).get_id());
        // Counts every recorded request for the archive file. One means the archive was fetched
        // exactly once in this test.
        assertEquals(1, PlatformServer.requests().stream().filter(r -> r.path.equals("/json/feed.storytests.json")).count());
    }

    @Test
    public void favouritesAndArchiveBearAnAnswerWithoutABody() throws Exception {
        MainActivity main = openMain();
        // Both feeds answer 204 No Content for once: loopj hands the handlers no body at all.
        HttpServer[] servers = (HttpServer[]) System.getProperties().get("platform.server.instances");
        // The favourites path carries the full org prefix. HttpServer picks the context with the
        // longest matching path prefix, so these two win over any broader context for the same
        // requests.
        String[] feeds = {"/api/v1/orgs/56eff486ce06f403008fff66/users/me/feed/0/10", "/json/feed.storytests.json"};
        // Counts the 204 answers. Waiting for 2 below means both feeds, favourites and archive,
        // have been answered.
        AtomicInteger answered = new AtomicInteger();
        try {
            // Both contexts go onto every server instance listed in the system property, whichever
            // one the app reaches.
            for (HttpServer server : servers) {
                for (String feed : feeds) {
                    server.createContext(feed, exchange -> {
                        // A response length of -1 tells HttpServer to send no body at all, only
                        // the 204 status.
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                        answered.incrementAndGet();
                    });
                }
            }
            main.findViewById(R.id.tab1).performClick();
            View favourites = FavoritesFragment.getInstance(1).getView();
            pull(favourites);
            View archive = ArchiveFragment.getInstance(2).getView();
            pull(archive);
            assertTrue(Host.waitFor(() -> answered.get() == 2));
            Host.idle(500);
            // Both lists end up with no cards: an answer without a body yields an empty list.
            assertEquals(0, count(favourites.findViewById(R.id.recycler_view)));
            assertEquals(0, count(archive.findViewById(R.id.recycler_view)));
        } finally {
            // The contexts are removed in finally so later tests get the normal answers even if an
            // assertion failed.
            for (HttpServer server : servers) {
                for (String feed : feeds) {
                    server.removeContext(feed);
                }
            }
        }
    }

    @Test
    public void filterItemShowsOnlyMatchingCardsAndLogsInAgainOn401() throws Exception {
        MainActivity main = openMain();
        // The filter options are sent as the request body verbatim, as the toString check below
        // shows.
        String options = "{\"filter\":{\"type\":\"story\"}}";
        JSONObject menu = new JSONObject("{\"items\":[{\"title\":\"Stories only\",\"type\":\"filter\",\"dest\":\"feed\",\"options\":" + options + "}]}");
        // Handing the menu to the group click listener is expected to start FilterCardActivity,
        // which is then created by hand.
        MenuGroupClickListener.onGroupClick(main, menu, null, null, 1, 0);
        FilterCardActivity filter = (FilterCardActivity) Host.launch(expectStarted(FilterCardActivity.class));
        View root = filter.getWindow().getDecorView();
        // 12 stories: the newest filtered page (2) has 2, so page 1 follows at once.
        RecyclerView rv = loaded(root, 12);
        // findFirst().get() throws NoSuchElementException if no request had exactly "filter=" as
        // its query.
        PlatformServer.Request first = PlatformServer.requests().stream().filter(r -> "filter=".equals(r.query)).findFirst().get();
        // The expected string puts method, full path, query and body together, so one assertion
        // checks the POST, the newest-page path and the options body.
        assertEquals("POST /api/v1/orgs/56eff486ce06f403008fff66/users/me/feed/last/10?filter= " + options, first.toString());
        // The last feed request was page 1, so 2 + 10 = 12 stories were loaded.
        assertTrue(PlatformServer.lastRequest("/users/me/feed/").path.endsWith("/feed/1/10"));
        assertTrue(adapter(rv).getFeedItemList().stream().allMatch(card -> card.getType().equals("story")));
        assertEquals("Stories only", text(filter, R.id.toolbar_title));
        Host.screenshot(filter, "filter");

        // The same expiry and retry is run on the filter screen, whose reload must again hold all
        // 12 stories.
        String token = pref("AUTH_TOKEN");
        PlatformServer.expireTokens();
        pull(root);
        assertTrue(Host.waitFor(() -> retriedWithNewToken(token)));
        loaded(root, 12);
    }

    /**
     * Traces the merge. From [c, d], adding a, d, b at the front gives a b c d: the unknown ids a
     * and b go first in their given order, and d keeps its place but becomes the new object.
     * Adding c, e at the back appends e and swaps the new c in at index 2.
     */
    @Test
    public void pagesMergeByIdNewOnesInFrontOrBehindKnownOnesReplacedInPlace() {
        // The adapter is built from the application context alone. No list or layout is attached,
        // so only its item list is used.
        RecyclerAdapter adapter = new RecyclerAdapter(app);
        adapter.addItemAtFirst(items("c", "d"));
        List<FeedItem> front = items("a", "d", "b");
        adapter.addItemAtFirst(front);
        assertEquals("a b c d", ids(adapter));
        assertSame(front.get(1), adapter.getFeedItem(3));
        List<FeedItem> back = items("c", "e");
        adapter.addItemAtLast(back);
        assertEquals("a b c d e", ids(adapter));
        assertSame(back.get(0), adapter.getFeedItem(2));
    }

    /**
     * Each FeedItem gets only an id, which is all the merge compares.
     */
    private static List<FeedItem> items(String... ids) {
        List<FeedItem> items = new ArrayList<>();
        for (String id : ids) {
            items.add(new FeedItem());
            items.get(items.size() - 1).set_id(id);
        }
        return items;
    }

    /**
     * Joins the ids in adapter order with single spaces, so one string equality checks both
     * membership and order.
     */
    private static String ids(RecyclerAdapter adapter) {
        return adapter.getFeedItemList().stream().map(FeedItem::get_id).collect(Collectors.joining(" "));
    }
}
