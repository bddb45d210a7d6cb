/*
 * Tests the leave-message editor that alice opens from Bob's profile, user 2. It checks that a
 * message with smileys reaches the server, and that a missing title, missing content and blank
 * content are refused. Setup taps the profile's button and follows its intent, so the editor gets
 * whatever the profile passes. tap() clicks and settles. type() focuses the content box and puts
 * the cursor at the end, which the smiley steps rely on. lastMessage() reads the newest entry in
 * the server's messages array.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Leave a message for a user from their profile. Sending needs the device to have a network
 * address besides loopback (the app sends it as "ip").
 */
@RunWith(RobolectricTestRunner.class)
public class DataLeaveMessageEditBodyTest {

    private Activity editor;
    private EditText title;
    private EditText content;

    @Before
    public void openFromBobsProfile() {
        Device.install();
        Device.signIn("alice", "alice123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInformationBody.class);
        intent.putExtra("USERID_KEY", 2L);
        Activity profile = Device.start(UserInformationBody.class, intent);
        profile.findViewById(R.id.userinfo_leavemessage).performClick();
        editor = Device.follow(profile);
        title = (EditText) editor.findViewById(R.id.data_edit_leavemessage_title);
        content = (EditText) editor.findViewById(R.id.data_edit_leavemessage_input);
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        Device.settle();
    }

    /** Types into the message box, which the user has tapped first, with the cursor at the end. */
    private void type(String text) {
        content.requestFocus();
        // Robolectric reports a focused view only when told, so the activity's current focus is
        // set as well as the view's.
        shadowOf(editor).setCurrentFocus(content);
        content.setText(text);
        // With the cursor at the end, smileys are added after the typed text.
        content.setSelection(content.length());
    }

    private static JSONObject lastMessage() throws JSONException {
        JSONArray messages = BlogServer.start().data().getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1);
    }

    @Test
    public void messageWithSmileysReachesTheRecipient() throws JSONException {
        title.setText("Football");
        type("See you at practice ");
        tap(R.id.data_edit_leavemessage_smileys_text);
        GridView smileys = (GridView) editor.findViewById(R.id.data_edit_leavemessage_smileys_panel);
        assertEquals(View.VISIBLE, smileys.getVisibility());
        // Item 0 inserts [smile] and item 1 inserts [laugh], each at the cursor, giving the text
        // asserted next.
        smileys.performItemClick(smileys.getChildAt(0), 0, 0);
        smileys.performItemClick(smileys.getChildAt(1), 1, 0);
        assertEquals("See you at practice [smile][laugh]", content.getText().toString());
        // One delete removes the whole last token, not just its closing bracket.
        tap(R.id.data_edit_leavemessage_delete_smileys);
        assertEquals("See you at practice [smile]", content.getText().toString());

        tap(R.id.data_edit_leavemessage_send);

        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        JSONObject sent = lastMessage();
        // Sent from alice, user 1, to Bob, user 2, with the title and the remaining smiley token
        // exactly as typed.
        assertEquals(2, sent.getLong("touserid"));
        assertEquals(1, sent.getLong("userid"));
        assertEquals("Football", sent.getString("title"));
        assertEquals("See you at practice [smile]", sent.getString("content"));
    }

    @Test
    public void missingTitleOrContentIsNotSent() throws JSONException {
        // The count is taken first and compared at the end, to show that neither refusal reached
        // the server.
        int before = BlogServer.start().data().getJSONArray("messages").length();
        type("No title yet");
        tap(R.id.data_edit_leavemessage_send);
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());

        title.setText("A title");
        // With a title now set, the empty content is what gets refused.
        type("");
        tap(R.id.data_edit_leavemessage_send);
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());

        assertFalse(editor.isFinishing());
        assertEquals(before, BlogServer.start().data().getJSONArray("messages").length());
    }

    @Test
    public void blankMessageShowsTheServersText() {
        title.setText("Spaces");
        // Three spaces get past the app's empty check, but the server refuses them, and its text
        // is shown as the toast.
        type("   ");
        tap(R.id.data_edit_leavemessage_send);
        assertEquals("The message is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
