package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tordavan.blog.model.BlogComment;

import blogserver.BlogServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The leave-messages left for me, and their unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageLeaveBodyTest {

    @Before
    public void setUp() {
        Device.install();
    }

    /** A message from bob to alice, straight into the stand-in's data. */
    private static void addMessage(long id, String text) throws JSONException {
        BlogServer.start().data().getJSONArray("messages").put(new JSONObject().put("id", id).put("touserid", 1)
                .put("userid", 2).put("username", "Bob Li").put("title", "Hi").put("content", text)
                .put("addtime", "2025-07-01 10:00").put("datafrom", 1).put("isguest", 0).put("ishide", 0)
                .put("site", ""));
    }

    private static List<String> messages(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.leave_message_contentlist);
        List<String> out = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((BlogComment) list.getItemAtPosition(i)).getContent());
        }
        return out;
    }

    private static JSONObject user(int index) throws JSONException {
        return BlogServer.start().data().getJSONArray("users").getJSONObject(index);
    }

    @Test
    public void listsMyMessagesPagesRefreshesAndClearsUnread() throws Exception {
        for (int i = 1; i <= 21; i++) {
            addMessage(100 + i, "note " + i);
        }
        Device.signIn("alice", "alice123");
        Activity screen = Device.start(MessageLeaveBody.class, new Intent());
        assertEquals(20, messages(screen).size());
        assertEquals("note 21", messages(screen).get(0));
        assertEquals(0, user(0).getInt("messagenum"));

        // A tap on a message, as if to answer it, opens nothing.
        ListView list = (ListView) screen.findViewById(R.id.leave_message_contentlist);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.xlistview_footer_content).performClick();
        Device.settle();
        assertEquals(23, messages(screen).size());
        assertEquals("Could you check my essay, please?", messages(screen).get(22));

        addMessage(200, "Just arrived");
        Device.pull(list);
        assertEquals("Just arrived", messages(screen).get(0));
    }

    @Test
    public void serverErrorShowsItsTextAndReloadShowsTheEmptyList() throws Exception {
        Device.signIn("grace", "grace123");
        user(6).put("password", "changed");
        Activity screen = Device.start(MessageLeaveBody.class, new Intent());
        assertEquals("Your login has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        View reload = screen.findViewById(R.id.leave_message_conterreload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Nobody has left grace a message.
        user(6).put("password", "grace123");
        reload.performClick();
        Device.settle();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.leave_message_empty_message).getVisibility());
        assertEquals(0, messages(screen).size());
    }
}
