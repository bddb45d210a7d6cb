/*
 * Exercises the Square's search box in both modes: with blogs chosen a search opens a blog results
 * screen, with users chosen SquareUsersBody, and each results screen has its own box and start
 * button for searching again. Helpers type a keyword, click start, follow the started screen, then
 * read row ids or tap rows, footers and relation buttons. Device.step bundles several clicks
 * before pending loads run, so tests can check that taps made while a search loads are dropped,
 * and the first user's password in the BlogServer data is changed to provoke refusals.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.blog.model.BlogItem;

import blogserver.BlogServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search on the Square tab: blogs (SquareBlogsBody) and users (SquareUsersBody). */
@RunWith(RobolectricTestRunner.class)
public class SquareSearchTest {

    /**
     * The Square activity from the setup; search() types into its box.
     */
    private Activity main;

    @Before
    public void openSquare() {
        main = Device.square();
    }

    /** The ids of the rows listed, top to bottom. */
    private static List<Long> rows(Activity screen, int listId) {
        // Row ids as listed, top to bottom.
        return Device.ids((ListView) screen.findViewById(listId));
    }

    /**
     * Ids from from down to downTo, both included; range(36, 17) gives the 20 ids 36 to 17, and
     * the list is empty when from is below downTo.
     */
    private static List<Long> range(long from, long downTo) {
        List<Long> ids = new ArrayList<Long>();
        for (long id = from; id >= downTo; id--) {
            ids.add(id);
        }
        return ids;
    }

