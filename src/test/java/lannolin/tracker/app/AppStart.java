package lannolin.tracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine, where Robolectric is Android: launches MainActivity as the
 * launcher does, with the rotator address saved as the stand-in's, lets its timer tick for 12 seconds, prints the main panel and writes a
 * screenshot to target/screenshot.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch("SatIP", AppHost.ROTATOR);
        // Real seconds, with the main looper run after each, so the activity's timer fires twelve
        // times.
        for (int tick = 0; tick < 12; tick++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[]{R.id.SingleTrackText, R.id.AziText, R.id.EleText, R.id.SatDetails, R.id.AosInfo})
            System.out.println(((TextView) activity.findViewById(id)).getText().toString().trim());
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. The size comes from the layout done
        // by setup.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // Relative to the working directory. FileOutputStream throws if target does not exist.
        try (FileOutputStream png = new FileOutputStream("target/screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
