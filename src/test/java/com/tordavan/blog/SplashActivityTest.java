package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tordavan.blog.api.AppApiClient;

import blogserver.BlogServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Activity startApp() {
        return Device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static String startedClass(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void freshInstallStartRegistersTheInstallOnceAndReachesLogin() throws Exception {
        assertEquals(LoginActivity.class, Start.launch().getClass());
        startApp();
        JSONArray installs = BlogServer.start().data().getJSONArray("installs");
        assertEquals(1, installs.length());
        assertEquals("installRequest", installs.getJSONObject(0).getString("request"));
        assertEquals("860000000000001", installs.getJSONObject(0).getString("imei"));
        assertTrue(new AppApiClient(RuntimeEnvironment.getApplication()).isInstallStarted());
    }

    @Test
    public void newerVersionOffersDownloadOrLogin() throws Exception {
        Device.install();
        BlogServer.start().data().put("latestversion", 2);

        Activity splash = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.blog_new_version_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BlogServer.start().data().getString("updateurl"), browser.getDataString());

        splash = startApp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loggedInStartFetchesUnreadCountsAndOpensMainTabs() {
        Device.install();
        Device.signIn("alice", "alice123");
        Activity splash = startApp();
        AppApiClient api = new AppApiClient(splash);
        assertEquals(2, api.getCommentUnreadCount());
        assertEquals(3, api.getRecommentUnreadCount());
        assertEquals(1, api.getMessageUnreadCount());
        assertEquals(OverallViewBody.class.getName(), startedClass(splash));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInStartThatFailsShowsExpiredNoticeAndLogin() throws Exception {
        Device.install();
        Device.signIn("alice", "alice123");
        // The password was changed elsewhere, so the stored validate code is no longer accepted.
        JSONObject alice = BlogServer.start().data().getJSONArray("users").getJSONObject(0);
        alice.put("password", "changed456");
        Activity splash = startApp();
        assertEquals(splash.getString(R.string.login_stauts_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
    }

    @Test
    public void flingSkipsTheSplash() throws Exception {
        Device.install();
        // Left alone, this start would stop at the new-version dialog.
        BlogServer.start().data().put("latestversion", 2);
        SplashActivity splash;
        // the stand-in answers the start's task only after the fling, as when a user flings at once
        synchronized (BlogServer.start()) {
            splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            long t = SystemClock.uptimeMillis();
            float[] xs = {400, 300, 200, 100};
            for (int i = 0; i < xs.length; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                splash.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, action, xs[i], 300, 0));
            }
        }
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
        Device.settle();
        // the task's answer comes after the splash has routed, and is dropped
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void installReceiptThatIsNoXmlLeadsToLogin() {
        Device.install();
        // a proxy in the way answers the install receipt with its own page
        HttpServer http = (HttpServer) System.getProperties().get("blogserver.httpserver.443");
        http.createContext("/ws/install", exchange -> {
            byte[] page = "Bad gateway".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Activity splash;
        try {
            splash = startApp();
        } finally {
            http.removeContext("/ws/install");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
    }
}
