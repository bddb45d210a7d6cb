/*
 * Tests the Data tab's settings screen for alice: checking for updates, clearing the cache, the
 * about screen and logging out. openSettings is shared with other tests. It reaches the screen
 * through the Data tab and its settings button, settling in between so the tab has loaded. tap()
 * clicks and settles, so each assertion sees the finished result. main is kept so the logout test
 * can check that it closes too.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.tordavan.blog.api.AppApiClient;

import blogserver.BlogServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataSettingBodyTest {

    private OverallViewBody main;
    private Activity settings;

    /**
     * Signs in and opens the settings as a user does: the Data tab, then its settings button.
     */
    static Activity openSettings(OverallViewBody main) {
        main.findViewById(R.id.base_function_data).performClick();
        Device.settle();
        main.findViewById(R.id.data_setting_but).performClick();
        // follow starts the settings activity from the intent the main screen queued.
        return Device.follow(main);
    }

    @Before
    public void open() {
        Device.install();
        Device.signIn("alice", "alice123");
        main = Device.start(OverallViewBody.class, new Intent());
        settings = openSettings(main);
        assertEquals(DataSettingBody.class, settings.getClass());
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
        Device.settle();
    }

    @Test
    public void checkForUpdateToastsAndOpensTheBrowserForANewerVersion() throws Exception {
        tap(R.id.setting_check_update);
        // The checking toast was shown at some point and the latest toast reports no update, so no
        // browser intent is queued.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.blog_check_update_toast)));
        assertEquals(settings.getString(R.string.blog_no_update_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Raising the server's latestversion to 2 makes the next check report a new version and
        // open the server's updateurl with ACTION_VIEW.
        BlogServer.start().data().put("latestversion", 2);
        tap(R.id.setting_check_update);
        assertEquals(settings.getString(R.string.blog_new_version_title), ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BlogServer.start().data().getString("updateurl"), browser.getDataString());
    }

    @Test
    public void clearCacheDeletesTheCachedFiles() throws Exception {
        // A small file written into the cache directory, which clearing must delete.
        File cached = new File(settings.getCacheDir(), "0cc175b9c0f1b6a831c399e269772661.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[] {1, 2, 3});
        }
        tap(R.id.setting_clear_cache);
        assertFalse(cached.exists());
        tap(R.id.setting_clear_cache); // again, on an empty cache
        // The second clear, on an empty cache, also finishes and leaves no files.
        assertEquals(0, settings.getCacheDir().listFiles().length);
    }

    @Test
    public void aboutOpens() {
        tap(R.id.setting_about);
        Activity about = Device.follow(settings);
        assertEquals(AboutActivity.class, about.getClass());
        assertTrue(Device.texts(about).toString().contains(settings.getString(R.string.app_name)));
    }

    @Test
    public void logOutAsksThenClosesEveryScreenAndTheNextStartShowsLogin() {
        tap(R.id.setting_exit_account);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog, leaves settings open and keeps the user signed in.
        confirm.findViewById(R.id.alert_checkcancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(settings.isFinishing());
        assertTrue(new AppApiClient(settings).isLogin());

        tap(R.id.setting_exit_account);
        // OK finishes both the settings and main activities and clears the signed-in state.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_checkok).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(new AppApiClient(settings).isLogin());

        // With no one signed in, a fresh start of the splash screen sends the user to
        // LoginActivity.
        Activity splash = Device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
