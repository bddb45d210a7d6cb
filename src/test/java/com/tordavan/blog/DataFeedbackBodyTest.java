/*
 * Tests the feedback screen that alice reaches from the Data tab's settings. open() taps through
 * to it using DataSettingBodyTest.openSettings. send() fills the content box, taps send and
 * settles. received() reads the server's feedback array, which the assertions expect to be empty
 * after install(). One test checks that a good submission arrives exactly once with its email and
 * user id; the other checks that three local refusals leave the server untouched.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataFeedbackBodyTest {

    private Activity feedback;

    @Before
    public void open() {
        Device.install();
        Device.signIn("alice", "alice123");
        Activity settings = DataSettingBodyTest.openSettings(Device.start(OverallViewBody.class, new Intent()));
        settings.findViewById(R.id.setting_feedback).performClick();
        feedback = Device.follow(settings);
        assertEquals(DataFeedbackBody.class, feedback.getClass());
    }

    private void send(String content) {
        ((EditText) feedback.findViewById(R.id.feedback_contentedit_input)).setText(content);
        feedback.findViewById(R.id.feedback_edit_send).performClick();
        Device.settle();
    }

    private static JSONArray received() throws Exception {
        // Read again from the running server on each call, so it shows everything the app has sent
        // up to that moment.
        return BlogServer.start().data().getJSONArray("feedback");
    }

    @Test
    public void goodFeedbackReachesTheServerOnceAndCloses() throws Exception {
        ((EditText) feedback.findViewById(R.id.feedback_email_input)).setText("alice@school.example");
        send("The font is too small on my phone.");
        assertEquals(feedback.getString(R.string.send_feedback_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        // Exactly one entry: the send reached the server once and was not repeated.
        assertEquals(1, received().length());
        JSONObject sent = received().getJSONObject(0);
        assertEquals("The font is too small on my phone.", sent.getString("content"));
        assertEquals("alice@school.example", sent.getString("email"));
        // User id 1 is alice, the user signed in by open().
        assertEquals(1, sent.getInt("userid"));
    }

    @Test
    public void emptyShortOrUnsentFeedbackShowsItsToast() throws Exception {
        send("");
        assertEquals(feedback.getString(R.string.not_feedbackmsg), ShadowToast.getTextOfLatestToast());
        send("Nice");
        // Four characters fail the length check, while the 20-character text below passes it and
        // is then stopped by the network check.
        assertEquals(feedback.getString(R.string.feedback_length_error), ShadowToast.getTextOfLatestToast());
        // Neither refusal opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app refuses before it makes any request, as the zero count
        // at the end confirms.
        shadowOf(cm).setActiveNetworkInfo(null);
        send("Nice app, thank you.");
        assertEquals(feedback.getString(R.string.not_network), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(0, received().length());
    }
}
