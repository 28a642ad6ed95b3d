/*
 * Draws each custom view into a PNG under target/views so it can be looked at, and asserts
 * nothing. save lays out and draws a view through ProOverlaysTest.render and writes the bitmap,
 * and draw builds a banner, a message card, the spinner, the themed background and a border trace
 * with sample content. Native graphics mode makes the files hold real pixels.
 */
package com.zalberio.pavview;

import static com.zalberio.pavview.ProOverlaysTest.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example: draws the native views into PNG files under target/views/.
 * Run with {@code mvn -B test -Dtest=DrawViews}; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViews {
    /**
     * Creates target/views if needed, then writes the rendered bitmap as PNG, overwriting any
     * earlier file of that name.
     */
    private static void save(View view, int width, int height, String name) throws Exception {
        File file = new File("target/views", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            render(view, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    @Test
    public void draw() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Programme times are relative to the current clock, so the first programme is 20 minutes
        // into its hour and the other two are still to come.
        long now = System.currentTimeMillis();
        long min = 60_000L;
        ProOverlays.Banner banner = new ProOverlays.Banner(context, 1.5f, "101", "PavView One", "",
                new String[] {"Evening News", "Weather", "The Late Film"},
                new String[] {"Headlines from home and abroad, with sport and business", "The week ahead", null},
                new long[] {now - 20 * min, now + 40 * min, now + 55 * min},
                new long[] {now + 40 * min, now + 55 * min, now + 175 * min});
        banner.setQuality("HD");
        banner.setFps("50fps");
        // Changes the selection before drawing, so the picture shows a selected row.
        banner.moveSelection(1);
        // The bitmap is as tall as the panel plus the padding taken twice.
        save(banner, 1280, banner.panelHeightPx() + 2 * banner.padPx(), "banner");

        ProOverlays.Message message = new ProOverlays.Message(context, 1.5f, "This channel is not available right now");
        // measure takes the available width and returns width and height, which are then used as
        // the exact render size.
        int[] size = message.measure(1280);
        save(message, size[0], size[1], "message");
        save(new FancySpinnerView(context), 160, 160, "spinner");
        save(new ThemedBackgroundView(context), 640, 360, "background");
        BorderTraceView border = new BorderTraceView(context, 6f, 0xFF8FB0F5, 4f);
        // Traced 60% of the way round.
        border.setProgress(0.6f);
        save(border, 320, 180, "border");
    }
}
