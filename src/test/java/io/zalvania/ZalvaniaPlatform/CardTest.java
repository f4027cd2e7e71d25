/*
 * Exercises the feed's cards through the real screens. After signing in with AppTest's helpers,
 * tests scroll the news feed's RecyclerView to a card, read its views, draw parts of it into
 * bitmaps to check colours, click or swipe it, and then check which intent the app started. Other
 * tests build FeedItems by hand and drive RecyclerAdapter, LinkClick and ActionLinkClick directly,
 * or launch SingleCardActivity and NotificationActivity with a card from the platform's feed as
 * extras. The fields main and rv are set by openFeed (main alone by openMain) and read by card and
 * swipe, so a test must open the feed before calling those helpers.
 */
package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.zalvania.ZalvaniaPlatform.activity.EmbeddedVideoPlayerActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.NotificationActivity;
import io.zalvania.ZalvaniaPlatform.activity.SingleCardActivity;
import io.zalvania.ZalvaniaPlatform.activity.WebActivity;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.click_listener.ActionLinkClick;
import io.zalvania.ZalvaniaPlatform.click_listener.LinkClick;
import io.zalvania.ZalvaniaPlatform.fragment.NewsFeedFragment;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.util.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The cards, the card screen, the notification screen. */
@Config(qualifiers = "w360dp-h720dp")
public class CardTest extends AppTest {

    /**
     * The main screen of the running test; JUnit makes a new instance for each test method, so it
     * never carries over between tests.
     */
    private MainActivity main;
    /**
     * The news feed's list, set only by openFeed; card and swipe act on it.
     */
    private RecyclerView rv;

    /**
     * Signs Ana in and waits for the news feed tab's list with 14 cards, the count that the later
     * checks of 13 after one removal start from.
     */
    private void openFeed() {
        main = openMain();
        rv = FeedTest.loaded(NewsFeedFragment.getInstance(0).getView(), 14);
    }

    /** The card at that position, scrolled to the top of the list. */
    private View card(int position) {
        // The idle lets the scroll and layout settle before the row is read.
        rv.scrollToPosition(position);
        Host.idle(300);
        // getChildAt counts only attached rows, so the child index is the position less the first
        // visible position; for example, position 13 with row 10 first visible gives child 3.
        return rv.getChildViewHolder(rv.getChildAt(position - FeedTest.firstVisible(rv))).itemView;
    }

    /** Waits for the image loaders, whose threads wait on the main looper's clock. */
    private static boolean loaded(java.util.function.BooleanSupplier condition) {
        // The condition is checked after each 50 ms advance, and Host.waitFor's result is handed
        // back so the caller can assert on it.
        return Host.waitFor(() -> {
            passTime(50);
            return condition.getAsBoolean();
        });
    }

    private static int textColor(View card, int id) {
        return ((TextView) card.findViewById(id)).getCurrentTextColor();
    }

