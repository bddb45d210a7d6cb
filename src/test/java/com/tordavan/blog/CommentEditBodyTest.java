/*
 * Drives the reply editor with Robolectric against BlogServer, whose data Device.install() puts
 * back as shipped before each test. setUp follows bob's real path from the comment list, through
 * the row's dialog, into the editor, so every test starts on a live reply activity and its input
 * box. send() sets the text, taps send and settles, so the toast and the finishing state reflect
 * the server's answer before any assertion. The tests cover smiley insertion and deletion, the
 * empty-text refusal, a reply stored on the server, and a refusal coming from the server.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.tordavan.blog.model.KeyValue;
import com.tordavan.blog.util.MessageUtil;

import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Replying to a comment, with smileys. */
@RunWith(RobolectricTestRunner.class)
public class CommentEditBodyTest {

    private Activity edit;
    private EditText input;

    /** Bob opens the comments of article 35 and chooses Reply on Dave's comment 20, the first row. */
    @Before
    public void setUp() {
        Device.install();
        Activity comments = HomeCommentBodyTest.comments("bob");
        ((ListView) comments.findViewById(R.id.home_comment_contentlist)).performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Device.follow starts the activity the comment list asked for last, using that activity's
        // own intent, so the editor gets exactly what the list passed it.
        edit = Device.follow(comments);
        input = (EditText) edit.findViewById(R.id.comment_edit_input);
    }

    private void send(String text) {
        input.setText(text);
        edit.findViewById(R.id.comment_edit_send).performClick();
        // settle() waits for the app's TaskThread workers and for the main looper's queue to
        // empty, so a toast raised by the reply's callback is already there.
        Device.settle();
    }

    @Test
    public void smileyGridInsertsTokensThatBackspaceRemovesWhole() {
        // On a device the text box has the focus when the screen opens; Robolectric's activity
        // reports a focused view only when told.
        shadowOf(edit).setCurrentFocus(input);
        edit.findViewById(R.id.comment_edit_smileys_text).performClick();
        GridView grid = (GridView) edit.findViewById(R.id.comment_edit_smileys_panel);
        assertTrue(grid.isShown());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((KeyValue) grid.getItemAtPosition(i)).name);
        }
        // The grid shows every smiley in smileyMap's key order, so position 1 is the second key,
        // which the next block expects to be [laugh].
        assertEquals(new ArrayList<String>(MessageUtil.smileyMap.keySet()), names);

        input.setText("Thanks");
        // The cursor sits at 6, the end of "Thanks", so the token is added after it.
        input.setSelection(6);
        grid.performItemClick(null, 1, 1);
        Editable text = input.getText();
        assertEquals("Thanks[laugh]", text.toString());
        ImageSpan smiley = text.getSpans(0, text.length(), ImageSpan.class)[0];
        assertEquals(6, text.getSpanStart(smiley));
        // The span covers the whole token: start 6 plus the 7 characters of "[laugh]" gives end
        // 13, and that single span is what the delete button removes in one step.
        assertEquals(13, text.getSpanEnd(smiley));

        edit.findViewById(R.id.comment_edit_delete_smileys).performClick();
        assertEquals("Thanks", input.getText().toString());
        // With no span left before the cursor, a second delete removes one character only.
        edit.findViewById(R.id.comment_edit_delete_smileys).performClick();
        assertEquals("Thank", input.getText().toString());
    }

    @Test
    public void replyReachesServerAndCloses() throws Exception {
        send("");
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        send("Tell me how it goes [smile]");
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        JSONArray comments = BlogServer.start().data().getJSONArray("comments");
        // The newest comment on the server is the reply: it keeps the smiley token as plain text,
        // points to comment 20 and carries bob's user id 2.
        JSONObject reply = comments.getJSONObject(comments.length() - 1);
        assertEquals("Tell me how it goes [smile]", reply.getString("content"));
        assertEquals(20, reply.getLong("replyto"));
        assertEquals(2, reply.getLong("userid"));
    }

    @Test
    public void replyToRemovedCommentShowsServerReason() throws Exception {
        // Removing index 19 leaves the reply aimed at a comment the server no longer has. Its
        // refusal text becomes the toast, and the editor stays open.
        BlogServer.start().data().getJSONArray("comments").remove(19); // comment 20
        send("Still there?");
        assertEquals("The comment you reply to does not exist", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }
}
