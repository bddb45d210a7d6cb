/*
 * Tests the guest article list opened from the look-around link on the login screen. It covers the
 * first page, load more, pull to refresh, avatar taps, and the offline and empty states. rows
 * reads the ids of the shown articles, and range builds the expected descending ids; for example,
 * range(36, 17) is 36 down to 17, twenty ids in all.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import blogserver.BlogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** "Look around" on the login screen: the newest articles, without an account. */
@RunWith(RobolectricTestRunner.class)
public class BaseLinklookaroundBodyTest {

    private Activity login;

    @Before
    public void openLogin() {
        login = Start.launch();
        assertEquals(LoginActivity.class, login.getClass());
    }

    private Activity lookAround() {
        login.findViewById(R.id.login_link_look).performClick();
        return Device.follow(login);
    }

    private static List<Long> rows(Activity screen) {
        return Device.ids((ListView) screen.findViewById(R.id.base_linklookaround_contentlist));
    }

    /**
     * Both ends are included, and a from below downTo gives an empty list.
     */
    private static List<Long> range(long from, long downTo) {
        List<Long> ids = new ArrayList<Long>();
        for (long id = from; id >= downTo; id--) {
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void guestSeesTheNewestArticlesLoadsMoreAndRefreshes() throws Exception {
        Activity screen = lookAround();
        // The first page holds the twenty newest of the 36 articles.
        assertEquals(range(36, 17), rows(screen));

        ListView list = screen.findViewById(R.id.base_linklookaround_contentlist);
        // The list's adapter includes the XListView footer as its last row, so getView at count -
        // 1 returns the footer.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("Load more", ((TextView) footer.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
        footer.findViewById(R.id.xlistview_footer_content).performClick();
        Device.settle();
        // Load more appends the remaining sixteen, ids 16 down to 1, after the first twenty.
        assertEquals(range(36, 1), rows(screen));

        BlogServer.start().data().getJSONArray("articles").put(new JSONObject().put("id", 37).put("userid", 3)
                .put("classid", 66).put("addtime", "2025-06-21 08:00").put("title", "Sports day"));
        Device.pull(screen.findViewById(R.id.base_linklookaround_contentlist));
        // After article 37 is added on the server, refresh replaces the list with the newest
        // twenty, 37 down to 18, and drops the rows added by load more.
        assertEquals(range(37, 18), rows(screen));

        // a guest's tap on an author's avatar opens no profile
        list.getAdapter().getView(1, null, list).findViewById(R.id.home_listitem_avatar).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void offlineOrEmptyShowsWhyAndReloadOrPullLoadsLater() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the screen opens without loading, shows a toast and makes the
        // reload view visible.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity screen = lookAround();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        View reload = screen.findViewById(R.id.base_linklookaround_conterreload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        BlogServer.start().data().put("articles", new JSONArray());
        // The server now has an empty articles array, so a successful reload hides the reload view
        // and shows the not-found message instead of rows.
        reload.performClick();
        Device.settle();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.base_linklookaround_notfounddata_message).getVisibility());

        BlogServer.start().reset();
        // After reset the server has its articles again, so a pull restores the first page and
        // hides the not-found message.
        Device.pull(screen.findViewById(R.id.base_linklookaround_contentlist));
        assertEquals(range(36, 17), rows(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.base_linklookaround_notfounddata_message).getVisibility());
    }
}
