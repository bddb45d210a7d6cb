package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import blogserver.BlogServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 15: follow from a row of the Square user search. */
@RunWith(RobolectricTestRunner.class)
public class SquareUsersBodyFollowTest {

    @Test
    public void followFromASearchRow() throws JSONException {
        Device.install();
        Device.signIn("alice", "alice123");
        Activity main = Device.start(OverallViewBody.class, new Intent());
        main.findViewById(R.id.base_function_square).performClick();
        Device.settle();
        main.findViewById(R.id.square_search_selector).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.square_search_user).performClick();
        ((EditText) main.findViewById(R.id.square_search_text)).setText("Erin");
        main.findViewById(R.id.square_search_start).performClick();
        Activity results = Device.follow(main);

        ListView list = (ListView) results.findViewById(R.id.userlist_search_contentlist);
        TextView relation = (TextView) UserInformationBodyTest.row(list, 1).findViewById(R.id.friends_item_relation);
        assertEquals("Add friend", relation.getText().toString());
        relation.performClick();
        Device.settle();
        assertEquals("Friend added", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove friend", relation.getText().toString());
        assertEquals("[2,3,4,5]", friendsOfAlice());

    }

    private static String friendsOfAlice() throws JSONException {
        return BlogServer.start().data().getJSONArray("users").getJSONObject(0).getJSONArray("friends").toString();
    }
}
