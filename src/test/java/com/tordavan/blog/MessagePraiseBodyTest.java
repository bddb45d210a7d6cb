package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tordavan.blog.model.BlogItem;

import blogserver.BlogServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Praise: my articles that others liked, and its unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePraiseBodyTest {

    @Before
    public void setUp() {
        Device.install();
    }

    private static List<Long> articles(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.message_praise_contentlist);
        List<Long> out = new ArrayList<Long>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((BlogItem) list.getItemAtPosition(i)).getBlogId());
        }
        return out;
    }

    private static JSONObject user(int index) throws JSONException {
        return BlogServer.start().data().getJSONArray("users").getJSONObject(index);
    }

    @Test
    public void listsMyLikedArticlesClearsUnreadAndOpensOne() throws Exception {
        Device.signIn("alice", "alice123");
        Activity screen = Device.start(MessagePraiseBody.class, new Intent());
        assertEquals(Arrays.asList(35L, 29L, 23L, 11L, 1L), articles(screen));
        assertEquals(0, user(0).getInt("recommendnum"));

        // The title looks like a menu, but a tap on it changes nothing.
        screen.findViewById(R.id.message_praise_titletext_selector).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(5, articles(screen).size());

        ListView list = (ListView) screen.findViewById(R.id.message_praise_contentlist);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Activity detail = Device.follow(screen);
        assertEquals(HomeDetailBody.class, detail.getClass());
        assertEquals(29L, ((BlogItem) detail.getIntent().getSerializableExtra("HOMEDATA_KEY")).getBlogId());
        assertEquals(true, Device.texts(detail).contains("Homework that students enjoy"));

        // bob likes alice's new article, and a pull puts it on top.
        BlogServer.start().data().getJSONArray("articles").put(new JSONObject(HomeFragmentTest.find("articles", 35).toString()).put("id", 37));
        BlogServer.start().data().getJSONArray("likes").put(new JSONObject().put("id", 99).put("logid", 37).put("userid", 2).put("authorid", 1));
        Device.pull(list);
        assertEquals(Arrays.asList(37L, 35L, 29L, 23L, 11L, 1L), articles(screen));
    }

    @Test
    public void serverErrorShowsItsTextAndReloadShowsTheEmptyList() throws Exception {
        Device.signIn("bob", "bob123");
        user(1).put("password", "changed");
        Activity screen = Device.start(MessagePraiseBody.class, new Intent());
        assertEquals("Your login has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        View reload = screen.findViewById(R.id.message_praise_conterreload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(1, user(1).getInt("recommendnum"));

        // Nobody has liked bob's articles.
        user(1).put("password", "bob123");
        reload.performClick();
        Device.settle();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_praise_notfounddata_message).getVisibility());
        assertEquals(0, user(1).getInt("recommendnum"));
    }
}
