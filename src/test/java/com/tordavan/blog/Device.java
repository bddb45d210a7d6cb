package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;

import blogserver.BlogServer;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Android side of a run: what an install gives the app, its worker threads run to the end,
 * and the activities it asks for started from their intents.
 */
final class Device {

    /** The activities created since install() and not yet destroyed. */
    private static final Set<Activity> live = new LinkedHashSet<Activity>();

    private Device() {
    }

    /**
     * A fresh install: the stand-in server with its data as shipped, the phone-state permission,
     * granted at install for this target SDK, and the phone's id.
     */
    static void install() {
        // Each install starts from the server's shipped data, so changes made by one test never
        // reach another.
        BlogServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        // live feeds checkLists in settle(). It is emptied here and refilled through these
        // callbacks.
        live.clear();
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter());
        // The permission and device id are set before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
    }

    /**
     * Signs in as LoginActivity does, with the guide already seen.
     */
    static void signIn(String username, String password) {
        AppApiClient api = new AppApiClient(RuntimeEnvironment.getApplication());
        // The server receives the lower-case hex of the password's md5, while the saved password
        // keeps md5's own case. A result other than 1 is a refusal.
        String md5 = AppUtils.md5(password);
        try {
            if (api.ssoLogin(username, md5.toLowerCase()) != 1) {
                throw new AssertionError("sign-in refused for " + username);
            }
            api.setUsername(username);
            api.setPassword(md5);
            api.fetchUser();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The login flag and the seen guide are written before any activity starts. commit()
        // writes at once, so the next start reads them.
        api.setLogin(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("GuideState", Context.MODE_PRIVATE)
                .edit().putBoolean("isExecution", true).commit();
    }

    /**
     * A fresh install signed in as alice, on the main screen's Square tab.
     */
    static Activity square() {
        install();
        signIn("alice", "alice123");
        Activity main = start(OverallViewBody.class, new Intent());
        main.findViewById(R.id.base_function_square).performClick();
        settle();
        return main;
    }

    /**
     * Runs the main looper and waits for the app's background tasks until neither has work left.
     */
    static void settle() {
        // Gives up after 100 rounds rather than hang on tasks that keep starting others.
        for (int round = 0; round < 100; round++) {
            idle();
            List<Thread> busy = new ArrayList<Thread>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only the app's TaskThread threads count as work. The class is matched by name.
                if (thread.isAlive() && thread.getClass().getName().equals("com.tordavan.blog.api.TaskThread")) {
                    busy.add(thread);
                }
            }
            // Done once no task runs and no task's message waits: a message handled last may
            // start another task.
            if (busy.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            for (Thread thread : busy) {
                try {
                    // Each thread gets up to 30 seconds. A thread still alive after that is
                    // counted again next round.
                    thread.join(30000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs after the tasks end but before the looper handles their messages, the moment a
            // phone may lay out a frame.
            for (Activity activity : live) {
                checkLists(activity.getWindow().getDecorView());
            }
        }
        throw new AssertionError("the app's tasks did not settle");
    }

    /**
     * A task's thread has ended and its message waits for the main looper, as when a phone draws a
     * frame first: every list on screen still shows the rows its adapter holds, or ListView's
     * layout would throw "The content of the adapter has changed".
     */
    private static void checkLists(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            // The list's own count and its adapter's count must agree.
            assertEquals("rows changed off the UI thread in " + list.getContext().getClass().getSimpleName(),
                    list.getCount(), list.getAdapter().getCount());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                checkLists(group.getChildAt(i));
            }
        }
    }

    /**
     * Only creation and destruction matter, to keep live current.
     */
    private static final class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, android.os.Bundle state) { live.add(activity); }
        public void onActivityDestroyed(Activity activity) { live.remove(activity); }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
    }

    /**
     * Runs the main looper while the stand-in holds its answers, as a phone draws its frames
     * before a reply comes back: the app's tasks change the rows a list shows on their own
     * thread, after their request, and a layout pass between that change and its notification
     * would fail.
     */
    static void idle() {
        // Holding the server's monitor keeps replies back while the looper runs.
        synchronized (BlogServer.start()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Does what the user does and waits for the result; the stand-in answers only once the screen
     * has drawn, as in idle().
     */
    static void step(Runnable action) {
        synchronized (BlogServer.start()) {
            // The action and the first looper pass share one lock, so the screen draws before any
            // reply arrives.
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /**
     * Does what the user does while the server answers the given endpoint (such as
     * "addfrienduser.json") with a bare HTTP status, as a proxy in the way may; waits for the result.
     */
    static void answering(String endpoint, int status, Runnable action) {
        // The server's HttpServer is found under this system property.
        HttpServer http = (HttpServer) System.getProperties().get("blogserver.httpserver.443");
        String path = "/blog/" + endpoint;
        // The longer path takes this endpoint from the general "/blog/" handler while the action
        // runs.
        http.createContext(path, exchange -> {
            // Length -1 sends the status with no body at all.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        try {
            step(action);
        } finally {
            // Removed even if the action throws, so later steps get normal answers.
            http.removeContext(path);
        }
    }

    /**
     * Drags the list down from its top and lets go, as a pull-to-refresh.
     */
    static void pull(final ListView list) {
        step(() -> drag(list));
    }

    /** The pull's gesture alone, for a step that does more while the refresh runs. */
    static void drag(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Touch down near the top at y 10. Eleven moves follow, 40 pixels apart, to y 450, then
        // release at 500 ms. The distance and timing make a downward drag, not a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 450; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity;
        synchronized (BlogServer.start()) {
            // Built under the lock so no reply arrives until the activity is fully set up.
            activity = Robolectric.buildActivity(type, intent).setup().get();
        }
        settle();
        return activity;
    }

    /**
     * Starts the activity that the given one asked for last, as Android would.
     */
    static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            // The intent's component names the class, which must be an Activity.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The ids of the articles or users a list shows, top to bottom.
     */
    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Rows that are neither articles nor users are skipped.
            if (row instanceof BlogItem) {
                ids.add(((BlogItem) row).getBlogId());
            } else if (row instanceof BlogDetail) {
                ids.add(((BlogDetail) row).getId());
            }
        }
        return ids;
    }

    /**
     * The texts a user sees on the activity's screen, in layout order.
     */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
