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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The message centre (the second main tab) and the unread counts behind it and the tab badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private ActivityController<OverallViewBody> tabs;

    @Before
    public void setUp() {
        Device.install();
    }

    /** A logged-in start, then the message tab; the tabs are kept to pause and resume them. */
    private void openCentre() {
        Activity splash = Device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        tabs = Robolectric.buildActivity(OverallViewBody.class, shadowOf(splash).getNextStartedActivity()).setup();
        Device.settle();
        tabs.get().findViewById(R.id.base_function_message).performClick();
        Device.settle();
    }

    private ListView rows() {
        return (ListView) tabs.get().findViewById(R.id.message_contentlist);
    }

    private String label(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.message_item_unreadcount)).getText().toString();
    }

    /** Taps a row, as Android runs it: the tabs stop, the row's screen loads, Back comes back. */
    private Activity visit(int row) {
        rows().performItemClick(rows().getChildAt(row), row, row);
        tabs.pause();
        Activity screen = Device.follow(tabs.get());
        tabs.stop();
        screen.onBackPressed();
        tabs.restart().resume();
        Device.settle();
        return screen;
    }

    private int badge() {
        return tabs.get().findViewById(R.id.m_imageview).getVisibility();
    }

    @Test
    public void rowsShowStoredCountsOpenTheirScreensAndShowCurrentCountsOnReturn() {
        Device.signIn("alice", "alice123");
        openCentre();
        assertEquals("Comments", ((TextView) rows().getChildAt(0).findViewById(R.id.message_item_name)).getText().toString());
        assertEquals("2 unread", label(0));
        assertEquals("1 unread", label(1));
        assertEquals("3 unread", label(2));
        assertEquals(View.VISIBLE, badge());

        // Likes first, as if by mistake: only that count goes.
        assertEquals(MessagePraiseBody.class, visit(2).getClass());
        assertEquals("2 unread", label(0));
        assertEquals("1 unread", label(1));
        assertEquals("", label(2));
        assertEquals(View.VISIBLE, badge());

        assertEquals(MessageCommentBody.class, visit(0).getClass());
        assertEquals(MessageLeaveBody.class, visit(1).getClass());
        assertEquals("", label(0));
        assertEquals("", label(1));
        assertEquals(View.GONE, badge());
    }

    @Test
    public void likeAndMessageFromAnotherAccountRaiseCountsOfNextStart() throws Exception {
        JSONObject alice = BlogServer.start().data().getJSONArray("users").getJSONObject(0);
        alice.put("commentnum", 0).put("recommendnum", 0).put("messagenum", 0);

        Device.signIn("erin", "erin123");
        Activity profile = Device.start(UserInformationBody.class, new Intent().putExtra("USERID_KEY", 1L));
        profile.findViewById(R.id.userinfo_leavemessage).performClick();
        Activity edit = Device.follow(profile);
        ((EditText) edit.findViewById(R.id.data_edit_leavemessage_title)).setText("Essay");
        ((EditText) edit.findViewById(R.id.data_edit_leavemessage_input)).setText("Thanks for the notes");
        edit.findViewById(R.id.data_edit_leavemessage_send).performClick();
        Device.settle();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        ListView articles = (ListView) profile.findViewById(R.id.userinfo_contentlist);
        articles.performItemClick(articles.getChildAt(2), 2, 2);
        Activity detail = Device.follow(profile);
        detail.findViewById(R.id.home_blogdetail_like).performClick();
        Device.settle();
        // A second tap on the heart is turned away on the phone.
        detail.findViewById(R.id.home_blogdetail_like).performClick();
        Device.settle();
        assertEquals("You already liked this", ShadowToast.getTextOfLatestToast());

        Device.signIn("alice", "alice123");
        openCentre();
        assertEquals(View.VISIBLE, badge());
        assertEquals("", label(0));
        assertEquals("1 unread", label(1));
        assertEquals("1 unread", label(2));
    }
}
