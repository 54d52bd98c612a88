package com.pelvevik.yoga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelvevik.yoga.view.EULAActivity;
import com.pelvevik.yoga.view.HomeActivity;
import com.pelvevik.yoga.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host (README: mvn -B test -Dtest=StartApp): the launcher activity, its timers, Agree on
 * the licence screen when it shows, and each started activity until Home shows. Every screen it reaches is
 * written as a picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (true) {
            picture(screen);
            if (screen instanceof HomeActivity) {
                return;
            }
            if (screen instanceof EULAActivity) {
                screen.findViewById(R.id.agree).performClick();
            }
            screen = TestSupport.launch(TestSupport.waitForNextStarted(screen)).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void picture(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
    }
}
