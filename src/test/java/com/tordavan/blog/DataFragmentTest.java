/*
 * Checks alice's Data tab on the main screen: her header and article list, the category popup that
 * filters the list, the taps that open friends, comments, settings and an article, and how a
 * failed load is reported. Each test starts the main activity once. openDataTab taps the tab and
 * settles, so the list is loaded before anything reads it. topics() gives the row titles.
 * started() consumes the next intent the main activity queued and returns its class name.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;

import blogserver.BlogServer;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Data tab, my own profile. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {

    private Activity main;

    @Before
    public void setUp() {
        Device.install();
        Device.signIn("alice", "alice123");
        main = Device.start(OverallViewBody.class, new Intent());
    }

    private void openDataTab() {
        main.findViewById(R.id.base_function_data).performClick();
        // Without settling, the tab's load could still be running and the list would not yet hold
        // alice's articles.
        Device.settle();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.data_contentlist);
    }

    private List<String> topics() {
        return UserInformationBodyTest.titles(list());
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls walk through
        // the started activities in order.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dataTabShowsMyHeaderAndArticlesAndTheCategoryPopupFiltersThem() {
        openDataTab();
        List<String> texts = Device.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alice Chen", "No.1 Middle School, Hangzhou",
                "• 7 blogs", "• 3 friends", "• 13 comments")));
        // Seven rows, which matches the "• 7 blogs" count in the header.
        assertEquals(7, topics().size());
        assertEquals("Speaking practice with role play", topics().get(0));

        // a pick while a pull runs wins
        Device.step(() -> {
            Device.drag(list());
            main.findViewById(R.id.data_titletext_selector).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView menu = (ListView) popup.getContentView();
            // Three entries; picking position 2 makes the selector read "Classroom notes" and
            // leaves the three articles of that category.
            assertEquals(3, menu.getCount());
            menu.performItemClick(null, 2, 0);
        });

        assertEquals("Classroom notes", ((TextView) main.findViewById(R.id.data_titletext_selector)).getText());
        assertEquals(Arrays.asList("Homework that students enjoy", "Morning walks before school",
                "Group work that really works"), topics());
    }

    @Test
    public void countsSettingsAndRowsOpenTheirScreens() {
        openDataTab();
        main.findViewById(R.id.data_userfriendscount).performClick();
        Activity friends = Device.follow(main);
        assertTrue(Device.texts(friends).containsAll(Arrays.asList("Dave Zhao", "Carol Wang", "Bob Li")));

        main.findViewById(R.id.data_usercommentcount).performClick();
        // peek leaves the intent queued, so started() on the next lines can still consume it and
        // check its target class.
        Intent comments = shadowOf(main).peekNextStartedActivity();
        assertEquals(1, ((BlogDetail) comments.getSerializableExtra("COMMENT_KEY")).getId());
        assertEquals(MessageCommentBody.class.getName(), started());

        main.findViewById(R.id.data_setting_but).performClick();
        assertEquals(DataSettingBody.class.getName(), started());

        // A click on the row at position 2 opens the detail screen with a BlogItem for article 35
        // under HOMEDATA_KEY.
        list().performItemClick(UserInformationBodyTest.row(list(), 2), 2, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(35, ((BlogItem) detail.getSerializableExtra("HOMEDATA_KEY")).getBlogId());
    }

    @Test
    public void failedLoadShowsTheServersTextAndTheCategoryTapItsToast() throws JSONException {
        // Changing alice's stored password on the server makes the tab's request fail, and the
        // server's expired-login text comes back as the toast.
        BlogServer.start().data().getJSONArray("users").getJSONObject(0).put("password", "changed");
        openDataTab();
        assertEquals("Your login has expired, please sign in again", ShadowToast.getTextOfLatestToast());

        // With the load failed, tapping the selector gives a toast instead of the popup.
        main.findViewById(R.id.data_titletext_selector).performClick();
        assertEquals("No other blog categories", ShadowToast.getTextOfLatestToast());
    }
}
