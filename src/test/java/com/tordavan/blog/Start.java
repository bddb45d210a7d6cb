package com.tordavan.blog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the blog-server stand-in and the app from its launcher, follows every screen the
 * app opens, then prints the screen it ends on and draws it to target/start.png. Run it with
 * {@code mvn -B -ntp test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Launches SplashActivity on a freshly installed device and returns the screen the app settles on.
     */
    static Activity launch() {
        Device.install();
        Activity screen = Device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Follows each started screen in turn until one starts nothing more.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = Device.follow(screen);
        }
        return screen;
    }

    @Test
    public void run() throws IOException {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Device.texts(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view; NATIVE graphics mode makes draw produce real pixels.
        // createBitmap throws when either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/start.png");
    }
}
