/*
 * Checks the guide shown after bob's first login. Paging through the guide reaches the main tabs
 * only on its last page, and a second login goes straight to the main screen.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseGuideActivityTest {

    /**
     * Fills in bob's credentials, taps login, lets pending work settle and returns the intent that
     * the login screen started.
     */
    private static Intent logIn(Activity login) {
        ((EditText) login.findViewById(R.id.login_username)).setText("bob");
        ((EditText) login.findViewById(R.id.login_password)).setText("bob123");
        login.findViewById(R.id.login).performClick();
        Device.settle();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void swipingToTheEndOpensMainTabsAndTheGuideIsNotShownAgain() {
        Intent toGuide = logIn(Start.launch());
        assertEquals(BaseGuideActivity.class.getName(), toGuide.getComponent().getClassName());
        ActivityController<BaseGuideActivity> controller =
                Robolectric.buildActivity(BaseGuideActivity.class, toGuide).setup();
        BaseGuideActivity guide = controller.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.base_guide_container);
        assertEquals(5, pager.getAdapter().getCount()); // four pictures and the blank page that leaves

        for (int page : new int[] {1, 2, 1, 2, 3}) { // one swipe back on the way
            pager.setCurrentItem(page);
            // No page before the last, even after a swipe back, may start another activity.
            assertNull(shadowOf(guide).peekNextStartedActivity());
        }
        // Only page 4, the blank one, starts OverallViewBody and finishes the guide.
        pager.setCurrentItem(4);
        assertEquals(OverallViewBody.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        controller.pause().stop().destroy(); // as Android does with a finished activity

        // The second login starts from a fresh LoginActivity and goes directly to OverallViewBody,
        // so the finished guide is skipped from then on.
        Intent next = logIn(Device.start(LoginActivity.class, new Intent()));
        assertEquals(OverallViewBody.class.getName(), next.getComponent().getClassName());
    }
}
