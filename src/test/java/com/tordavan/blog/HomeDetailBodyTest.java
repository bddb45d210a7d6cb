/*
 * Tests the article detail screen. Each test opens an article through HomeFragmentTest.open, or
 * taps the home feed itself, and compares the views with the server's JSON data; server() returns
 * one collection of that data, so tests can change or count records around an action. After each
 * tap that sends a request, Device.settle() runs before the asserts read the result. text() reads
 * a hidden view as empty, so one assert checks both visibility and content.
 */
package com.tordavan.blog;

import static com.tordavan.blog.HomeFragmentTest.find;
import static com.tordavan.blog.HomeFragmentTest.open;
import static com.tordavan.blog.HomeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tordavan.blog.model.BlogSummary;

import blogserver.BlogServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** An article: its text, author and counts; like and comment. */
@RunWith(RobolectricTestRunner.class)
public class HomeDetailBodyTest {

    @Before
    public void setUp() {
        Device.install();
    }

    private static JSONArray server(String collection) throws Exception {
        // The array is the server's own data, so changes made here show in its next answers.
        return BlogServer.start().data().getJSONArray(collection);
    }

    @Test
    public void showsArticleWithAuthorAndCountsAndFlingsBack() throws Exception {
        Activity detail = open("alice", 36);
        View page = detail.findViewById(R.id.home_blogdetail_text);
        // The body goes into a WebView through loadDataWithBaseURL; the shadow keeps the last
        // HTML, which is searched for the article's text.
        String html = shadowOf((WebView) page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("This is article number 36."));
        assertEquals("Welcome letter for new teachers", text(detail, R.id.home_blogdetail_topic));
        assertEquals("Carol Wang", text(detail, R.id.home_blogdetail_screenname));
        // An article from an earlier day shows month-day and hour:minute.
        assertEquals("06-20 21:15", text(detail, R.id.home_blogdetail_createat));
        // Any background other than the placeholder means the author's avatar was loaded.
        assertNotEquals(R.drawable.default_avatar,
                shadowOf(detail.findViewById(R.id.home_blogdetail_avatar).getBackground()).getCreatedFromResId());
        assertEquals("2", text(detail, R.id.home_blogdetail_likecount));
        assertEquals("1", text(detail, R.id.home_blogdetail_comments));
        // The reader count is compared with the server record as read after the article has
        // opened.
        assertEquals(find("articles", 36).getString("readercount"),
                text(detail, R.id.home_blogdetail_readercounts));
        assertTrue(detail.findViewById(R.id.home_blogdetail_commpanel).isShown());

        // Three events move 280 px right in 60 ms with only 10 px of vertical drift, a rightward
        // fling that finishes the screen.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 205, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 300, 210, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 210, 0));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void articleFromTheHourBeforeShowsMinutesAgo() throws Exception {
        // Set 58 minutes back; by the time the screen formats it, 58 or 59 minutes may have
        // passed.
        Calendar posted = Calendar.getInstance();
        posted.add(Calendar.MINUTE, -58);
        find("articles", 36).put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(posted.getTime()));
        String label = text(open("alice", 36), R.id.home_blogdetail_createat);
        // minutes ago, across the hour for most of each hour, or the date if that was yesterday
        boolean today = posted.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE);
        // If 58 minutes back falls on the day before, the label is a date, so the minutes-ago
        // pattern must match only when the day is the same.
        assertEquals(label, today, label.matches("5[89]分钟前"));
    }

    @Test
    public void closedCommentsHideTheCommentBar() {
        Activity detail = open("grace", 8);
        // Article 8 is opened with its comments closed, so the comment bar stays hidden.
        assertFalse(detail.findViewById(R.id.home_blogdetail_commpanel).isShown());
    }

    @Test
    public void failedLoadOffersReload() throws Exception {
        Device.signIn("alice", "alice123");
        Activity main = Device.start(OverallViewBody.class, new Intent());
        // Index 35 is the first article in the feed (id 36); it is removed after the feed has
        // loaded but before the tap, so row 1 still lists it while loading the detail fails. The
        // record is kept so it can be put back.
        JSONObject gone = (JSONObject) server("articles").remove(35);
        ((ListView) main.findViewById(R.id.home_contentlist)).performItemClick(null, 1, 1);
        Activity detail = Device.follow(main);
        assertEquals("This article does not exist or was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.findViewById(R.id.home_blogdetail_conterreload).isShown());
        assertFalse(detail.findViewById(R.id.home_blogdetail_commpanel).isShown());

        server("articles").put(gone);
        // After the article is back, reload fetches it again and hides the reload view.
        detail.findViewById(R.id.home_blogdetail_conterreload).performClick();
        Device.settle();
        assertFalse(detail.findViewById(R.id.home_blogdetail_conterreload).isShown());
        assertEquals("1", text(detail, R.id.home_blogdetail_comments));
    }

    @Test
    public void likeAddsOneOnceAndRepeatShowsToast() throws Exception {
        Activity detail = open("alice", 35);
        // The count of like records before the tap, so the test can check that exactly one is
        // added.
        int likes = server("likes").length();
        assertEquals("3", text(detail, R.id.home_blogdetail_likecount));
        detail.findViewById(R.id.home_blogdetail_like).performClick();
        Device.settle();
        assertEquals("4", text(detail, R.id.home_blogdetail_likecount));
        ImageButton like = (ImageButton) detail.findViewById(R.id.home_blogdetail_like);
        // The like button switches to the liked icon.
        assertEquals(R.drawable.tordavan_v1_0_icon_like_feed, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals(likes + 1, server("likes").length());

        // A second like, this time through the count, is stopped on the screen: a toast, no change
        // in count and no new server record.
        detail.findViewById(R.id.home_blogdetail_likecount).performClick();
        Device.settle();
        assertEquals("You already liked this", ShadowToast.getTextOfLatestToast());
        assertEquals("4", text(detail, R.id.home_blogdetail_likecount));
        assertEquals(likes + 1, server("likes").length());
    }

    @Test
    public void likeTheServerRefusesShowsItsReason() {
        Activity detail = open("alice", 36);
        detail.findViewById(R.id.home_blogdetail_like).performClick();
        Device.settle();
        // Here the server refuses the like and its message is shown as the toast; the count stays
        // at 2.
        assertEquals("You have already liked this article", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(detail, R.id.home_blogdetail_likecount));
    }

    @Test
    public void commentReachesServerAndShowsInTheComments() throws Exception {
        Activity detail = open("alice", 36);
        EditText box = (EditText) detail.findViewById(R.id.home_blogdetail_editcomment);
        int before = server("comments").length();
        // A comment of only spaces counts as empty, and nothing reaches the server.
        box.setText("   ");
        detail.findViewById(R.id.home_blogdetail_sendcomment).performClick();
        Device.settle();
        assertEquals("Comment cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server("comments").length());

        box.setText("Welcome aboard, everyone!");
        detail.findViewById(R.id.home_blogdetail_sendcomment).performClick();
        Device.settle();
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        // A sent comment clears the box and opens the comments screen, with the new comment at
        // position 1 under the sender's nickname.
        assertEquals("", box.getText().toString());
        Activity comments = Device.follow(detail);
        assertEquals(HomeCommentBody.class, comments.getClass());
        BlogSummary first = (BlogSummary) ((ListView) comments.findViewById(R.id.home_comment_contentlist))
                .getItemAtPosition(1);
        assertEquals("Welcome aboard, everyone!", first.getContent());
        assertEquals("Alice Chen", first.getNickname());
    }

    @Test
    public void reloadAfterACommentShowsTheArticleAgain() throws Exception {
        // The server's HTTP server is kept in a system property; while opening, this context
        // answers the author's avatar path with 502, and it is removed in finally so later
        // requests succeed.
        HttpServer http = (HttpServer) System.getProperties().get("blogserver.httpserver.80");
        http.createContext("/img/avatar/3.png", exchange -> { // the author's avatar fails the first time
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        Activity detail;
        try {
            detail = open("alice", 36);
        } finally {
            http.removeContext("/img/avatar/3.png");
        }
        ((EditText) detail.findViewById(R.id.home_blogdetail_editcomment)).setText("Welcome aboard!");
        detail.findViewById(R.id.home_blogdetail_sendcomment).performClick();
        Device.settle();
        detail.findViewById(R.id.home_blogdetail_reload).performClick();
        Device.settle();
        // Reload after the comment shows the updated count of 2 and leaves m_linearlayout hidden.
        assertEquals("2", text(detail, R.id.home_blogdetail_comments));
        assertFalse(detail.findViewById(R.id.m_linearlayout).isShown());
    }
}
