/*
 * Tests the friend list screen: opening it from a profile's friends count, paging,
 * pull-to-refresh, removing a friend from a row's button, and recovering from a server error with
 * the reload button. friendsOf starts the screen straight from an intent that carries USERID_KEY.
 * names() reads the row titles, and alice() reads her server record, which tests edit to add data
 * or force failures. newFriendOfAlice adds a user and appends its id to alice's friends, and the
 * assertions show the friend added last listed first.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import blogserver.BlogServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** A user's friend list, and following from its rows. */
@RunWith(RobolectricTestRunner.class)
public class DataFriendsBodyTest {

    @Before
    public void setUp() {
        Device.install();
        Device.signIn("alice", "alice123");
    }

    private static Activity friendsOf(long userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataFriendsBody.class);
        // Device.start settles before returning, so the first page is already loaded.
        return Device.start(DataFriendsBody.class, intent.putExtra("USERID_KEY", userId));
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.data_friends_contentlist);
    }

    private static List<String> names(Activity screen) {
        return UserInformationBodyTest.titles(list(screen));
    }

    private static JSONObject alice() throws JSONException {
        // Index 0 of the server's users array is alice, user id 1 in these tests.
        return BlogServer.start().data().getJSONArray("users").getJSONObject(0);
    }

    /** A new user on the server who is Alice's friend. */
    private static void newFriendOfAlice(long id) throws JSONException {
        BlogServer.start().data().getJSONArray("users").put(new JSONObject().put("id", id)
                .put("username", "pupil" + id).put("nickname", "Pupil " + id).put("role", "student"));
        // Appending puts the new id last in the server array, and the list then shows it as the
        // newest, at the top.
        alice().getJSONArray("friends").put(id);
    }

    @Test
    public void friendsCountOnAProfileOpensTheListAndARowOpensTheProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInformationBody.class);
        Activity dave = Device.start(UserInformationBody.class, intent.putExtra("USERID_KEY", 4L));
        dave.findViewById(R.id.userinfo_userfriendscount).performClick();
        Activity friends = Device.follow(dave);

        // Dave, user 4, has two friends, with Erin listed first; each row shows a visit count and
        // a relation button.
        assertEquals(Arrays.asList("Erin Liu", "Alice Chen"), names(friends));
        assertTrue(Device.texts(friends).containsAll(Arrays.asList("Erin Liu", "Visits: 207", "Add friend")));

        list(friends).performItemClick(UserInformationBodyTest.row(list(friends), 1), 1, 0);
        // Position 1 is Erin, and clicking that row starts her profile with user id 5.
        assertEquals(5L, shadowOf(friends).getNextStartedActivity().getLongExtra("USERID_KEY", 0));
    }

    @Test
    public void pullShowsNewFriendsAndLoadMoreTheRest() throws JSONException {
        // These 22 new friends plus alice's 3 make 25, more than the first page of 20 checked
        // next.
        for (long id = 101; id <= 122; id++) {
            newFriendOfAlice(id);
        }
        Activity friends = friendsOf(1);
        assertEquals(20, names(friends).size());
        // Newest first: 122, added last, heads the list.
        assertEquals("Pupil 122", names(friends).get(0));

        // a tap on a row's button while the next page loads is ignored
        View relation = UserInformationBodyTest.row(list(friends), 1).findViewById(R.id.friends_item_relation);
        Device.step(() -> {
            friends.findViewById(R.id.xlistview_footer_content).performClick();
            relation.performClick();
        });
        // Still 25 friends on the server, so the button tap made during loading neither added nor
        // removed anyone.
        assertEquals(25, alice().getJSONArray("friends").length());
        List<String> all = names(friends);
        assertEquals(25, all.size());
        // The second page adds the last 5 rows, ending with the three friends alice started with.
        assertEquals(Arrays.asList("Dave Zhao", "Carol Wang", "Bob Li"), all.subList(22, 25));

        newFriendOfAlice(130);
        // A pull reloads the first page, so the newly added 130 appears above 122.
        Device.pull(list(friends));
        assertEquals("Pupil 130", names(friends).get(0));
        assertEquals("Pupil 122", names(friends).get(1));
    }

    @Test
    public void unfollowFromARow() throws JSONException {
        Activity friends = friendsOf(1);
        TextView relation = (TextView) UserInformationBodyTest.row(list(friends), 1).findViewById(R.id.friends_item_relation);
        // Row 1 is a current friend, so its button offers removal.
        assertEquals("Remove friend", relation.getText().toString());
        // a reply with no body is an error, not a success
        Device.answering("deletefrienduser.json", 502, relation::performClick);
        // A bare 502 from the delete endpoint puts the timeout text in the screen's error view,
        // and the button keeps its label because nothing changed.
        assertEquals("Server timed out, please try again later",
                ((TextView) friends.findViewById(R.id.data_friends_errormsg)).getText().toString());
        assertEquals("Remove friend", relation.getText().toString());

        relation.performClick();
        Device.settle();

        assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
        // Removing Dave, user 4, leaves only ids 2 and 3 on the server, and the row's button now
        // offers to add him back.
        assertEquals("[2,3]", alice().getJSONArray("friends").toString());
        assertEquals("Add friend", relation.getText().toString());
    }

    @Test
    public void serverErrorShowsItsTextAndReloadLoadsTheList() throws JSONException {
        // With the password changed, the screen's first load fails with the server's expired-login
        // text, and the reload button becomes visible.
        alice().put("password", "changed");
        Activity friends = friendsOf(1);
        TextView error = (TextView) friends.findViewById(R.id.data_friends_errormsg);
        View reload = friends.findViewById(R.id.data_friends_conterreload);
        assertEquals("Your login has expired, please sign in again", error.getText().toString());
        assertEquals(View.VISIBLE, reload.getVisibility());

        alice().put("password", "alice123");
        // Once the password is restored, reload fetches the list again, and settling lets the rows
        // arrive.
        reload.performClick();
        Device.settle();
        assertEquals(Arrays.asList("Dave Zhao", "Carol Wang", "Bob Li"), names(friends));
    }
}
