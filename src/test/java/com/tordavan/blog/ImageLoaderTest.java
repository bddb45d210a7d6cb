/*
 * Tests the ImageLoader behind the list avatars with native graphics, so bitmaps are really
 * decoded. setUp clears the loader's static instance and activity fields by reflection, so each
 * test starts with a new loader and an empty memory cache. shown() reads an avatar from the view's
 * background, taking the last layer of a TransitionDrawable, and await() polls it while idling the
 * main looper, which lets finished downloads reach the views. Tests read the loader's memoryCache
 * to see whether an image came from memory.
 */
package com.tordavan.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.tordavan.blog.api.ImageLoader;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The avatars in the lists: downloaded from the stand-in, kept in memory and on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Before
    public void setUp() throws Exception {
        Device.install();
        // A fresh process: no loader singleton, and no activity kept by it.
        for (String name : new String[] {"instance", "activity"}) {
            // getDeclaredField throws if either static field is missing, which fails setUp.
            Field field = ImageLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Device.signIn("alice", "alice123");
    }

    private static ListView feed(Activity main) {
        return (ListView) main.findViewById(R.id.home_contentlist);
    }

    /** The avatar of the feed's first article (36, by Carol). */
    private static ImageView avatar(Activity main) {
        // Child 0 of the list is not an article row; child 1 is the first article.
        return (ImageView) feed(main).getChildAt(1).findViewById(R.id.home_listitem_avatar);
    }

    /** The image the avatar shows, or null for the placeholder. */
    private static Bitmap shown(ImageView avatar) {
        Drawable image = avatar.getBackground();
        if (image instanceof TransitionDrawable) {
            // Layer 1 is the image that the transition fades into.
            image = ((TransitionDrawable) image).getDrawable(1);
        }
        // The placeholder is recognised by the resource id its drawable was created from.
        return shadowOf(image).getCreatedFromResId() == R.drawable.default_avatar ? null
                : ((BitmapDrawable) image).getBitmap();
    }

    /** Waits up to ten seconds for the avatar's image. */
    private static Bitmap await(ImageView avatar) throws InterruptedException {
        // 200 tries of 50 ms make the ten-second limit.
        for (int i = 0; i < 200 && shown(avatar) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(avatar);
    }

    @Test
    public void avatarsReplaceThePlaceholderAndComeBackFromTheCaches() throws Exception {
        Activity main = Device.start(OverallViewBody.class, new Intent());
        Bitmap loaded = await(avatar(main));
        assertNotNull(loaded);
        ImageLoader loader = ImageLoader.getInstance(main);
        assertTrue(loader.memoryCache.snapshot().containsValue(loaded));

        Activity again = Device.start(OverallViewBody.class, new Intent());
        // The second screen shows the very same bitmap with no wait, so it came from the memory
        // cache.
        assertSame(loaded, shown(avatar(again)));

        // From here on the server has no images: the avatars can only come from the disk cache.
        HttpServer images = (HttpServer) System.getProperties().get("blogserver.httpserver.80");
        // The server picks the context with the longest matching path, so every request under
        // /img/ now gets 404.
        images.createContext("/img/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            loader.memoryCache.evictAll();
            Device.pull(feed(again));
            Bitmap fromDisk = await(avatar(again));
            assertNotNull(fromDisk);
            // With memory emptied and downloads failing, the avatar must come from disk, with the
            // first image's width.
            assertEquals(loaded.getWidth(), fromDisk.getWidth());
        } finally {
            images.removeContext("/img/");
        }
    }

    @Test
    public void anUnsizedAvatarIsShownFromMemoryTheSecondTime() throws Exception {
        Activity main = Device.start(OverallViewBody.class, new Intent());
        // The avatar row keeps its download URL in a view tag.
        String url = (String) avatar(main).getTag(R.id.image_download_url);
        ImageLoader loader = ImageLoader.getInstance(main);
        ImageView first = new ImageView(main);
        ImageView second = new ImageView(main);
        first.setBackgroundResource(R.drawable.default_avatar);
        second.setBackgroundResource(R.drawable.default_avatar);
        // a recycled row passes 0 by 0
        loader.display(first, url, 0, 0);
        Bitmap loaded = await(first);
        assertNotNull(loaded);
        loader.display(second, url, 0, 0);
        // The second request for the same URL at 0 by 0 is answered from memory at once, with the
        // same bitmap.
        assertSame(loaded, shown(second));
    }

    @Test
    public void rowsBoundAgainAskForTheSameSizeOfAvatar() throws Exception {
        Activity main = Device.start(OverallViewBody.class, new Intent());
        ListView feed = feed(main);
        // Waits for every visible avatar; rows with no avatar view are skipped.
        for (int i = 0; i < feed.getChildCount(); i++) {
            ImageView avatar = (ImageView) feed.getChildAt(i).findViewById(R.id.home_listitem_avatar);
            if (avatar != null) {
                assertNotNull(await(avatar));
            }
        }
        ImageLoader loader = ImageLoader.getInstance(main);
        int misses = loader.memoryCache.missCount();

        // loading more binds the rows on screen again, through their recycled views
        HomeFragmentTest.more(main);
        // An unchanged miss count means each row bound again found its avatar in memory under the
        // key it used the first time.
        assertEquals(misses, loader.memoryCache.missCount());
    }
}
