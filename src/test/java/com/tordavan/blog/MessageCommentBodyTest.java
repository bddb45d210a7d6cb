package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.blog.model.BlogSummary;

import blogserver.BlogServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The comments screen: all / received / sent, paging, the row menu, and its unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCommentBodyTest {

    @Before
    public void setUp() {
        Device.install();
    }

    /** A comment by bob on alice's first article, straight into the stand-in's data. */
    static void addComment(long id, String text) throws JSONException {
        BlogServer.start().data().getJSONArray("comments").put(new JSONObject().put("id", id).put("logid", 1)
                .put("userid", 2).put("nickname", "Bob Li").put("content", text).put("addtime", "2025-07-01 10:00")
                .put("datafrom", 1).put("isguest", 0).put("replyto", 0));
    }

    /** The comment texts the list holds, top first. */
    static List<String> comments(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.message_comment_contentlist);
        List<String> out = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((BlogSummary) list.getItemAtPosition(i)).getContent());
        }
        return out;
    }

    static void chooseFromTitleMenu(Activity screen, int entry) {
        pick(screen, entry);
        Device.settle();
    }

    private static void pick(Activity screen, int entry) {
        screen.findViewById(R.id.comment_titletext_selector).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
    }

    private static int aliceCommentCount() throws JSONException {
        return BlogServer.start().data().getJSONArray("users").getJSONObject(0).getInt("commentnum");
    }

    @Test
    public void listsPagesRefreshesSwitchesAndClearsUnread() throws Exception {
        for (int i = 1; i <= 25; i++) {
            addComment(100 + i, "extra " + i);
        }
        Device.signIn("alice", "alice123");
        Activity screen = Device.start(MessageCommentBody.class, new Intent());
        List<String> shown = comments(screen);
        assertEquals(20, shown.size());
        assertEquals("extra 25", shown.get(0));
        assertEquals(0, aliceCommentCount());

        View footer = screen.findViewById(R.id.xlistview_footer_content);
        footer.performClick();
        Device.settle();
        assertEquals(38, comments(screen).size());
        assertEquals("Good warm-up ideas.", comments(screen).get(37));
        // A tap on the end of the list, where there is no more, loads nothing again.
        assertEquals("No more data", ((TextView) screen.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
        footer.performClick();
        Device.settle();
        assertEquals(38, comments(screen).size());

        addComment(200, "Just arrived");
        Device.pull((ListView) screen.findViewById(R.id.message_comment_contentlist));
        assertEquals("Just arrived", comments(screen).get(0));

        chooseFromTitleMenu(screen, 2);
        assertEquals("Sent", ((Button) screen.findViewById(R.id.comment_titletext_selector)).getText().toString());
        assertEquals(Arrays.asList("Great review, Frank.", "My class loved the outdoor lesson.",
                "Thanks for the snack list.", "Patience is the key."), comments(screen));
        chooseFromTitleMenu(screen, 1);
        assertEquals(20, comments(screen).size());
        assertEquals("Just arrived", comments(screen).get(0));

        // "Sent" picked while more received comments load: the list shows the sent ones.
        Device.step(() -> {
            footer.performClick();
            pick(screen, 2);
        });
        assertEquals("Sent", ((Button) screen.findViewById(R.id.comment_titletext_selector)).getText().toString());
        assertEquals(4, comments(screen).size());
        assertEquals("Great review, Frank.", comments(screen).get(0));
    }

    @Test
    public void rowMenuCopiesTheTextOrOpensTheReply() {
        Device.signIn("alice", "alice123");
        Activity screen = Device.start(MessageCommentBody.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.message_comment_contentlist);

        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Options", shadowOf(menu).getTitle().toString());
        assertEquals("[Copy text, Reply]", Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("I will try this next week.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity reply = Device.follow(screen);
        assertEquals(CommentEditBody.class, reply.getClass());
        assertEquals(20L, ((BlogSummary) reply.getIntent().getSerializableExtra("COMMENT_KEY")).getId());
    }

    @Test
    public void profileCommentCountOpensThatUsersCommentsAndEmptyShowsItsText() {
        Device.signIn("alice", "alice123");
        Activity profile = Device.start(UserInformationBody.class, new Intent().putExtra("USERID_KEY", 2L));
        profile.findViewById(R.id.userinfo_usercommentcount).performClick();
        Activity screen = Device.follow(profile);
        assertEquals(MessageCommentBody.class, screen.getClass());
        assertEquals(7, comments(screen).size());
        assertEquals("Welcome to all new teachers!", comments(screen).get(0));

        // Nobody has commented on bob's articles.
        chooseFromTitleMenu(screen, 1);
        assertEquals(0, comments(screen).size());
        TextView empty = (TextView) screen.findViewById(R.id.comment_empty_comment);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(Device.texts(screen).contains(empty.getText().toString()));
    }

    @Test
    public void serverErrorShowsItsTextAndReloadTriesAgain() throws Exception {
        Device.signIn("alice", "alice123");
        JSONObject alice = BlogServer.start().data().getJSONArray("users").getJSONObject(0);
        alice.put("password", "changed");
        Activity screen = Device.start(MessageCommentBody.class, new Intent());
        assertEquals("Your login has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        View reload = screen.findViewById(R.id.comment_conterreload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(2, aliceCommentCount());

        alice.put("password", "alice123");
        reload.performClick();
        Device.settle();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(13, comments(screen).size());
        assertEquals(0, aliceCommentCount());
    }
}
