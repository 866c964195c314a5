package com.zenmedor.galrivik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * The start command, not a test of the suite: starts the app as a user does (the launcher's
 * splash, storage granted, the service running, the online services answered by the YouTube
 * stand-in on a small catalogue), lets the splash's delay pass so that the main activity shows,
 * lets its first page (recommended) load, and writes a PNG of the screen to
 * target/main_screen.png. Run it with: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartScreen {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void start() throws Exception {
        // loads the native graphics runtime and its JNI class references on this thread, before
        // the service's and the pages' threads decode bitmaps (a first use from those aborts the JVM)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        OnlineStandIn online = new OnlineStandIn("Aurora Lane - Morning Light", "Blue Harbor - Tides",
                "Cedar Hall - Open Road", "Delta Nine - Night Drive", "Echo Park - Summer Rain");
        RunningService.start();
        GalrivikSplashActivity splash = Robolectric.buildActivity(GalrivikSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        OnlineStandIn.waitFor(() -> list.getChildCount() > 0);
        settle();

        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        online.close();
    }
}
