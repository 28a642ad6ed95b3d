/*
 * Checks the ProOverlays pieces. The time and date labels are given in London time across the
 * changes to and from summer time, and until-labels are rounded. The tests also cover the Message
 * card's size under a width cap and the Banner's height, row selection, description scrolling and
 * drawing. render and painted are shared helpers for the other drawing tests: render gives a view
 * an exact size and draws it to a bitmap, and painted counts the pixels that are not fully
 * transparent.
 */
package com.zalberio.pavview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The London-time labels, the message card and the channel banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProOverlaysTest {
    private static final long MIN = 60_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses an ISO-8601 instant such as 2026-01-15T21:05:00Z into epoch milliseconds.
     */
    private static long utc(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    /** Measures, lays out and draws a view at an exact size. */
    static Bitmap render(View view, int width, int height) {
        // Exact specs in both directions force the view to the given size, whatever it would ask
        // for itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels are not fully transparent. */
    static int painted(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The unsigned shift keeps only the alpha byte, so any pixel with nonzero alpha
                // counts, whatever its colour.
                if (bitmap.getPixel(x, y) >>> 24 != 0) count++;
            }
        }
        return count;
    }

    @Test
    public void timeLabelsAreLondonTimeAcrossSummerTime() {
        // In January London is on UTC, while in July it is one hour ahead, so 20:05Z also reads
        // 9.05pm. 00:30 reads 12.30am, and 01:00Z on 29 March 2026, the last Sunday of March, is
        // the moment summer time starts, so it reads 2.00am.
        assertEquals("9.05pm", ProOverlays.timeLabel(utc("2026-01-15T21:05:00Z")));
        assertEquals("9.05pm", ProOverlays.timeLabel(utc("2026-07-15T20:05:00Z")));
        assertEquals("12.30am", ProOverlays.timeLabel(utc("2026-12-01T00:30:00Z")));
        assertEquals("2.00am", ProOverlays.timeLabel(utc("2026-03-29T01:00:00Z")));
    }

    @Test
    public void untilLabelsRoundUpToWholeMinutes() {
        long now = utc("2026-05-11T18:00:00Z");
        // A start at or before now reads "Now". Any part of a minute counts as a whole one, so 30
        // s gives "1 min" and 60,001 ms gives "2 mins". Whole hours drop the minutes part.
        assertEquals("Now", ProOverlays.untilLabel(now, now));
        assertEquals("Now", ProOverlays.untilLabel(now - 5 * MIN, now));
        assertEquals("1 min", ProOverlays.untilLabel(now + 30_000, now));
        assertEquals("2 mins", ProOverlays.untilLabel(now + MIN + 1, now));
        assertEquals("59 mins", ProOverlays.untilLabel(now + 59 * MIN, now));
        assertEquals("1hr", ProOverlays.untilLabel(now + 60 * MIN, now));
        assertEquals("1hr 1 min", ProOverlays.untilLabel(now + 61 * MIN, now));
        assertEquals("1hr 30 mins", ProOverlays.untilLabel(now + 90 * MIN, now));
    }

    @Test
    public void dateLabelsTakeTheLondonDayAndItsOrdinal() {
        // The 11th to 13th take "th" even though they end in 1, 2 and 3, while the 21st to 23rd
        // and the 31st take st, nd and rd.
        String[] expected = {"Mon 4th May", "Mon 11th May", "Tue 12th May", "Wed 13th May",
            "Thu 21st May", "Fri 22nd May", "Sat 23rd May", "Sun 31st May"};
        int[] days = {4, 11, 12, 13, 21, 22, 23, 31};
        for (int i = 0; i < days.length; i++) {
            assertEquals(expected[i], ProOverlays.dateLabel(utc(String.format("2026-05-%02dT12:00:00Z", days[i]))));
        }
        // 23:30Z on 31 July is 00:30 on 1 August in London summer time, so the London date is used
        // and the month is written in full.
        assertEquals("Sat 1st August", ProOverlays.dateLabel(utc("2026-07-31T23:30:00Z")));
    }

    @Test
    public void messageCardMeasuresWithItsCapAndDraws() {
        ProOverlays.Message message = new ProOverlays.Message(context, 1f, "Channel unavailable, please try another");
        // With a very wide limit the card is 57 px tall and wider than 152 px.
        int[] free = message.measure(10_000);
        assertEquals(57, free[1]);
        assertTrue(free[0] > 16 + 36 + 100);
        // With a cap of 200 the card measures 216 by 57, so the returned width is 16 px more than
        // the cap.
        assertArrayEquals(new int[] {216, 57}, message.measure(200));
        assertArrayEquals(new int[] {24, 32}, new ProOverlays.Message(context, 0.5f, "").measure(16));

        Bitmap capped = render(message, 216, 57);
        // More than 200 by 41 pixels are painted in the capped card.
        assertTrue(painted(capped) > 200 * 41);
    }

    /**
     * Passing zero rows gives null titles. The description, start and end arrays always hold three
     * entries, and the first programme runs from 15 minutes ago to 45 minutes ahead, a quarter of
     * the way through.
     */
    private ProOverlays.Banner banner(int rows, String firstDescription) {
        long now = System.currentTimeMillis();
        String[] titles = {"News", "Weather", "Film"};
        String[] descs = {firstDescription, "Rain later", null};
        long[] starts = {now - 15 * MIN, now + 45 * MIN, now + 75 * MIN};
        long[] ends = {now + 45 * MIN, now + 75 * MIN, now + 180 * MIN};
        return new ProOverlays.Banner(context, 1f, "101", "PavView One", "Tuning",
                rows == 0 ? null : java.util.Arrays.copyOf(titles, rows), descs, starts, ends);
    }

    @Test
    public void bannerHeightAndRowSelection() {
        // With zero or one row the panel is 71 px; three rows add 34 px, making 105.
        assertEquals(71, banner(0, "").panelHeightPx());
        assertEquals(71, banner(1, "").panelHeightPx());
        assertEquals(105, banner(3, "").panelHeightPx());

        ProOverlays.Banner empty = banner(0, "");
        // With no rows, selection cannot move either way.
        assertFalse(empty.moveSelection(1));
        assertFalse(empty.moveSelection(-1));

        ProOverlays.Banner three = banner(3, "");
        // A first step back fails. Four steps forward and two zero steps all return true, then one
        // step back succeeds and the next fails.
        assertFalse(three.moveSelection(-1));
        for (int i = 0; i < 4; i++) assertTrue(three.moveSelection(1));
        for (int i = 0; i < 2; i++) assertTrue(three.moveSelection(0));
        assertTrue(three.moveSelection(-1));
        assertFalse(three.moveSelection(-1));
    }

    @Test
    public void selectedRowScrollsAnOverflowingDescriptionOnly() throws Exception {
        ProOverlays.Banner banner = banner(3,
                "A long look at the day's stories from home and abroad, with sport, business, the arts, "
                + "the weather for the week ahead and a review of tomorrow's papers with two guests");
        // Rendering lays out the text, so the first scroll query sees measured widths.
        render(banner, 800, 105 + 24);
        assertEquals(0L, banner.scrollRemainingMs());

        // Only this move starts the scroll of the first row's long description. The time left lies
        // between 4,200 ms and 44,200 ms, which are 1,200 plus 3,000 plus up to two times 20,000.
        banner.moveSelection(1);
        long remaining = banner.scrollRemainingMs();
        assertTrue(remaining > 1200 + 3000 && remaining <= 1200 + 3000 + 2 * 20_000);
        // The mid-cycle time is 0 right after the scroll starts; after 300 ms it is positive and
        // no more than the full time left.
        assertEquals(0L, banner.scrollMidCycleRemainingMs());
        Thread.sleep(300);
        long mid = banner.scrollMidCycleRemainingMs();
        assertTrue(mid > 0 && mid <= remaining);

        // Moving to a row with a short description stops both timers.
        banner.moveSelection(1);
        assertEquals(0L, banner.scrollRemainingMs());
        assertEquals(0L, banner.scrollMidCycleRemainingMs());
    }

    @Test
    public void bannerDrawsHeaderRowsAndProgress() {
        ProOverlays.Banner banner = banner(3, "Headlines");
        banner.setQuality("HD");
        Bitmap bitmap = render(banner, 800, 105 + 24);
        // More than 776 × 105 = 81,480 of the 800 × 129 = 103,200 pixels are painted.
        assertTrue(painted(bitmap) > 776 * 105);
        // A quarter through the programme on now: the progress line is bright there, dim at the end.
        int y = 12 + 105 - 2;
        // Row y = 115 lies two pixels above the panel bottom at 12 + 105. x = 109 is one eighth of
        // the way across the 776 px panel, inside the quarter already played. OR-ing in full alpha
        // compares the colour alone.
        assertEquals(0xFF8FB0F5, bitmap.getPixel(12 + 776 / 8, y) | 0xFF000000);
        assertTrue(bitmap.getPixel(12 + 776 * 7 / 8, y) != bitmap.getPixel(12 + 776 / 8, y));
    }
}
