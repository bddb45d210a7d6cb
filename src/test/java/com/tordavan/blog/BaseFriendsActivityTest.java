/*
 * Drives the people finder in a Robolectric activity. Each test signs in as alice, taps the
 * friends entry on the main screen and works on the activity that Device.follow returns. tap
 * clicks a view and then calls Device.settle before the test reads the screen. names reads the
 * list's row titles, and alice reads the first user object straight from the BlogServer data, so
 * follow results and password changes can be checked or made on the server side.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import blogserver.BlogServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Find people by role tab and keyword, and follow from the rows. */
@RunWith(RobolectricTestRunner.class)
public class BaseFriendsActivityTest {

    private Activity finder;

    @Before
    public void openFromHome() {
        Device.install();
        Device.signIn("alice", "alice123");
        Activity main = Device.start(OverallViewBody.class, new Intent());
        main.findViewById(R.id.home_friends_list).performClick();
        finder = Device.follow(main);
    }

    private void tap(int id) {
        finder.findViewById(id).performClick();
        Device.settle();
    }

    private ListView list() {
        return (ListView) finder.findViewById(R.id.main_friends_list);
    }

    private List<String> names() {
        return UserInformationBodyTest.titles(list());
    }

    private static JSONObject alice() throws JSONException {
        // Changes made through this object are what the later requests in a test see: the password
        // test edits it and the follow tests read its friends array.
        return BlogServer.start().data().getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void roleTabsAndKeywordGiveTheMatchingUsers() {
        // With no tab chosen the list starts with six names, and each role tab below narrows them
        // to a subset in a fixed order.
        assertEquals(Arrays.asList("Grace Zhou", "Frank Sun", "Erin Liu", "Dave Zhao", "Carol Wang", "Bob Li"),
                names());
        tap(R.id.main_friends_teaching);
        assertEquals(Arrays.asList("Dave Zhao"), names());
        tap(R.id.main_friends_manager);
        assertEquals(Arrays.asList("Grace Zhou", "Carol Wang"), names());
        tap(R.id.main_friends_explore);
        assertEquals(Arrays.asList("Frank Sun", "Bob Li"), names());

        ((EditText) finder.findViewById(R.id.main_friends_search_text)).setText("frank");
        // The keyword search under the explore tab leaves only Frank Sun. The life tab then yields
        // no rows, and the message view becomes visible instead.
        tap(R.id.main_friends_search_start);
        assertEquals(Arrays.asList("Frank Sun"), names());
        tap(R.id.main_friends_life);
        assertEquals(Arrays.asList(), names());
        assertEquals(View.VISIBLE, finder.findViewById(R.id.main_friends_message).getVisibility());
    }

    @Test
    public void rowOpensTheProfileAndItsButtonFollows() throws JSONException {
        tap(R.id.main_friends_teaching);
        // The teaching tab lists only Dave Zhao, so clicking row 1 opens a profile whose
        // USERID_KEY extra is 4.
        list().performItemClick(UserInformationBodyTest.row(list(), 1), 1, 0);
        Intent profile = shadowOf(finder).getNextStartedActivity();
        assertEquals(4L, profile.getLongExtra("USERID_KEY", 0));

        tap(R.id.main_friends_all_ranking);
        TextView relation = (TextView) UserInformationBodyTest.row(list(), 1).findViewById(R.id.friends_item_relation);
        assertEquals("Add friend", relation.getText().toString());
        // a reply with no body is an error, not a success
        Device.answering("addfrienduser.json", 502, relation::performClick);
        assertEquals("Server timed out, please try again later",
                ((TextView) finder.findViewById(R.id.main_friends_message)).getText().toString());
        // After the failed request the label must still offer to add, so a failure does not change
        // the shown relation.
        assertEquals("Add friend", relation.getText().toString());

        relation.performClick();
        Device.settle();
        assertEquals("Friend added", ShadowToast.getTextOfLatestToast());
        // Before the tap alice's friends are [2,3,4], as the next test shows. The successful tap
        // adds user 7 and flips the label to the remove action.
        assertEquals("[2,3,4,7]", alice().getJSONArray("friends").toString());
        assertEquals("Remove friend", relation.getText().toString());
    }

    @Test
    public void whileASearchRunsAFollowTapIsIgnoredAndTheLastTabWins() throws JSONException {
        TextView relation = (TextView) UserInformationBodyTest.row(list(), 1).findViewById(R.id.friends_item_relation);
        // All three clicks happen inside one Device.step. The result must be the manager tab's two
        // names with alice's friends still [2,3,4], so the follow tap made in between adds no one.
        Device.step(() -> {
            finder.findViewById(R.id.main_friends_teaching).performClick();
            relation.performClick();
            finder.findViewById(R.id.main_friends_manager).performClick();
        });
        assertEquals(Arrays.asList("Grace Zhou", "Carol Wang"), names());
        assertEquals("[2,3,4]", alice().getJSONArray("friends").toString());
    }

    @Test
    public void serverErrorShowsItsTextAndReloadSearchesAgain() throws JSONException {
        // Changing the stored password makes the reload fail, and the finder shows the
        // expired-login text together with the in-content reload view.
        alice().put("password", "changed");
        tap(R.id.main_friends_reload);
        TextView message = (TextView) finder.findViewById(R.id.main_friends_message);
        assertEquals("Your login has expired, please sign in again", message.getText().toString());
        assertEquals(View.VISIBLE, finder.findViewById(R.id.main_friends_conterreload).getVisibility());

        // Once the password is restored, a tap on the in-content reload view searches again and
        // refills all six names.
        alice().put("password", "alice123");
        tap(R.id.main_friends_conterreload);
        assertEquals(6, names().size());
    }
}
