/*
 * Tests the login screen, which Start.launch() opens before each test. logIn() fills both fields,
 * taps login and settles, and each test then reads the outcome: a toast for a blank field, the
 * error text for a refused login, the saved session read back through a new AppApiClient, and the
 * activity started next.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordavan.blog.api.AppApiClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void openLogin() {
        login = (LoginActivity) Start.launch();
    }

    private void logIn(String username, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Settling lets the login request finish before the asserts read the screen.
        Device.settle();
    }

    private String errorText() {
        TextView error = (TextView) login.findViewById(R.id.login_errormsg);
        // Also asserts that the error view is visible, so a message in a hidden view fails the
        // test.
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }

    @Test
    public void goodAccountLogsInAndOpensTheGuideOnFirstUse() {
        // plain HTTP answers no API call: the name and password go over HTTPS only
        HttpServer plain = (HttpServer) System.getProperties().get("blogserver.httpserver.80");
        // Both attempts run while these paths answer 502, so the success toast and the saved
        // session must come from requests that did not go to them.
        for (String path : new String[] {"/ws/", "/blog/"}) {
            plain.createContext(path, exchange -> {
                exchange.sendResponseHeaders(502, -1);
                exchange.close();
            });
        }
        try {
            logIn("alice", "wrong-password");
            // A refused attempt just before must not keep the correct password from logging in.
            logIn("alice", "alice123");
        } finally {
            plain.removeContext("/ws/");
            plain.removeContext("/blog/");
        }
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        AppApiClient api = new AppApiClient(login);
        assertTrue(api.isLogin());
        assertEquals(1, api.getUserId());
        assertEquals(BaseGuideActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself once it has started the guide.
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyUsernameOrPasswordShowsItsToast() {
        logIn("   ", "alice123");
        assertEquals(login.getString(R.string.login_username_isnull), ShadowToast.getTextOfLatestToast());
        logIn("alice", "  ");
        assertEquals(login.getString(R.string.login_password_isnull), ShadowToast.getTextOfLatestToast());
        // Names and passwords of only spaces count as empty and are stopped before any dialog or
        // new screen appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowTheirMessageInTheErrorText() {
        logIn("alice", "alice1234");
        assertEquals(login.getString(R.string.login_password_errormsg), errorText());
        logIn("zoe", "zoe123");
        // A wrong password and an unknown user get different messages.
        assertEquals(login.getString(R.string.login_username_errormsg), errorText());
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login stops with the no-network message, and no session is
        // saved.
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn("alice", "alice123");
        assertEquals(login.getString(R.string.not_network), errorText());
        assertFalse(new AppApiClient(login).isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerOpensThePortalAndLookAroundOpensTheGuestList() {
        login.findViewById(R.id.login_newregister).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        // Register hands the portal address to a browser through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.school-portal.example/activate/selectUserType.action", browser.getDataString());

        login.findViewById(R.id.login_link_look).performClick();
        BaseLinklookaroundBody guest = (BaseLinklookaroundBody) Device.follow(login);
        // Look around opens the guest list, which shows article titles without signing in.
        assertTrue(Device.texts(guest).toString().contains("Welcome letter for new teachers"));
    }
}