    /** A finger drags the card from the right edge to the left one. */
    private void swipe(View card) {
        // The card was just scrolled to the top of the list, so a point 40 px below the list's top
        // falls inside that card.
        float y = ((View) card.getParent()).getTop() + 40;
        // The finger goes down at x 340 and moves left through 300, 150 and 20 before lifting at
        // 20, a drag of 320 px with y held fixed.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 340}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 150},
                {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_UP, 20}};
        for (int[] move : moves) {
            // Each event has down time 0, the current uptime as its event time and no meta state.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), move[0], move[1], y, 0));
        }
        // The idle gives the swipe's animation and any removal time to finish before the caller
        // counts the items.
        Host.idle(300);
    }

    /** A card of the platform's feed as a notification or the card screen gets it. */
    private static String serverCard(String id) throws Exception {
        // Serializes the feed entry whose _id equals id into JSON text, the form the screens take
        // in their data extra; get() throws if no entry matches.
        return new JSONObject(server.PlatformServer.feed().stream().filter(card -> card.get("_id").equals(id)).findFirst().get()).toString();
    }

    @Test
    public void storyAndBasicCardsShowTheirPartsInTheirColours() {
        openFeed();
        View story = card(1); // Year in review: icon, image, action link, four links
        assertEquals("Year in review", text(story, R.id.title));
        assertTrue(text(story, R.id.date).matches("\\d+ days ago"));
        assertTrue(text(story, R.id.description).startsWith("A look back at a busy year"));
        // The progress bar turning invisible marks the end of the image load.
        assertTrue(loaded(() -> story.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE));
        assertTrue(loaded(() -> ((ImageView) story.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable));
        Bitmap icon = ((BitmapDrawable) ((ImageView) story.findViewById(R.id.icon)).getDrawable()).getBitmap();
        // The icon's corner pixel has alpha 0 while its centre has alpha 255.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(255, Color.alpha(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
        View action = story.findViewById(R.id.actionlink);
        assertEquals(Color.WHITE, textColor(story, R.id.actionlink));
        // The action link is drawn into its own bitmap and sampled one fifth of the way in at
        // mid-height, giving its background colour; its text is white, as checked above.
        Bitmap drawn = Bitmap.createBitmap(action.getWidth(), action.getHeight(), Bitmap.Config.ARGB_8888);
        action.draw(new Canvas(drawn));
        assertEquals(Color.parseColor("#FF7043"), drawn.getPixel(action.getWidth() / 5, action.getHeight() / 2));
        Host.idle(500);
        Host.screenshot(main, "card-story");

        View basic = card(0); // Gift cards are here: description, style, three links
        Bitmap card = Bitmap.createBitmap(basic.getWidth(), basic.getHeight(), Bitmap.Config.ARGB_8888);
        basic.draw(new Canvas(card));
        assertEquals(Color.parseColor("#F3E5F5"), card.getPixel(basic.getWidth() / 2, 4)); // above the title
        assertEquals(Color.parseColor("#4A148C"), textColor(basic, R.id.title));
        assertEquals(Color.parseColor("#4A148C"), textColor(basic, R.id.description));
        assertEquals(Arrays.asList("DETAILS", "QUESTIONS", "DISMISS"),
                Arrays.asList(text(basic, R.id.button1), text(basic, R.id.button2), text(basic, R.id.button3)));

        assertNull(card(4).findViewById(R.id.description)); // Survey: a basic card without one
        View textOnly = card(3); // Holiday schedule: a story without media
        // A story without media has a media view of zero height, and its action link is invisible
        // rather than gone, so it still takes up its space.
        assertEquals(0, textOnly.findViewById(R.id.media).getHeight());
        assertEquals(View.INVISIBLE, textOnly.findViewById(R.id.actionlink).getVisibility());
        assertEquals(Color.parseColor("#4A148C"), textColor(textOnly, R.id.title));
        Host.screenshot(main, "card-text");
        View gif = card(13); // Summer party photos: a gif
        assertTrue(loaded(() -> gif.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE));
    }

    @Test
    public void tapOpensTheCardScreenAndOnlyDismissableCardsSwipeAway() throws Exception {
        openFeed();
        // The item is read from the adapter before the tap so the card screen's
        // Global.detailFeedItem can be checked as the very same object.
        FeedItem gift = FeedTest.adapter(rv).getFeedItem(0);
        card(0).performClick();
        SingleCardActivity single = (SingleCardActivity) Host.launch(expectStarted(SingleCardActivity.class));
        assertSame(gift, Global.detailFeedItem);
        assertEquals("Gift cards are here", text(single.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals("Collect your holiday gift card from your team lead.", text(single.findViewById(R.id.recycler_view), R.id.description));
        Host.screenshot(single, "single-card");

        // One swipe takes the count from 14 to 13; a second swipe on the new first card leaves 13
        // and keeps that card at position 0.
        swipe(card(0)); // dismissable
        assertEquals(13, rv.getAdapter().getItemCount());
        swipe(card(0)); // Year in review is not
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("Year in review", FeedTest.title(rv, 0));
    }

    @Test
    public void moreMenuOffersTheFurtherLinksAndADismissLinkRemovesTheCard() throws Exception {
        openFeed();
        View story = card(1); // Year in review: links 3 and 4 are chrometab and $card.dismiss
        story.findViewById(R.id.more).performClick();
        // The more menu lists only links 3 and 4, so it has 2 items: item 0 opens the chrometab
        // link as a view of its URL, and item 1 is the dismiss link.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, menu.getCount());
        menu.performItemClick(null, 0, 0);
        assertEquals("https://platform.example/news/year-in-review", Host.nextStarted().getDataString());
        story.findViewById(R.id.more).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        // After the dismiss, the feed drops from 14 to 13 and the card that followed Year in
        // review moves up to position 1.
        Host.idle(300);
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("Icy roads warning", FeedTest.title(rv, 1));
    }

    @Test
    public void linksActByTheirDestAndType() throws Exception {
        main = openMain();
        String web = "https://platform.example/a";
        JSONArray links = new JSONArray();
        // Ten links, index 0 to 9, each with onClose and department options, so each started
        // intent shows which of those extras its type passes on.
        for (String[] link : new String[][]{{"$card.dismiss", "$card.dismiss"}, {"https://x.example/v.mp4", "$video"},
                {"mailto:hr@platform.example", "link"}, {"market://details?id=x", "link"}, {web, "$share"}, {web, "wrapped"},
                {web, "chrometab"}, {web, "$chat"}, {web, "link"}, {"zalvania://other", "link"}}) {
            links.put(new JSONObject().put("dest", link[0]).put("type", link[1])
                    .put("options", new JSONObject().put("onClose", "$reloadFeed").put("department", "HR")));
        }
        JSONObject data = new JSONObject().put("title", "Card").put("links", links);
        // Keys action1 to action9 copy links 1 to 9; link 0, the dismiss, has no action key, which
        // is why the action-link check skips i equal to 0.
        for (int i = 1; i < links.length(); i++) {
            data.put("action" + i, links.get(i));
        }
        FeedItem item = new FeedItem();
        item.setData(data);
        List<Object> events = new ArrayList<>();
        List<String> started = new ArrayList<>();
        for (int i = 0; i < links.length(); i++) {
            TextView view = new TextView(main);
            // The callback records the position and event; only the dismiss link reaches it,
            // giving "5 $card.dismiss" from the position 5 passed here.
            LinkClick.onClickLink(main, view, 5, item, "links", i, (c, v, position, f, key, link, event) -> events.add(position + " " + event));
            view.performClick();
            Intent intent = Host.nextStarted();
            started.add(describe(intent));
            // Index 6 is the chrometab link, whose custom tab intent carries the toolbar colour.
            if (i == 6) {
                assertEquals(Color.parseColor("#1565C0"), intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
            }
            if (i > 0 && i != 7) { // the action link: the same, but no $chat
                view = new TextView(main);
                ActionLinkClick.onClickActionLink(main, view, 5, item, "action" + i, null);
                view.performClick();
                // Each action link must start exactly what the link at the same index started.
                assertEquals(started.get(i), describe(Host.nextStarted()));
            }
        }
        assertEquals(Arrays.asList("5 $card.dismiss"), events);
        String view = Intent.ACTION_VIEW + " ";
        // Index by index: the dismiss starts nothing; $video opens the player with VideoURI;
        // mailto, chrometab, link and zalvania dests open as views; the market link becomes the
        // Play Store page for the app's own package; $share wraps a send of title and dest in a
        // chooser; wrapped opens WebActivity with title, link and onClose; $chat carries only the
        // department.
        assertEquals(Arrays.asList(null, "EmbeddedVideoPlayerActivity https://x.example/v.mp4", view + "mailto:hr@platform.example",
                view + "https://play.google.com/store/apps/details?id=io.zalvania.ZalvaniaPlatform",
                Intent.ACTION_CHOOSER + " Share text with... " + Intent.ACTION_SEND + " Card " + web,
                "WebActivity Card " + web + " $reloadFeed", view + web, "ZopimChatActivity HR", view + web, view + "zalvania://other"), started);
    }

    /** What an intent starts: its class or action, data and the extras the app puts. */
    private static String describe(Intent intent) {
        // A null intent stands for the dismiss case, in which nothing was started.
        if (intent == null) {
            return null;
        }
        // Without a component the action is used; otherwise the class name with its package
        // stripped, so "io.zalvania.ZalvaniaPlatform.activity.WebActivity" gives "WebActivity".
        StringBuilder text = new StringBuilder(intent.getComponent() == null ? intent.getAction()
                : intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        // Only the extras present are appended, in this fixed order, so the expected strings never
        // depend on the Bundle's ordering.
        for (String key : new String[]{"VideoURI", "title", "link", "onClose", "department", Intent.EXTRA_TITLE, Intent.EXTRA_TEXT}) {
            if (intent.hasExtra(key)) {
                text.append(' ').append(intent.getStringExtra(key));
            }
        }
        // A chooser's wrapped intent is described recursively and appended after the chooser's own
        // text.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? text.toString() : text + " " + describe(inner);
    }

    @Test
    public void mailLinksWithoutAMailAppSayImproperLink() throws Exception {
        main = openMain();
        JSONObject mail = new JSONObject().put("dest", "mailto:hr@platform.example").put("type", "link");
        FeedItem item = new FeedItem();
        item.setData(new JSONObject().put("links", new JSONArray().put(mail)).put("actionlink", mail));
        TextView link = new TextView(main);
        TextView action = new TextView(main);
        LinkClick.onClickLink(main, link, 0, item, "links", 0, null);
        ActionLinkClick.onClickActionLink(main, action, 0, item, "actionlink", null);
        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent, which the click handlers answer with the Improper Link dialog.
        shadowOf(app).checkActivities(true); // no app on this device takes mailto:
        link.performClick();
        assertEquals("Improper Link", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        action.performClick();
        // The first dialog was dismissed, so a showing latest dialog proves the action link opened
        // a new one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Improper Link", dialogText());
    }

    /** Cards of that type with the given data. */
    private static List<FeedItem> cards(String type, String... data) throws Exception {
        // Each item gets the type, an empty date and the data parsed from its string; a malformed
        // string throws JSONException.
        List<FeedItem> items = new ArrayList<>();
        for (String d : data) {
            items.add(new FeedItem());
            items.get(items.size() - 1).setType(type);
            items.get(items.size() - 1).setDate("");
            items.get(items.size() - 1).setData(new JSONObject(d));
        }
        return items;
    }

    @Test
    public void aRecycledCardShowsOnlyItsOwnColoursAndLinks() throws Exception {
        // One row bound to each item in turn, as the list does when it recycles the row.
        RecyclerAdapter stories = new RecyclerAdapter(app, cards("story", "{\"title\":\"A\",\"style\":{\"color\":\"#4A148C\"}}",
                "{\"title\":\"B\"}", "{\"title\":\"C\",\"style\":{\"color\":\"#fff\"}}")); // a colour Color.parseColor refuses
        // View type 0 is the one story cards get, as cardViewTypeFollowsTypeAndDescription checks;
        // basic cards use 5 below.
        RecyclerView.ViewHolder row = stories.createViewHolder(new FrameLayout(app), 0);
        stories.bindViewHolder(row, 0);
        assertEquals(Color.parseColor("#4A148C"), textColor(row.itemView, R.id.title));
        // B has no style, so binding it must reset the title to text_dark rather than keep A's
        // purple.
        stories.bindViewHolder(row, 1);
        assertEquals(app.getResources().getColor(R.color.text_dark), textColor(row.itemView, R.id.title));
        // A three-digit colour also falls back to text_dark.
        stories.bindViewHolder(row, 2);
        assertEquals(app.getResources().getColor(R.color.text_dark), textColor(row.itemView, R.id.title));

        RecyclerAdapter basics = new RecyclerAdapter(app, cards("basic", "{\"title\":\"D\",\"links\":[]}",
                "{\"title\":\"E\",\"links\":[{\"title\":\"Details\",\"dest\":\"https://platform.example/a\"}]}", "{\"title\":\"F\"}"));
        row = basics.createViewHolder(new FrameLayout(app), 5);
        // An empty links array hides button1, and F, with no links key, hides it again after E
        // showed it, so each bind sets the visibility afresh.
        basics.bindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.button1).getVisibility());
        basics.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.button1).getVisibility());
        // The link title "Details" shows in upper case.
        assertEquals("DETAILS", text(row.itemView, R.id.button1));
        basics.bindViewHolder(row, 2);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void cardViewTypeFollowsTypeAndDescription() throws Exception {
        // Expected types: story 0, basic 5, "Basic" with an empty description 6, the unknown poll
        // 2 and the null item 7.
        List<FeedItem> items = new ArrayList<>();
        for (String type : new String[]{"story", "basic", "Basic", "poll"}) {
            items.add(new FeedItem());
            items.get(items.size() - 1).setType(type);
            items.get(items.size() - 1).setData(new JSONObject(type.equals("Basic") ? "{\"description\":\"\"}" : "{}"));
        }
        items.add(null);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            types.add(new RecyclerAdapter(app, items).getItemViewType(i));
        }
        assertEquals(Arrays.asList(0, 5, 6, 2, 7), types);
    }

    @Test
    public void cardScreenFromExtrasFiresTheChosenLink() throws Exception {
        // The action extra names which of the card's links the screen fires by itself on start;
        // "1" here opens WebActivity on the winter safety page.
        Intent intent = new Intent(app, SingleCardActivity.class)
                .putExtra("data", serverCard("6650a1f00000000000000003")).putExtra("action", "1");
        SingleCardActivity single = Robolectric.buildActivity(SingleCardActivity.class, intent).setup().get();
        assertEquals("https://platform.example/safety/winter", expectStarted(WebActivity.class).getStringExtra("link"));
        assertEquals("Winter safety checklist", text(single.findViewById(R.id.recycler_view), R.id.title));
    }

    @Test
    public void notificationScreenCancelsItShowsTheCardAndFiresTheChosenLink() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 matches the notifyId extra "7", so the screen's cancel shows up as a
        // count of 0 below.
        notifications.notify(7, new Notification.Builder(app, "feed").setContentTitle("Winter safety checklist").build());
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("notifyId", "7")
                .putExtra("data", serverCard("6650a1f00000000000000003")).putExtra("action", "0");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("https://api.platform.example/media/safety.mp4",
                expectStarted(EmbeddedVideoPlayerActivity.class).getStringExtra("VideoURI"));
        assertEquals("Winter safety checklist", text(screen.findViewById(R.id.toolbar), R.id.toolbar_title));
        // A max of Integer.MAX_VALUE lines means the description is shown in full on this screen.
        assertEquals(Integer.MAX_VALUE, ((TextView) screen.findViewById(R.id.description)).getMaxLines());
        // The idle lets the screen finish loading before the screenshot.
        Host.idle(1000);
        Host.screenshot(screen, "notification");
    }
}
