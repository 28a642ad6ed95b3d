/*
 * Checks that the spinner, the themed background and the border trace paint pixels, using render
 * and painted from ProOverlaysTest. The spinner is also drawn through its static draw method at
 * two chosen times to test that its animation repeats. The background is measured under several
 * spec modes. The border is traced at progress values inside, below and above the range 0 to 1.
 */
package com.zalberio.pavview;

import static com.zalberio.pavview.ProOverlaysTest.painted;
import static com.zalberio.pavview.ProOverlaysTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The spinner, the themed background and the border trace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawnViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void spinnerDraws() {
        Bitmap bitmap = render(new FancySpinnerView(context), 120, 120);
        // More than 500 pixels are painted in 120 by 120, while the corner pixel at (2, 2) stays
        // fully transparent.
        assertTrue(painted(bitmap) > 500);
        assertEquals(0, bitmap.getPixel(2, 2));
        // The figure repeats every 187.2 s, and still does after a day of uptime.
        assertTrue(spin(1_234).sameAs(spin(1_234 + 462 * 187_200L)));
    }

    /**
     * Passes the time in directly, so the frame depends only on now and not on the clock when the
     * test runs.
     */
    private static Bitmap spin(long now) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        FancySpinnerView.draw(new Canvas(bitmap), 60, 60, 40, now, new Paint(Paint.ANTI_ALIAS_FLAG));
        return bitmap;
    }

    @Test
    public void backgroundMeasuresOnlyExactSizesAndFillsThem() {
        ThemedBackgroundView background = new ThemedBackgroundView(context);
        // With no exact size in either direction the background asks for 0 by 0.
        background.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(0, background.getMeasuredWidth());
        assertEquals(0, background.getMeasuredHeight());
        // Only the exact width is taken; the AT_MOST height still measures 0.
        background.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        assertEquals(300, background.getMeasuredWidth());
        assertEquals(0, background.getMeasuredHeight());

        Bitmap bitmap = render(background, 300, 200);
        // All 60,000 pixels are painted, with no transparent gaps.
        assertEquals(300 * 200, painted(bitmap));
        int top = bitmap.getPixel(10, 2);
        int bottom = bitmap.getPixel(10, 197);
        // The low byte of an ARGB pixel is blue, so the top of the gradient is bluer than the
        // bottom.
        assertTrue((top & 0xFF) > (bottom & 0xFF));
    }

    private static Bitmap trace(Context context, float progress) {
        BorderTraceView view = new BorderTraceView(context, 4f, 0xFFFF0000, 0f);
        view.setProgress(progress);
        return render(view, 100, 60);
    }

    @Test
    public void borderIsTracedUpToTheClampedProgress() {
        // Zero and negative progress paint nothing, so negative values are treated as zero.
        assertEquals(0, painted(trace(context, 0f)));
        assertEquals(0, painted(trace(context, -2f)));

        // Clockwise from the top-left corner: a quarter of 304 px covers the top edge only.
        Bitmap quarter = trace(context, 0.25f);
        // The middle of the top edge is painted, while the bottom edge and the left edge are still
        // empty.
        assertTrue(quarter.getPixel(50, 2) != 0);
        assertEquals(0, quarter.getPixel(50, 57));
        assertEquals(0, quarter.getPixel(2, 30));

        Bitmap full = trace(context, 1f);
        assertTrue(full.getPixel(2, 30) != 0 && full.getPixel(50, 57) != 0);
        // Progress 3 draws exactly the same as 1, so values above one stop at a full trace.
        assertTrue(full.sameAs(trace(context, 3f)));
    }
}
