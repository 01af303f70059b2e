/*
 * Asserts nothing, and its only output is the PNG file; try-with-resources closes the devices'
 * socket whether the drawing succeeds or fails.
 */
package fi.talritix.networkdiscovery;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import magnum.MagnumDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: launches MainActivity as the phone would, on a connected
 * Wi-Fi with the Magnum device stand-in answering, runs the main looper for five seconds and saves
 * what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Three devices answer and one has a supplier other than Magnum, so the saved screen shows
        // which answers the app lists.
        try (MagnumDevices devices = new MagnumDevices("Living room", "127.0.0.11", "Magnum Oy",
                "Router", "127.0.0.12", "Other Ltd", "Kitchen", "127.0.0.13", "Magnum Oy").start()) {
            MainActivityTest.connectWifi();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Fifty rounds of 100 ms move the looper's clock and real time forward together, five
            // seconds each, so replies arriving on network threads get handled.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
