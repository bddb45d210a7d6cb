package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.tordavan.blog.api.AppApiClient;

import org.apache.http.client.methods.HttpGet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverallViewBodyTest {

    private static final int[] TABS = {
        R.id.base_function_home, R.id.base_function_message, R.id.base_function_data, R.id.base_function_square
    };

    @Before
    public void signIn() {
        Device.install();
        Device.signIn("alice", "alice123");
    }

    @Test
    public void eachTabShowsItsFragmentAndMarksItselfSelected() {
        OverallViewBody main = Device.start(OverallViewBody.class, new Intent());
        int[] clicks = {R.id.base_function_message, R.id.base_function_message, R.id.base_function_data,
            R.id.base_function_square, R.id.base_function_home};
        Class<?>[] shown = {MessageFragment.class, MessageFragment.class, DataFragment.class,
            SquareFragment.class, HomeFragment.class};
        for (int i = 0; i < clicks.length; i++) {
            main.findViewById(clicks[i]).performClick();
            Device.settle();
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.base_content_views);
            assertEquals(shown[i], fragment.getClass());
            assertTrue(fragment.isVisible());
            for (int tab : TABS) {
                assertEquals(tab == clicks[i], main.findViewById(tab).getBackground() != null);
            }
        }
    }

    @Test
    public void unreadBadgeShowsWhileAnyCountIsAboveZero() {
        Intent toMain = shadowOf(Device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)))
                .getNextStartedActivity(); // the start fetches alice's counts 2 / 3 / 1
        ActivityController<OverallViewBody> controller = Robolectric.buildActivity(OverallViewBody.class, toMain).setup();
        Device.settle();
        View badge = controller.get().findViewById(R.id.m_imageview);
        assertEquals(View.VISIBLE, badge.getVisibility());

        AppApiClient api = new AppApiClient(controller.get());
        api.setCommentUnreadCount(0);
        api.setRecommentUnreadCount(0);
        api.setMessageUnreadCount(0);
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, badge.getVisibility());

        api.setMessageUnreadCount(1);
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        Device.settle();
    }

    @Test
    public void backAsksToConfirmBeforeClosing() {
        OverallViewBody main = Device.start(OverallViewBody.class, new Intent());
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.alert_checkcancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_checkok).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotatedMainScreenKeepsItsTabs() {
        ActivityController<OverallViewBody> controller = Robolectric.buildActivity(OverallViewBody.class, new Intent()).setup();
        Device.settle();
        int[] clicks = {R.id.base_function_message, R.id.base_function_data};
        Class<?>[] shown = {MessageFragment.class, DataFragment.class};
        for (int i = 0; i < clicks.length; i++) {
            controller.get().findViewById(clicks[i]).performClick();
            Device.settle();
            controller.recreate(); // as on a rotation
            Device.settle();
            Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.base_content_views);
            assertEquals(shown[i], fragment.getClass());
            assertTrue(fragment.isVisible());
        }
    }

    @Test
    public void requestsStillWorkAfterLowMemory() throws Exception {
        OverallViewBody main = Device.start(OverallViewBody.class, new Intent());
        main.onLowMemory();
        assertEquals(200, main.getHttpClient().execute(new HttpGet("http://api.schoolblog.example/img/avatar/1.png"))
                .getStatusLine().getStatusCode());
    }
}
