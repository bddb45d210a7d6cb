/*
 * Drives the Square's seven article screens in Robolectric against the BlogServer data: before
 * each test the Square is opened, and each test clicks a Square button to start a screen, then
 * reads its list rows, title menu, footer and reload view through ids built from that screen's
 * SCREENS prefix. Expected ids come from the same server JSON the app loads, filtered and sorted
 * by id, largest first, so data added before a screen opens changes both sides alike.
 * Device.settle, Device.pull and Device.step decide when the app's pending loads run, which is how
 * the tests reach cache reuse, pulls, load more, picks made mid-load and refused logins.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The Square's article screens: the four topic channels, competition, hot ranking and recommended
 * blogs, each opened from its Square button.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareChannelsTest {

    /** Square button and id prefix of each screen; the first four are the topic channels. */
    private static final String[][] SCREENS = {
        {"teaching_research", "square_teachingresearch"},
        {"understanding_life", "square_understandinglife"},
        {"learn_reading_materials", "square_learnatreadarticles"},
        {"manager_explore", "square_managerexplore"},
        {"square_blog_competition", "square_competition"},
        {"square_blog_ranking", "square_blogranking"},
        {"square_recommend_blog", "square_recommend"},
    };
    /**
     * Server classid of each topic channel, by SCREENS index 0 to 3; the competition test pairs
     * the same numbers with its category labels, so 61 is teaching research, 67 life, 92 study and
     * reading and 66 management.
     */
    private static final int[] CHANNEL_CLASS = {61, 67, 92, 66};
    /**
     * Toast and hint text expected once password() has made the server reject the signed-in user.
     */
    private static final String REFUSAL = "Your login has expired, please sign in again";

    /**
     * The Square activity from the setup; every screen in these tests is started by clicking one
     * of its buttons.
     */
    private Activity main;

    @Before
    public void openSquare() {
        main = Device.square();
    }

    /**
     * Looks the id up by name at run time, so ids can be put together from the SCREENS prefixes;
     * getIdentifier returns 0 for a name it does not know.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.tordavan.blog");
    }

    /**
     * Builds the id as prefix_part, e.g. screen 0 with "contentlist" gives
     * square_teachingresearch_contentlist; T is inferred from the caller's variable, so a wrong
     * view type only fails where the caller assigns it.
     */
    private static <T extends View> T view(Activity screen, int k, String part) {
        return screen.findViewById(id(SCREENS[k][1] + "_" + part));
    }

    /**
     * Clicks the Square button named in column 0 and returns what Device.follow gives for the
     * started screen, so each call yields a fresh activity for screen k.
     */
    private Activity open(int k) {
        main.findViewById(id(SCREENS[k][0])).performClick();
        return Device.follow(main);
    }

    /**
     * Row ids of the screen's content list, top to bottom.
     */
    private static List<Long> rows(Activity screen, int k) {
        return Device.ids(view(screen, k, "contentlist"));
    }

    /** Opens the title menu and taps its entry; returns the title the screen then shows. */
    private static String pick(Activity screen, int k, int entry) {
        // Settling after the tap lets the load started by the pick finish before the caller reads
        // rows or the title.
        tap(screen, k, entry);
        Device.settle();
        return ((Button) view(screen, k, "titletext_selector")).getText().toString();
    }

    /** The same, without waiting for the load it starts. */
    private static String tap(Activity screen, int k, int entry) {
        // The title button both opens the menu and shows the chosen entry, so its text after the
        // item click is the new title.
        Button title = view(screen, k, "titletext_selector");
        title.performClick();
        // The menu is taken to be the application's most recent popup window, so another popup
        // shown in between would be tapped instead.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // performItemClick needs a row view; a fresh one from the adapter at the same position
        // stands in for it, with item id 0.
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, 0);
        return title.getText().toString();
    }

    private static TextView footer(Activity screen, int k) {
        ListView list = view(screen, k, "contentlist");
        // The footer is the adapter's last position; its hint is what the tests read as "Load
        // more" or "No more data".
        return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_hint_textview);
    }

    /** Ids of the stand-in's articles that pass the filter, newest first. */
    private static List<Long> articles(Predicate<JSONObject> filter) throws Exception {
        // Reads the server's article array directly, so articles added by addArticle are included.
        JSONArray all = BlogServer.start().data().getJSONArray("articles");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < all.length(); i++) {
            if (filter.test(all.getJSONObject(i))) {
                ids.add(all.getJSONObject(i).getLong("id"));
            }
        }
        // Largest id first is the order the screens are expected to list; addtime is not looked at
        // here.
        Collections.sort(ids, Collections.reverseOrder());
        return ids;
    }

    /**
     * Appends to the live server array, so it must run before the load that should see it; user 2
     * is the author, and the object is returned so callers can add flags such as megagame or
     * recommend.
     */
    private static JSONObject addArticle(long id, int classid, int isbest, String addtime) throws Exception {
        JSONObject a = new JSONObject().put("id", id).put("userid", 2).put("classid", classid).put("isbest", isbest)
                .put("addtime", addtime).put("title", "Fresh " + id).put("summary", "s").put("content", "c");
        BlogServer.start().data().getJSONArray("articles").put(a);
        return a;
    }

    private static void password(String password) throws Exception {
        // Overwriting the first user's stored password makes the app's later requests fail with
        // REFUSAL until the old value is put back.
        BlogServer.start().data().getJSONArray("users").getJSONObject(0).put("password", password);
    }

    @Test
    public void topicChannelsListBoutiqueThenLatestAndOpenTheArticle() throws Exception {
        // Indexes 0 to 3 are the topic channels, matched by position with CHANNEL_CLASS.
        for (int k = 0; k < 4; k++) {
            int cls = CHANNEL_CLASS[k];
            Activity channel = open(k);
            // A channel opens on its boutique articles only, those with isbest 1; menu entry 1
            // widens it to every article of the class under "Latest blogs".
            assertEquals(articles(a -> a.optInt("classid") == cls && a.optInt("isbest") == 1), rows(channel, k));
            assertEquals("Latest blogs", pick(channel, k, 1));
            List<Long> latest = articles(a -> a.optInt("classid") == cls);
            assertEquals(latest, rows(channel, k));

            ListView list = view(channel, k, "contentlist");
            // Adapter positions run one past the article index because position 0 is taken by a
            // header row, so clicking position 2 must open latest.get(1).
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
            Intent detail = shadowOf(channel).getNextStartedActivity();
            assertEquals(HomeDetailBody.class.getName(), detail.getComponent().getClassName());
            // The detail screen receives the tapped row as a serialized BlogItem under
            // HOMEDATA_KEY.
            assertEquals(latest.get(1), (Long) ((BlogItem) detail.getSerializableExtra("HOMEDATA_KEY")).getBlogId());
        }
    }

    @Test
    public void everyTabIsServedFromItsOwnCacheOnTheNextOpen() throws Exception {
        // Menu entries checked for screens 0 to 5: two for each topic channel, five categories for
        // the competition and the ranking's day and month; screen 6 is not visited.
        int[] tabs = {2, 2, 2, 2, 5, 2};
        // Keyed by screen index plus the title shown, e.g. "4All", so equal titles on different
        // screens stay apart.
        Map<String, List<Long>> seen = new HashMap<String, List<Long>>();
        for (int k = 0; k < tabs.length; k++) {
            Activity screen = open(k);
            for (int t = 0; t < tabs[k]; t++) {
                seen.put(k + pick(screen, k, t), rows(screen, k));
                // A non-empty list is needed so the second pass can tell cached rows from an empty
                // server.
                assertFalse(rows(screen, k).isEmpty());
            }
        }
        // With the server's articles emptied, any rows shown from here on can only come from what
        // the app kept from the first pass.
        BlogServer.start().data().put("articles", new JSONArray());
        for (int k = 0; k < tabs.length; k++) {
            Activity screen = open(k);
            // Entries are visited in the reverse of the first pass's order, and each is compared
            // with the rows recorded under its title.
            for (int t = tabs[k] - 1; t >= 0; t--) {
                String title = pick(screen, k, t);
                assertEquals(k + title, seen.get(k + title), rows(screen, k));
            }
        }
    }

    @Test
    public void pullingDownShowsEachArticleOnceWithTheNewOneOnTop() throws Exception {
        List<Activity> screens = new ArrayList<Activity>();
        for (int k = 0; k < SCREENS.length; k++) {
            Activity screen = open(k);
            List<Long> before = rows(screen, k);
            // A pull while the server has nothing new must leave the rows exactly as they were,
            // with nothing repeated.
            Device.pull(view(screen, k, "contentlist"));
            assertEquals(SCREENS[k][0], before, rows(screen, k));
            screens.add(screen);
        }
        // a new boutique teaching article, also in the competition and recommended: on top of
        // each of these lists and of the day ranking
        addArticle(37, 61, 1, "2025-06-21 08:00").put("megagame", 1).put("recommend", 1);
        // Only the screens that should list article 37 are pulled again; the expected list is the
        // old one with 37 put at index 0, so a pull must prepend without repeating the older rows.
        for (int k : new int[] {0, 4, 5, 6}) {
            List<Long> before = rows(screens.get(k), k);
            Device.pull(view(screens.get(k), k, "contentlist"));
            before.add(0, 37L);
            assertEquals(SCREENS[k][0], before, rows(screens.get(k), k));
        }
    }

    @Test
    public void aPullOnAFullListStillLoadsTheOlderArticles() throws Exception {
        for (int i = 0; i < 15; i++) {
            // Fifteen flagged articles, ids 37 to 51, in class 61 with addtimes a minute apart, so
            // they fill the top of both flagged lists.
            addArticle(37 + i, 61, 0, String.format("2025-07-01 00:%02d", i)).put("megagame", 1).put("recommend", 1);
        }
        for (int k : new int[] {4, 6}) {
            // Screen 4 is the competition, listing megagame articles, and screen 6 the recommended
            // blogs, listing recommend articles.
            String flag = k == 4 ? "megagame" : "recommend";
            Activity screen = open(k);
            // The pull runs first; the footer click that follows must still add the articles older
            // than the ones the pull brought, so the end result is every flagged article.
            Device.pull(view(screen, k, "contentlist"));
            ((View) footer(screen, k).getParent()).performClick();
            Device.settle();
            assertEquals(flag, articles(a -> a.optInt(flag) == 1), rows(screen, k));
        }
    }

    @Test
    public void aMenuPickWhileALoadRunsShowsThePickedList() throws Exception {
        for (int k = 0; k < SCREENS.length; k++) {
            // A copy of k that the lambda below can capture.
            int screenNo = k;
            Activity screen = open(k);
            List<Long> first = rows(screen, k);
            // A one-element array carries the title out of the lambda.
            String[] title = new String[1];
            // Both menu taps fall in one Device.step, so entry 0 is picked while the load started
            // by entry 1 is still pending.
            Device.step(() -> {
                tap(screen, screenNo, 1);
                title[0] = tap(screen, screenNo, 0);
            });
            // The rows must be those the screen opened with, so the load of entry 1 must not
            // overwrite entry 0's list when it finishes later.
            assertEquals(SCREENS[k][0], first, rows(screen, k));
            assertEquals(title[0], ((Button) view(screen, k, "titletext_selector")).getText().toString());
        }
    }

    @Test
    public void loadMoreAddsTheOlderArticlesUntilTheEnd() throws Exception {
        for (int i = 0; i < 48; i++) {
            // 48 articles, ids 37 to 84, are dealt in turn to the four classes, twelve each, with
            // no boutique flag, so they show only under "Latest blogs".
            addArticle(37 + i, CHANNEL_CLASS[i % 4], 0, String.format("2025-07-01 00:%02d", i));
        }
        Activity channel = null;
        for (int k = 0; k < 4; k++) {
            int cls = CHANNEL_CLASS[k];
            List<Long> all = articles(a -> a.optInt("classid") == cls);
            channel = open(k);
            pick(channel, k, 1);
            // The first page holds 20 rows, the newest of the class.
            assertEquals(all.subList(0, 20), rows(channel, k));
            assertEquals("Load more", footer(channel, k).getText().toString());
            ((View) footer(channel, k).getParent()).performClick();
            Device.settle();
            // One load more must bring every remaining article of the class, since the whole list
            // is expected after a single click.
            assertEquals(all, rows(channel, k));
        }
        // the last channel, manager explore, then says the list has ended
        assertEquals("No more data", footer(channel, 3).getText().toString());
    }

    @Test
    public void competitionAndRecommendedLoadTheCategoryEachLabelNames() throws Exception {
        Map<String, Integer> classOf = new HashMap<String, Integer>();
        String[] labels = {"All", "Teaching research", "Life", "Study & reading", "Management"};
        // Class 0 stands for "All" and turns off the class test in the expected list below.
        int[] classes = {0, 61, 67, 92, 66};
        for (int i = 0; i < labels.length; i++) {
            classOf.put(labels[i], classes[i]);
        }
        for (int k : new int[] {4, 6}) {
            String flag = k == 4 ? "megagame" : "recommend";
            Activity screen = open(k);
            assertEquals(articles(a -> a.optInt(flag) == 1), rows(screen, k));
            TreeSet<String> shown = new TreeSet<String>();
            // Visits the five menu entries from last to first, and checks each label picked
            // against the flagged articles of its class.
            for (int t = 4; t >= 0; t--) {
                String label = pick(screen, k, t);
                int cls = classOf.get(label);
                assertEquals(flag + " " + label, articles(a -> a.optInt(flag) == 1 && (cls == 0 || a.optInt("classid") == cls)),
                        rows(screen, k));
                shown.add(label);
            }
            // Every label must have been shown once, so the five entries are exactly these labels.
            assertEquals(classOf.keySet(), shown);
        }
    }

    @Test
    public void rankingShowsTheDayThenTheMonth() throws Exception {
        // the newest article, read by nobody: first by date, last by rank
        addArticle(37, 61, 0, "2025-06-20 21:16");
        // Screen 5 is the ranking, which opens on its daily list.
        Activity ranking = open(5);
        assertEquals("Daily ranking", ((Button) view(ranking, 5, "titletext_selector")).getText().toString());
        List<Long> day = rows(ranking, 5);
        // Compared as sets because the ranking orders rows by rank, not id; addtime strings share
        // one fixed-width format, so comparing them as text compares times, and the cutoff keeps
        // the last day's articles.
        assertEquals(new TreeSet<Long>(articles(a -> a.optString("addtime").compareTo("2025-06-19 21:15") >= 0)),
                new TreeSet<Long>(day));
        // nothing is newer than the top row: a pull shows the same rows, each once
        Device.pull(view(ranking, 5, "contentlist"));
        assertEquals(day, rows(ranking, 5));
        assertEquals("Monthly ranking", pick(ranking, 5, 1));
        // After the month pick, the set must hold every article added in the last month, by the
        // same text comparison.
        assertEquals(new TreeSet<Long>(articles(a -> a.optString("addtime").compareTo("2025-05-21 21:15") >= 0)),
                new TreeSet<Long>(rows(ranking, 5)));
    }

    @Test
    public void refusedLoadShowsTheErrorAndReloadLoadsAgain() throws Exception {
        // From here on the server refuses the app's loads.
        password("changed");
        List<Activity> screens = new ArrayList<Activity>();
        for (int k = 0; k < SCREENS.length; k++) {
            // Clearing the toasts first means the check below sees only the toast from this
            // screen's load.
            ShadowToast.reset();
            Activity screen = open(k);
            assertEquals(SCREENS[k][0], REFUSAL, ShadowToast.getTextOfLatestToast());
            // A refused load leaves the screen showing its reload view.
            assertEquals(View.VISIBLE, view(screen, k, "conterreload").getVisibility());
            screens.add(screen);
        }
        // With the password restored, a reload should succeed.
        password("alice123");
        for (int k = 0; k < SCREENS.length; k++) {
            view(screens.get(k), k, "conterreload").performClick();
            Device.settle();
            // More than one row shows the reload brought data back.
            assertTrue(SCREENS[k][0], rows(screens.get(k), k).size() > 1);
            // The reload view is hidden again once a load succeeds.
            assertEquals(View.GONE, view(screens.get(k), k, "conterreload").getVisibility());
        }
    }
}
