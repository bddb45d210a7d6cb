/*
 * Tests the home feed and provides helpers that the detail and comment tests also use: open(),
 * text(), footer(), more() and find(). home() signs in with the password user + "123" and starts
 * OverallViewBody; ids() reads the feed's rows as article ids through Device.ids. Taps that load
 * data run inside Device.step before their results are asserted. The title menu is a popup whose
 * list is found as the application's latest popup window.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.blog.model.BlogItem;

import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The home tab: the feed of my and my friends' articles. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void setUp() {
        Device.install();
    }

    private static Activity home(String user) {
        Device.signIn(user, user + "123");
        return Device.start(OverallViewBody.class, new Intent());
    }

    /** Signs in, opens the home tab and taps the article's row. */
    static Activity open(String user, long articleId) {
        Activity main = home(user);
        // Articles start at list position 1, so the first article in the feed, 36, is tapped at
        // row 1; an id that is not listed gives indexOf -1 and row 0.
        int row = 1 + ids(main).indexOf(articleId);
        feed(main).performItemClick(null, row, row);
        return Device.follow(main);
    }

    private static ListView feed(Activity main) {
        return (ListView) main.findViewById(R.id.home_contentlist);
    }

    /** The articles the feed lists, top to bottom. */
    private static List<Long> ids(Activity main) {
        return Device.ids(feed(main));
    }

    /** The text of a view on the screen, empty if it is not shown. */
    static String text(Activity a, int id) {
        View view = a.findViewById(id);
        // The cast expects id to name a TextView.
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    /** The load-more footer's text, empty while the footer is hidden. */
    static String footer(Activity a) {
        // The hint text counts only while the footer content is VISIBLE.
        return a.findViewById(R.id.xlistview_footer_content).getVisibility() == View.VISIBLE
                ? ((TextView) a.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString() : "";
    }

    /** Taps the load-more footer. */
    static void more(Activity a) {
        Device.step(() -> a.findViewById(R.id.xlistview_footer_content).performClick());
    }

    /** Picks an entry of the title menu. */
    private static void choose(Activity main, int entry) {
        Device.step(() -> pick(main, entry));
    }

    /**
     * pick() does not wait for the load on its own; choose() and the mid-load test run it inside
     * Device.step.
     */
    private static void pick(Activity main, int entry) {
        main.findViewById(R.id.home_titletext_selector).performClick();
        // The menu's content view is a ListView, whose item clicks pick an entry.
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, entry, entry);
    }

    /**
     * Linear search by id; an id that is not present throws an AssertionError naming the
     * collection and id, which fails the test.
     */
    static JSONObject find(String collection, long id) throws Exception {
        JSONArray all = BlogServer.start().data().getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("id") == id) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(collection + " " + id);
    }

    @Test
    public void feedLoadsPageByPageAndOpensArticles() {
        Activity main = home("alice");
        assertEquals("Alice Chen", text(main, R.id.home_titletext_selector));
        // The first page holds 20 articles, newest first, with 36 on top and a "Load more" footer.
        assertEquals(20, ids(main).size());
        assertEquals(36L, (long) ids(main).get(0));
        assertEquals("Load more", footer(main));

        more(main);
        // The second page adds 3, 2 and 1 at positions 20 to 22, and the footer turns to "No more
        // data".
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(main).subList(20, 23));
        assertEquals("No more data", footer(main));

        feed(main).performItemClick(null, 2, 2);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeDetailBody.class.getName(), detail.getComponent().getClassName());
        // Row 2 is the second article, 35, passed to HomeDetailBody as a BlogItem under
        // HOMEDATA_KEY.
        assertEquals(35L, ((BlogItem) detail.getSerializableExtra("HOMEDATA_KEY")).getBlogId());

        main.findViewById(R.id.home_friends_list).performClick();
        assertEquals(BaseFriendsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleMenuSwitchesBetweenAllMineAndFriends() {
        Activity main = home("alice");

        // Entry 1 lists only the signed-in user's seven articles, and the footer is hidden.
        choose(main, 1);
        assertEquals("My blogs", text(main, R.id.home_titletext_selector));
        assertEquals(Arrays.asList(35L, 29L, 23L, 18L, 11L, 7L, 1L), ids(main));
        assertEquals("", footer(main));

        choose(main, 2);
        assertEquals("Friends' blogs", text(main, R.id.home_titletext_selector));
        // Entry 2 lists 16 articles, none of them the user's own article 35.
        assertEquals(16, ids(main).size());
        assertFalse(ids(main).contains(35L));

        choose(main, 0);
        assertEquals("Alice Chen", text(main, R.id.home_titletext_selector));
        assertEquals(20, ids(main).size());

        // "My blogs" picked while more of all load: the feed shows my blogs.
        Device.step(() -> {
            main.findViewById(R.id.xlistview_footer_content).performClick();
            // The load-more started just before must not add its page of all articles to the "My
            // blogs" list.
            pick(main, 1);
        });
        assertEquals("My blogs", text(main, R.id.home_titletext_selector));
        assertEquals(Arrays.asList(35L, 29L, 23L, 18L, 11L, 7L, 1L), ids(main));
    }

    @Test
    public void allFeedComesFromTheCacheUntilPulledDown() throws Exception {
        Activity main = home("erin");
        assertEquals(Arrays.asList(30L, 22L, 14L, 5L), ids(main));
        // A copy of article 30 with id 37 and a later add time is appended on the server.
        BlogServer.start().data().getJSONArray("articles").put(new JSONObject(find("articles", 30).toString())
                .put("id", 37).put("title", "Fresh air").put("addtime", "2025-07-01 09:00"));

        Activity again = Device.start(OverallViewBody.class, new Intent());
        assertEquals("Erin Liu", text(again, R.id.home_titletext_selector));
        // A new start shows the cached feed without 37; only a pull fetches it, and it goes on
        // top.
        assertEquals(Arrays.asList(30L, 22L, 14L, 5L), ids(again));

        Device.pull(feed(again));
        assertEquals(Arrays.asList(37L, 30L, 22L, 14L, 5L), ids(again));
    }

    @Test
    public void failedAndEmptyLoadsShowReloadAndMessage() throws Exception {
        Device.signIn("erin", "erin123");
        // A changed stored password makes the saved login fail: an expired-login toast, the reload
        // view and no rows.
        find("users", 5).put("password", "changed");
        Activity main = Device.start(OverallViewBody.class, new Intent());
        assertEquals("Your login has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.home_bloglist_conterreload).isShown());
        assertEquals(0, ids(main).size());

        find("users", 5).put("password", "erin123");
        // With the password put back, reload loads the four articles and hides itself.
        Device.step(() -> main.findViewById(R.id.home_bloglist_conterreload).performClick());
        assertEquals(4, ids(main).size());
        assertFalse(main.findViewById(R.id.home_bloglist_conterreload).isShown());

        choose(main, 2);
        assertEquals(0, ids(main).size());
        // An empty friends list shows the not-found message instead of rows.
        assertEquals("Nothing here yet", text(main, R.id.home_notfounddata_message));
    }
}
