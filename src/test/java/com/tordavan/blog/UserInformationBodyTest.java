/*
 * Checks the user profile screen, UserInformationBody, which is started with a user id or a screen
 * name and reads the BlogServer data after a fresh install and sign-in before each test. Tests
 * reach it from a feed avatar, a comment avatar or a direct start, then read its header texts and
 * article list, pick a category, pull and load more, and tap the header's relation button to add
 * or remove a friend, checking both the toast and the first stored user's friends array. The
 * titles and row helpers are package-visible and shared with SquareSearchTest.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.util.MessageUtil;

import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A user's profile, and following from its header. */
@RunWith(RobolectricTestRunner.class)
public class UserInformationBodyTest {

    @Before
    public void setUp() {
        Device.install();
        Device.signIn("alice", "alice123");
        // MessageUtil.activities is reached through the class, so it outlives a test; clearing it
        // keeps one test's screens from carrying into the next.
        MessageUtil.activities.clear();
    }

    private static Activity profile(long userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInformationBody.class);
        // USERID_KEY is the extra that picks whose profile loads.
        return Device.start(UserInformationBody.class, intent.putExtra("USERID_KEY", userId));
    }

    private static ListView list(Activity profile) {
        return (ListView) profile.findViewById(R.id.userinfo_contentlist);
    }

    /** The article topics or user names a list holds, in order. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Positions holding neither a BlogItem nor a BlogDetail, such as header or footer rows,
        // add nothing, so the result lists items only.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof BlogItem) {
                titles.add(((BlogItem) item).getTopic());
            } else if (item instanceof BlogDetail) {
                titles.add(((BlogDetail) item).getNickname());
            }
        }
        return titles;
    }

    /** The row view showing the list's item at this position. */
    static View row(ListView list, int position) {
        // Child views exist only for visible rows, so the position is made relative to the first
        // visible one; getChildAt returns null for a position off screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static JSONArray friendsOfAlice() throws JSONException {
        // Friends of the first stored user, the one these tests sign in as.
        return BlogServer.start().data().getJSONArray("users").getJSONObject(0).getJSONArray("friends");
    }

    private static void addArticle(long id, String title) throws JSONException {
        // Articles by user 5 in subject 51, all with the same addtime.
        BlogServer.start().data().getJSONArray("articles").put(new JSONObject().put("id", id).put("userid", 5)
                .put("subjectid", 51).put("title", title).put("addtime", "2025-07-01 10:00"));
    }

    @Test
    public void articleAvatarOpensTheAuthorsProfile() {
        Activity main = Device.start(OverallViewBody.class, new Intent());
        ListView feed = (ListView) main.findViewById(R.id.home_contentlist);
        // Position 1 is the feed's first article, as position 0 is the header.
        assertEquals("Carol Wang", ((BlogItem) feed.getItemAtPosition(1)).getScreenName());
        row(feed, 1).findViewById(R.id.home_listitem_avatar).performClick();

        Activity carol = Device.follow(main);
        List<String> texts = Device.texts(carol);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Carol Wang", "Education Office, Ningbo",
                "Remove friend", "• 5 blogs", "• 1 friends", "• 5 comments")));
        // The profile lists five articles of its own.
        assertEquals(5, titles(list(carol)).size());

        list(carol).performItemClick(row(list(carol), 2), 2, 0);
        Intent detail = shadowOf(carol).getNextStartedActivity();
        // Row 2 is the profile's second article, id 36.
        assertEquals(36, ((BlogItem) detail.getSerializableExtra("HOMEDATA_KEY")).getBlogId());
    }

    @Test
    public void categoryMenuShowsOnlyThatCategory() throws JSONException {
        Activity dave = profile(4);
        // User 4's profile starts with six articles.
        assertEquals(6, titles(list(dave)).size());
        // while a pull runs, a tap on the header's button is ignored and a category pick wins
        View relation = dave.findViewById(R.id.userinfo_relationship);
        // In one step the drag starts a pull, the header tap comes while it runs, and the category
        // menu's entry 2 is picked.
        Device.step(() -> {
            Device.drag(list(dave));
            relation.performClick();
            dave.findViewById(R.id.userinfo_titletext_selector).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((ListView) menu.getContentView()).performItemClick(null, 2, 0);
        });
        // The friends list is unchanged, so the header tap was ignored.
        assertEquals("[2,3,4]", friendsOfAlice().toString());

        assertEquals("Reflections", ((TextView) dave.findViewById(R.id.userinfo_titletext_selector)).getText());
        // Only the two articles of the picked category remain.
        assertEquals(Arrays.asList("Cooking with my daughter", "What chess taught me about patience"),
                titles(list(dave)));
    }

    @Test
    public void pullBringsNewArticlesAndLoadMoreTheOlderOnes() throws JSONException {
        for (int i = 0; i < 24; i++) {
            // 24 notes, ids 100 to 123, all with one addtime, so the largest id comes first.
            addArticle(100 + i, "Old note " + i);
        }
        Activity erin = profile(5);
        assertEquals("Old note 23", titles(list(erin)).get(0));

        addArticle(200, "Fresh note");
        Device.pull(list(erin));
        // The pull puts the newer article on top.
        assertEquals("Fresh note", titles(list(erin)).get(0));

        erin.findViewById(R.id.xlistview_footer_content).performClick();
        Device.settle();
        List<String> all = titles(list(erin));
        // 29 is the 25 articles added here plus four the server already held for user 5, the
        // oldest of them last.
        assertEquals(29, all.size());
        assertEquals("Five habits for better sleep", all.get(28));
    }

    @Test
    public void commentAvatarOpensTheProfileByScreenName() {
        Activity dave = profile(4);
        dave.findViewById(R.id.userinfo_usercommentcount).performClick();
        Activity comments = Device.follow(dave);
        ListView rows = (ListView) comments.findViewById(R.id.message_comment_contentlist);
        // Row 2 is a comment whose avatar opens its author's profile by screen name rather than by
        // id.
        row(rows, 2).findViewById(R.id.comment_item_avatar).performClick();

        assertEquals("Frank Sun", shadowOf(comments).peekNextStartedActivity().getStringExtra("SCREENNAME_KEY"));
        Activity frank = Device.follow(comments);
        assertTrue(Device.texts(frank).containsAll(Arrays.asList("Frank Sun", "• 5 blogs", "• 1 friends")));
        assertEquals(5, titles(list(frank)).size());
    }

    @Test
    public void homeButtonClosesTheScreensAndOpensTheMainTabs() {
        Activity bob = profile(2);
        bob.findViewById(R.id.userinfo_goback_home).performClick();
        // The home button finishes the profile and starts OverallViewBody.
        assertTrue(bob.isFinishing());
        assertEquals(OverallViewBody.class.getName(),
                shadowOf(bob).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followAndUnfollowFromTheHeader() throws JSONException {
        TextView relation = (TextView) profile(5).findViewById(R.id.userinfo_relationship);
        assertEquals("Add friend", relation.getText().toString());
        relation.performClick();
        // Before the request settles, a progress dialog shows its adding message.
        assertEquals("Adding friend…", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.send_request_message)).getText().toString());
        Device.settle();
        // Once the request settles the dialog is gone and the friend list and button reflect the
        // change.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Friend added", ShadowToast.getTextOfLatestToast());
        assertEquals("[2,3,4,5]", friendsOfAlice().toString());
        assertEquals("Remove friend", relation.getText().toString());

        relation.performClick();
        Device.settle();
        assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
        assertEquals("[2,3,4]", friendsOfAlice().toString());
        assertEquals("Add friend", relation.getText().toString());
    }

    @Test
    public void mistakesAndRefusalsShowTheirMessages() throws JSONException {
        // Emptying user 5's subjects leaves the category menu nothing to show, so tapping the
        // title only toasts.
        BlogServer.start().data().getJSONArray("users").getJSONObject(4).put("subjects", new JSONArray());
        Activity erin = profile(5);
        erin.findViewById(R.id.userinfo_titletext_selector).performClick();
        assertEquals("No other blog categories", ShadowToast.getTextOfLatestToast());

        TextView relation = (TextView) erin.findViewById(R.id.userinfo_relationship);
        // A 502 reply to the follow request shows the time-out toast and keeps the button as it
        // was.
        Device.answering("addfrienduser.json", 502, relation::performClick);
        assertEquals("Server timed out, please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("Add friend", relation.getText().toString());

        // The server already has user 5 as a friend while the header still offers adding, so the
        // next tap gets the already-friend message.
        friendsOfAlice().put(5);
        relation.performClick();
        Device.settle();
        assertEquals("Erin Liu is already your friend", ShadowToast.getTextOfLatestToast());
        assertEquals("Add friend", relation.getText().toString());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInformationBody.class);
        // An unknown screen name yields a toast naming it.
        Device.start(UserInformationBody.class, intent.putExtra("SCREENNAME_KEY", "Nobody Here"));
        assertEquals("No user is called Nobody Here", ShadowToast.getTextOfLatestToast());
    }
}
