/*
 * Tests an article's comment list against the in-process blog server. Each test changes the
 * server's JSON data, then signs in and reaches the comments screen through comments(), which goes
 * from the home feed into the article and taps its comment count. Helpers read a row's BlogSummary
 * from the list, where comments start at position 1 with the newest first, and open a row's menu
 * by clicking it and taking the latest AlertDialog. Data added after the screen has loaded shows
 * only after a pull.
 */
package com.tordavan.blog;

import static com.tordavan.blog.HomeFragmentTest.footer;
import static com.tordavan.blog.HomeFragmentTest.more;
import static com.tordavan.blog.HomeFragmentTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.blog.model.BlogSummary;

import blogserver.BlogServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An article's comments and the menu on each comment. */
@RunWith(RobolectricTestRunner.class)
public class HomeCommentBodyTest {

    @Before
    public void setUp() {
        Device.install();
    }

    /** Signs in, opens article 35 (by alice) from the home tab and taps its comment count. */
    static Activity comments(String user) {
        // open signs in and taps article 35's row in the home feed; the detail's comment-count
        // view then starts the comments screen, which Device.follow returns.
        Activity detail = open(user, 35);
        detail.findViewById(R.id.home_blogdetail_comments).performClick();
        return Device.follow(detail);
    }

    private static ListView list(Activity comments) {
        return (ListView) comments.findViewById(R.id.home_comment_contentlist);
    }

    private static String row(Activity comments, int position) {
        return ((BlogSummary) list(comments).getItemAtPosition(position)).getContent();
    }

    private static void addComment(long id, String text) throws Exception {
        // Appends a comment to article 35 straight into the server's data, from user id 4 and with
        // a fixed add time, so the next load or pull returns it.
        BlogServer.start().data().getJSONArray("comments").put(new JSONObject().put("id", id).put("logid", 35)
                .put("userid", 4).put("content", text).put("addtime", "2025-06-21 10:00"));
    }

    private static AlertDialog menu(Activity comments, int position) {
        // The row's position also serves as its id, and no view is passed.
        list(comments).performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void commentsLoadPageByPageAndPullInNewOnes() throws Exception {
        // With 25 extra comments the first load leaves a "Load more" footer: 22 list entries,
        // newest ("Note 25") at position 1.
        for (int i = 1; i <= 25; i++) {
            addComment(100 + i, "Note " + i);
        }
        Activity comments = comments("bob");
        assertEquals(22, list(comments).getCount());
        assertEquals("Note 25", row(comments, 1));
        assertEquals("Load more", footer(comments));

        more(comments);
        // The second page brings the list to 29 entries, with the oldest seeded comment at
        // position 27, and the footer turns to "No more data".
        assertEquals(29, list(comments).getCount());
        assertEquals("Role play is fun, thank you.", row(comments, 27));
        assertEquals("No more data", footer(comments));

        addComment(200, "Just in");
        Device.pull(list(comments));
        // A pull puts the comment added after loading on top and moves "Note 25" down to position
        // 2.
        assertEquals("Just in", row(comments, 1));
        assertEquals("Note 25", row(comments, 2));

        // Once the article is gone, a pull shows the not-found toast but keeps the rows already on
        // screen.
        BlogServer.start().data().getJSONArray("articles").remove(34); // article 35
        Device.pull(list(comments));
        assertEquals("This article does not exist or was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Just in", row(comments, 1));
    }

    @Test
    public void quoteHeaderGoesOnItsOwnLineAndLaterLinksKeepTheirText() throws Exception {
        // The text opens with a quote header ending in a full-width colon; the row puts it on its
        // own line, italicises exactly the header, and gives two clickable spans, the later one
        // covering the mention.
        addComment(300, "以下为alice的回复：thanks @bob");
        Activity comments = comments("bob");
        // The adapter builds row 1 afresh, with no recycled view.
        Spanned text = (Spanned) ((TextView) list(comments).getAdapter().getView(1, null, list(comments))
                .findViewById(R.id.comment_item_text)).getText();
        assertEquals("\n以下为alice的回复：thanks @bob", text.toString());
        StyleSpan italic = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("以下为alice的回复：", text.subSequence(text.getSpanStart(italic), text.getSpanEnd(italic)).toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("@bob", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
    }

    @Test
    public void commentMenuCopiesOrOpensReply() {
        Activity comments = comments("bob");
        // A viewer who is not the article's author gets two entries; Copy puts row 1's text on the
        // clipboard and shows a toast.
        AlertDialog menu = menu(comments, 1);
        assertEquals("Options", shadowOf(menu).getTitle());
        assertArrayEquals(new CharSequence[] {"Copy text", "Reply"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        assertEquals("I will try this next week.",
                ((ClipboardManager) comments.getSystemService("clipboard")).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Reply on row 2 starts CommentEditBody with that comment, id 19, under COMMENT_KEY.
        shadowOf(menu(comments, 2)).clickOnItem(1);
        Intent reply = shadowOf(comments).getNextStartedActivity();
        assertEquals(CommentEditBody.class.getName(), reply.getComponent().getClassName());
        assertEquals(19, ((BlogSummary) reply.getSerializableExtra("COMMENT_KEY")).getId());
    }

    @Test
    public void authorsMenuAlsoListsDelete() {
        // The article's author gets Delete as a third entry.
        Activity comments = comments("alice");
        assertArrayEquals(new CharSequence[] {"Copy text", "Reply", "Delete"}, shadowOf(menu(comments, 1)).getItems());
    }
}