    private static Intent tapRow(Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        // Position row + 1 skips the header row at position 0, so row 0 is the first result.
        list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, 0);
        // The intent the tap started, or null if it started none.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Switches the search box from blogs to users. */
    private void searchUsers() {
        // The selector opens a popup whose user entry switches the mode; later searches from the
        // Square then open user results.
        main.findViewById(R.id.square_search_selector).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.square_search_user).performClick();
    }

    private Activity search(String keyword) {
        ((EditText) main.findViewById(R.id.square_search_text)).setText(keyword);
        main.findViewById(R.id.square_search_start).performClick();
        // Returns what Device.follow gives for the screen the search started.
        return Device.follow(main);
    }

    private static void searchAgain(Activity screen, int boxId, int startId, String keyword) {
        ((EditText) screen.findViewById(boxId)).setText(keyword);
        screen.findViewById(startId).performClick();
        // Settling lets the new search's load finish before the caller reads the list.
        Device.settle();
    }

    /** Back from the screen the row opened: the results screen is started again. */
    private static void comeBack(Activity screen) {
        // Runs onStop, onRestart and onStart on the results screen inside one Device.step, the
        // calls it gets when a screen it started closes; tests then check that the box and list
        // kept their contents.
        Device.step(() -> {
            Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
            instrumentation.callActivityOnStop(screen);
            instrumentation.callActivityOnRestart(screen);
            instrumentation.callActivityOnStart(screen);
        });
    }

    private static void loadMore(ListView list) {
        // The footer row is the adapter's last position, and its content view is what takes the
        // load-more click.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        footer.findViewById(R.id.xlistview_footer_content).performClick();
        Device.settle();
    }

    @Test
    public void blogSearchListsMatchesPagesOnAndOpensTheArticle() {
        Activity results = search("Frank");
        // Only five articles match, so the list holds them all, largest id first.
        assertEquals(Arrays.asList(34L, 27L, 20L, 13L, 6L), rows(results, R.id.bloglist_search_contentlist));

        // every article says "ideas": a new search from the box gives a full page, then the rest
        searchAgain(results, R.id.bloglist_search_text, R.id.bloglist_search_start, "ideas");
        // Every article matches, so the first page holds 20 results, ids 36 down to 17.
        assertEquals(range(36, 17), rows(results, R.id.bloglist_search_contentlist));
        loadMore((ListView) results.findViewById(R.id.bloglist_search_contentlist));
        // One load more brings the remaining 16.
        assertEquals(range(36, 1), rows(results, R.id.bloglist_search_contentlist));

        // Row 2 is the third result, id 34.
        Intent detail = tapRow(results, R.id.bloglist_search_contentlist, 2);
        assertEquals(HomeDetailBody.class.getName(), detail.getComponent().getClassName());
        assertEquals(34L, ((BlogItem) detail.getSerializableExtra("HOMEDATA_KEY")).getBlogId());

        // back from the article: the box and the list still show the last search
        comeBack(results);
        // After coming back, the box keeps the last keyword and the list keeps both pages.
        assertEquals("ideas", ((EditText) results.findViewById(R.id.bloglist_search_text)).getText().toString());
        assertEquals(range(36, 1), rows(results, R.id.bloglist_search_contentlist));
    }

    @Test
    public void aBlogSearchTappedWhileOneLoadsIsIgnored() {
        Activity results = search("Frank");
        EditText box = results.findViewById(R.id.bloglist_search_text);
        // The second start click comes while the "ideas" search is still loading, so it and its
        // new keyword must be dropped.
        Device.step(() -> {
            box.setText("ideas");
            results.findViewById(R.id.bloglist_search_start).performClick();
            box.setText("Frank");
            results.findViewById(R.id.bloglist_search_start).performClick();
        });
        // the next page is the rest of the "ideas" search, not older "Frank" articles
        loadMore((ListView) results.findViewById(R.id.bloglist_search_contentlist));
        // Both pages of "ideas" results show after the load more, so paging followed the search
        // that ran.
        assertEquals(range(36, 1), rows(results, R.id.bloglist_search_contentlist));
    }

    @Test
    public void userSearchListsMatchesAndOpensTheProfile() {
        searchUsers();
        // The selector's text shows the chosen mode.
        assertEquals("Users", ((Button) main.findViewById(R.id.square_search_selector)).getText().toString());

        Activity results = search("li");
        // In user mode the search opens SquareUsersBody rather than the blog results.
        assertEquals(SquareUsersBody.class, results.getClass());
        // "li" matches users 5, 2 and 1, in that order.
        assertEquals(Arrays.asList(5L, 2L, 1L), rows(results, R.id.userlist_search_contentlist));

        searchAgain(results, R.id.userlist_search_text, R.id.userlist_search_start, "grace");
        assertEquals(Arrays.asList(7L), rows(results, R.id.userlist_search_contentlist));

        // Row 0 is the single user found.
        Intent profile = tapRow(results, R.id.userlist_search_contentlist, 0);
        assertEquals(UserInformationBody.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the user's id under USERID_KEY.
        assertEquals(7L, profile.getLongExtra("USERID_KEY", 0));

        comeBack(results);
        assertEquals("grace", ((EditText) results.findViewById(R.id.userlist_search_text)).getText().toString());
        assertEquals(Arrays.asList(7L), rows(results, R.id.userlist_search_contentlist));
    }

    @Test
    public void followFromASearchRow() throws Exception {
        searchUsers();
        Activity results = search("Erin");

        ListView list = (ListView) results.findViewById(R.id.userlist_search_contentlist);
        // taps on the row's button and on search while a new search runs are ignored
        View stale = UserInformationBodyTest.row(list, 1).findViewById(R.id.friends_item_relation);
        // The start click begins a new search, so the relation tap and the next search, both made
        // while it loads, must be dropped.
        Device.step(() -> {
            results.findViewById(R.id.userlist_search_start).performClick();
            stale.performClick();
            ((EditText) results.findViewById(R.id.userlist_search_text)).setText("grace");
            results.findViewById(R.id.userlist_search_start).performClick();
        });
        // The pull reloads the list; the rows still match the first keyword, showing the second
        // search never ran.
        Device.pull(list);
        assertEquals(Arrays.asList(5L), rows(results, R.id.userlist_search_contentlist));

        TextView relation = (TextView) UserInformationBodyTest.row(list, 1).findViewById(R.id.friends_item_relation);
        // a reply with no body is an error, not a success
        Device.answering("addfrienduser.json", 502, relation::performClick);
        // A failed follow shows its error in the results screen's hint view, and the button keeps
        // its label.
        assertEquals("Server timed out, please try again later",
                ((TextView) results.findViewById(R.id.userlist_search_notfounddata_message)).getText().toString());
        assertEquals("Add friend", relation.getText().toString());
        relation.performClick();
        Device.settle();
        // A second tap with the server answering normally adds the friend and flips the button.
        assertEquals("Friend added", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove friend", relation.getText().toString());
        // The first user's stored friends now end with user 5.
        assertEquals("[2,3,4,5]", BlogServer.start().data().getJSONArray("users").getJSONObject(0)
                .getJSONArray("friends").toString());
    }

    @Test
    public void emptyKeywordAsksForOneAndClearEmptiesTheBox() {
        EditText box = main.findViewById(R.id.square_search_text);
        box.setText("chess");
        // The clear button empties the box.
        main.findViewById(R.id.square_search_deletetext).performClick();
        assertEquals("", box.getText().toString());

        main.findViewById(R.id.square_search_start).performClick();
        assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
        // With no keyword no results screen is started, only the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusedSearchShowsTheErrorAndReloadSearchesAgain() throws Exception {
        // From here on the server refuses the app's requests.
        BlogServer.start().data().getJSONArray("users").getJSONObject(0).put("password", "changed");
        String refusal = "Your login has expired, please sign in again";

        Activity blogs = search("Frank");
        // A refused blog search shows a toast and leaves the reload view visible.
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        View reload = blogs.findViewById(R.id.bloglist_search_conterreload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        searchUsers();
        Activity users = search("grace");
        TextView hint = users.findViewById(R.id.userlist_search_notfounddata_message);
        // A refused user search shows its text in the hint view instead.
        assertEquals(refusal, hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());

        // With the password restored, each screen's reload repeats its own search.
        BlogServer.start().data().getJSONArray("users").getJSONObject(0).put("password", "alice123");
        reload.performClick();
        Device.settle();
        // The blog reload lists the five articles matching the first keyword.
        assertEquals(5, rows(blogs, R.id.bloglist_search_contentlist).size());
        users.findViewById(R.id.userlist_search_conterreload).performClick();
        Device.settle();
        assertEquals(Arrays.asList(7L), rows(users, R.id.userlist_search_contentlist));
    }
}
