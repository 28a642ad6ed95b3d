package com.zalberio.pavview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Player overlays drawn as plain Android {@link View}s: the channel message
 * card and the channel info banner.
 */
final class ProOverlays {

    /** Times and dates render in Europe/London. */
    static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    private ProOverlays() {
    }

    /**
     * e.g. 21:05 London time gives "9.05pm". The marker is lowercased whatever case the locale
     * data gives. Fresh formatters per call avoid sharing SimpleDateFormat, which is not
     * thread-safe.
     */
    static String timeLabel(long ms) {
        SimpleDateFormat hourFmt = new SimpleDateFormat("h.mm", Locale.UK);
        SimpleDateFormat ampmFmt = new SimpleDateFormat("a", Locale.UK);
        hourFmt.setTimeZone(LONDON);
        ampmFmt.setTimeZone(LONDON);
        Date d = new Date(ms);
        return hourFmt.format(d) + ampmFmt.format(d).toLowerCase(Locale.UK);
    }

    /**
     * Remaining-time label until a programme starts:
     * "Now", "N min(s)", "HHhr" or "HHhr MM min(s)" — e.g. "9hr 30 mins".
     */
    static String untilLabel(long startMs, long nowMs) {
        // Rounds up to whole minutes: 30 s ahead gives "1 min", and 90 minutes gives "1hr 30
        // mins". A start already passed gives 0 or less, shown as "Now".
        long mins = (long) Math.ceil((startMs - nowMs) / 60000.0);
        if (mins <= 0) return "Now";
        if (mins < 60) return mins + (mins == 1 ? " min" : " mins");
        long h = mins / 60;
        long m = mins % 60;
        if (m == 0) return h + "hr";
        return h + "hr " + m + (m == 1 ? " min" : " mins");
    }

    /** e.g. "Mon 11th May", UK timezone, ordinal suffix. */
    static String dateLabel(long ms) {
        Calendar cal = Calendar.getInstance(LONDON, Locale.UK);
        cal.setTimeInMillis(ms);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String suffix;
        // 11, 12 and 13 take "th", while 21, 22, 23 and 31 follow the last digit.
        if (day % 100 >= 11 && day % 100 <= 13) {
            suffix = "th";
        } else {
            switch (day % 10) {
                case 1: suffix = "st"; break;
                case 2: suffix = "nd"; break;
                case 3: suffix = "rd"; break;
                default: suffix = "th"; break;
            }
        }
        SimpleDateFormat dayFmt = new SimpleDateFormat("EEE", Locale.UK);
        SimpleDateFormat monthFmt = new SimpleDateFormat("MMMM", Locale.UK);
        dayFmt.setTimeZone(LONDON);
        monthFmt.setTimeZone(LONDON);
        Date d = new Date(ms);
        return dayFmt.format(d) + " " + day + suffix + " " + monthFmt.format(d);
    }

    // ------------------------------------------------------------------
    // Channel message card: a centred bold message on a gradient card
    // with a border and a drop shadow.
    // ------------------------------------------------------------------
    static final class Message extends View {
        private final float u;
        private final String message;
        private final int pad;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        Message(Context ctx, float u, String message) {
            super(ctx);
            this.u = u;
            this.message = message;
            // Uniform inset around the card, leaving room for the drop shadow.
            pad = Math.round(8f * u);
            // Shadow layers on shapes other than text need a software layer on
            // hardware-accelerated canvases before API 28; without it the card's drop shadow may
            // not draw.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /** Inset around the card in px. */
        int padPx() {
            return pad;
        }

        /**
         * Never below 10 px, so the text stays readable on small u.
         */
        private float fs() {
            return Math.max(10f, 15f * u);
        }

        /** Card size plus inset in px; the card width is capped at the given width. */
        int[] measure(int screenWidthPx) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs());
            // Adds 36 u of horizontal padding. With u=1 and 200 px of text, the card is 236x41 and
            // the method returns {252, 57}.
            int inner = Math.round(text.measureText(message) + 36f * u); // 18 u each side
            // When capped, onDraw ellipsizes the message to fit.
            int w = Math.min(screenWidthPx, inner);
            int h = Math.round(fs() * 1.25f + 22f * u);                  // 11 u padding each side
            return new int[]{w + pad * 2, h + pad * 2};
        }

        @Override
        protected void onDraw(Canvas cv) {
            float l = pad, t = pad, r = getWidth() - pad, b = getHeight() - pad;
            // Drop shadow: opaque fill + shadow layer, then cut the fill back
            // out so only the shadow shows around the card.
            cv.save();
            cv.clipRect(l, t, r, b, Region.Op.DIFFERENCE);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF000000);
            fill.setShadowLayer(Math.max(4f, 8f * u), 0f, Math.max(2f, 3f * u), 0x99000000);
            cv.drawRect(l, t, r, b, fill);
            // Cleared before the card is drawn, since the same paint is reused and would otherwise
            // cast the shadow again.
            fill.clearShadowLayer();
            cv.restore();

            // Card gradient.
            fill.setShader(new LinearGradient(0f, t, 0f, b,
                    0xFF0F57E0, 0xFF0A2C98, Shader.TileMode.CLAMP));
            cv.drawRect(l, t, r, b, fill);
            // Cleared so the later setColor calls take effect instead of the gradient.
            fill.setShader(null);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(Math.max(1f, 1f * u));
            fill.setColor(0xFF8FB0F5);
            // Inset by half a pixel so a 1 px stroke, centred on the path, lies inside the card
            // edge.
            cv.drawRect(l + 0.5f, t + 0.5f, r - 0.5f, b - 0.5f, fill);
            fill.setStyle(Paint.Style.FILL);

            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs());
            text.setColor(0xFFFFFFFF);
            text.setShadowLayer(Math.max(1.5f, 2f * u), 0f, Math.max(1f, 1.2f * u), 0x99000000);
            float maxW = (r - l) - (14f + 14f) * u; // 14 u padding each side
            String shown = TextUtils.ellipsize(message, text, maxW, TextUtils.TruncateAt.END).toString();
            float tw = text.measureText(shown);
            // Treats 0.7 of the font size as the text height when centring. A 41 px card with a 15
            // px font puts the baseline at t+25.75.
            cv.drawText(shown, l + ((r - l) - tw) / 2f, t + ((b - t) + fs() * 0.7f) / 2f, text);
            text.clearShadowLayer();
        }
    }

    // ------------------------------------------------------------------
    // Channel info banner: translucent gradient card with a header row
    // (channel number, signal badges, name, logo, right-aligned time),
    // up to two visible programme rows when EPG data exists, and a thin
    // progress line tracing elapsed time of the current programme.
    // ------------------------------------------------------------------
    static final class Banner extends View {
        // Geometry in u: header, row and progress-line heights.
        static final float HEADER_U = 34f;
        static final float ROW_U = 34f;
        static final float PROG_U = 3f;

        private static final long PAUSE_START_MS = 1200L;
        private static final long HOLD_END_MS = 3000L;
        private final float u;
        private final int pad;
        private final String number, name, statusText;
        private final String[] titles, descs;
        private final long[] starts, ends;
        private final int n;
        private final long shownAtMs; // for the NOW row, clock and progress line
        // D-pad selected row, -1 for none
        private int selected = -1;
        private long marqueeStart;   // restarts on every selection change
        private float topF = 0f;     // fractional first-visible row
        private ValueAnimator glide;
        private final boolean firstIsNow; // first slot spans now (NOW badge)
        // Signal badges drawn after the channel number.
        private String quality = "", fps = "", plus1 = "";
        // Logo drawn after the channel name, scaled to the header.
        private Bitmap logo;
        private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        Banner(Context ctx, float u, String number, String name, String statusText,
               String[] titles, String[] descs, long[] starts, long[] ends) {
            super(ctx);
            this.u = u;
            pad = Math.round(12f * u); // inset around the card
            this.number = number;
            this.name = name;
            this.statusText = statusText;
            this.titles = titles;
            this.descs = descs;
            this.starts = starts;
            this.ends = ends;
            // A null titles array means no rows. Otherwise starts, ends and descs must hold at
            // least n entries. Each title is measured directly, while a null description is
            // treated as empty.
            this.n = titles == null ? 0 : titles.length;
            this.shownAtMs = System.currentTimeMillis();
            this.marqueeStart = shownAtMs;
            // Fixed at construction, along with the clock, date and progress line. The NOW badge
            // therefore keeps its state while the banner stays up. The slot covers start inclusive
            // and end exclusive.
            this.firstIsNow = n > 0 && starts[0] <= shownAtMs && ends[0] > shownAtMs;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        void setPlus1(String plus1) {
            this.plus1 = plus1 == null ? "" : plus1;
            invalidate();
        }

        void setFps(String fps) {
            this.fps = fps == null ? "" : fps;
            invalidate();
        }

        void setQuality(String quality) {
            this.quality = quality == null ? "" : quality;
            invalidate();
        }

        /** Logo bitmap (null = no logo). */
        void setLogo(Bitmap logo) {
            this.logo = logo;
            invalidate();
        }

        /** Inset around the card in px. */
        int padPx() {
            return pad;
        }

        /** Up to two EPG rows are visible at once. */
        private int rowsVisible() {
            return n >= 2 ? 2 : (n >= 1 ? 1 : 0);
        }

        /** Panel height in px. */
        int panelHeightPx() {
            // With no rows, one row height is still kept for the status text. With u=1: n=3 gives
            // 34+68+3=105 px and n=0 gives 71 px. The inset is not included.
            float rows = n == 0 ? ROW_U : rowsVisible() * ROW_U;
            return Math.round((HEADER_U + rows + PROG_U) * u);
        }

        // ---- D-pad row selection --------------------------------------
        // Down moves the selection forward (and is always consumed while
        // rows exist); up moves it back until nothing is selected.
        boolean moveSelection(int delta) {
            // selected ranges from -1 (none) to n-1. Down on the last row is consumed without
            // moving. Up with nothing selected returns false, and a delta of 0 counts as up.
            if (n == 0) return false;
            if (delta > 0 && selected < n - 1) {
                selected++;
                selectionChanged();
                return true;
            }
            if (delta <= 0 && selected >= 0) {
                selected--;
                selectionChanged();
                return true;
            }
            return delta > 0;
        }

        long prepare(int row) { return 7000L; }

        /** Px the selected row's description overflows its space by —
         *  0 when it already fits. Mirrors drawRow's title/desc geometry. */
        private float overflowForRow(int row) {
            float w = getWidth();
            if (w <= 0 || row < 0 || row >= n) return 0f;
            float l = pad, r = w - pad, inset = u * 14f;
            String endStr = timeLabel(starts[row]) + " - " + timeLabel(ends[row]);
            float endW = widthOf(endStr, false, 12f);
            float afterUntil = l + inset + labelWidth();
            float endLeft = r - inset - endW;
            float descStartRel = Math.max(20f, (endLeft - u * 14f) - afterUntil);
            String desc = descs[row] == null ? "" : descs[row];
            float titleW = widthOf(titles[row], true, 14f);
            float avail = (endLeft - u * 14f) - (afterUntil + titleW + u * 14f);
            if (TextUtils.isEmpty(desc) || titleW > descStartRel - 20f || avail < 30f)
                return 0f;
            float descTextW = widthOf(desc, false, 13f);
            return descTextW > avail ? descTextW - avail : 0f;
        }

        /** Ms left of the selected row's first description scroll cycle,
         *  or 0 when nothing scrolls. */
        long scrollRemainingMs() {
            if (selected < 0) return 0L;
            float overflow = overflowForRow(selected);
            if (overflow <= 0f) return 0L;
            // Travel time at 60 u per second: 120 px with u=1 gives 2000 ms. There is no modulo
            // here, so once the first cycle has passed the result stays 0.
            long travel = (long) (overflow / (u * 60f) * 1000f);
            return Math.max(0L, PAUSE_START_MS + travel + travel + HOLD_END_MS
                    - (System.currentTimeMillis() - marqueeStart));
        }

        /** Ms left in the current description scroll cycle, or 0 when
         *  nothing scrolls or the cycle has only just begun. */
        long scrollMidCycleRemainingMs() {
            if (selected < 0) return 0L;
            float overflow = overflowForRow(selected);
            if (overflow <= 0f) return 0L;
            long travel = (long) (overflow / (u * 60f) * 1000f);
            long cycle = PAUSE_START_MS + travel + travel + HOLD_END_MS;
            long pos = (System.currentTimeMillis() - marqueeStart) % cycle;
            // A position within 200 ms of a cycle start counts as not mid-cycle and returns 0.
            return pos <= 200L ? 0L : cycle - pos;
        }

        private void selectionChanged() {
            marqueeStart = System.currentTimeMillis();
            // Scroll just enough to keep the selection in view.
            int targetTop = Math.max(0, Math.min(Math.max(0, n - rowsVisible()),
                    selected - (rowsVisible() - 1)));
            // Cancel any running glide so two animators never write topF at once. The new glide
            // starts from the current topF, so reversing mid-glide stays smooth.
            if (glide != null) glide.cancel();
            glide = ValueAnimator.ofFloat(topF, targetTop);
            glide.setDuration(150);
            glide.addUpdateListener(a -> {
                topF = (Float) a.getAnimatedValue();
                invalidate();
            });
            glide.start();
            invalidate();
        }

        /**
         * Banner text never goes below 9 px.
         */
        private float fs(float mult) {
            return Math.max(9f, mult * u);
        }

        private float widthOf(String s, boolean bold, float mult) {
            text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            text.setTextSize(fs(mult));
            return text.measureText(s);
        }

        // Reserved width for the "1hr 23 mins" label column, so every row's
        // programme title starts at the same x.
        private float labelWidth() {
            // A fixed width measured from "23hr 59 mins" plus a 16 u gap, so titles in every row
            // line up.
            return widthOf("23hr 59 mins", true, 11f) + 16f * u;
        }

        /** Marquee offset in px for an overflowing description: hold,
         *  glide at 60 u/s, hold, glide back — repeated. */
        private float offsetFor(float overflow) {
            // Cycle: hold 1200 ms at 0, glide to the full overflow, hold 3000 ms, glide back. With
            // u=1 and overflow=120 px, travel=2000 and cycle=8200. t=2200 gives 60 px, t=5000
            // gives 120 px, t=7200 gives 60 px.
            if (overflow <= 0f) return 0f;
            long elapsed = System.currentTimeMillis() - marqueeStart;
            // Travel is at least 1 ms, so the divisions below never divide by zero for a tiny
            // overflow.
            long travel = Math.max(1L, (long) (overflow / (u * 60f) * 1000f));
            long head = PAUSE_START_MS + travel;
            long tail = PAUSE_START_MS + travel + HOLD_END_MS;
            long cycle = tail + travel;
            long t = elapsed % cycle;
            if (t < PAUSE_START_MS) return 0f;
            if (t < head) return overflow * (t - PAUSE_START_MS) / travel;
            if (t < tail) return overflow;
            return overflow * (1f - (float) (t - PAUSE_START_MS - travel - HOLD_END_MS) / travel);
        }

        @Override
        protected void onDraw(Canvas cv) {
            float W = getWidth(), H = getHeight();
            float l = pad, t = pad, r = W - pad, b = H - pad;
            // Drop shadow: fill under the shadow layer, then cut the fill
            // back out so only the shadow shows around the card.
            cv.save();
            // Required here because the card is translucent: without the DIFFERENCE clip the black
            // shadow-casting fill would show through the card gradient.
            cv.clipRect(l, t, r, b, Region.Op.DIFFERENCE);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF000000);
            fill.setShadowLayer(Math.max(4f, 9f * u), 0f, Math.max(2f, 3f * u), 0x99000000);
            cv.drawRect(l, t, r, b, fill);
            fill.clearShadowLayer();
            cv.restore();

            // Card — translucent form of the message card gradient.
            fill.setShader(new LinearGradient(0f, t, 0f, b,
                    0xBF0F57E0, 0xBF0A2C98, Shader.TileMode.CLAMP));
            cv.drawRect(l, t, r, b, fill);
            fill.setShader(null);

            // Header row fill over the card.
            float headerH = HEADER_U * u;
            fill.setColor(0x26FFFFFF);
            cv.drawRect(l, t, r, t + headerH, fill);

            float inset = 14f * u;
            text.setStyle(Paint.Style.FILL);
            text.setShadowLayer(Math.max(1.5f, 2f * u), 0f, Math.max(1f, 1.2f * u), 0x99000000);
            float baseline = t + headerH * 0.68f;
            // ---- Header: number | badges | name | logo | ...... | date/time
            float x = l + inset;
            int dateTimeColor = 0xFFE4EEFF;
            // Channel number.
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs(15f));
            if (!TextUtils.isEmpty(number)) {
                text.setColor(0xFFCFE0FF);
                cv.drawText(number, x, baseline, text);
                x += text.measureText(number) + 10f * u;
            }
            // Signal badges: rounded translucent chips with white text.
            String[] sig = {quality, fps, plus1};
            for (String tag : sig) {
                if (TextUtils.isEmpty(tag)) continue;
                float bfs = Math.max(7f, 9.5f * u);
                text.setTextSize(bfs);
                float pw = text.measureText(tag) + 10f * u;
                float pillH = bfs * 1.5f;
                float py = t + headerH / 2f - pillH / 2f;
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(0x40FFFFFF);
                float rad = 3f * u;
                cv.drawRoundRect(new RectF(x, py, x + pw, py + pillH), rad, rad, fill);
                text.setColor(0xFFFFFFFF);
                Paint.FontMetrics fm = text.getFontMetrics();
                // ascent is negative, so subtracting half of ascent+descent centres the glyphs
                // vertically in the chip.
                cv.drawText(tag, x + 5f * u, py + pillH / 2f - (fm.ascent + fm.descent) / 2f, text);
                x += pw + 6f * u;
                // Each badge shrinks the text size, so it is restored for the next measure.
                text.setTextSize(fs(15f));
            }
            // Right side first so the name can never overrun it: the clock
            // alone is shown when date + clock + name do not fit.
            String clock = timeLabel(shownAtMs);
            String timeToShow = clock + "   " + dateLabel(shownAtMs);
            float dTw = widthOf(timeToShow, false, 13f);
            float clockW = widthOf(clock, false, 13f);
            float nameFs = 15f;
            float nameW = widthOf(name, true, nameFs);
            float rightLimit = r - inset;
            float nameAvail = rightLimit - x;
            // The date is dropped, leaving only the clock, when name, date-time and a 16 u gap do
            // not fit. The logo is not counted in this test.
            if ((nameW + dTw + 16f * u) > nameAvail) {
                timeToShow = clock;
                dTw = clockW;
            }
            // Channel name, bold and white.
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs(nameFs));
            // Logo right after the name, 72 % of the header height.
            float logoH = headerH * 0.72f;
            float logoW = 0f;
            // Keeps the logo's aspect ratio but caps its width at 2.4 times its height. With u=1
            // the height is 24.48 px, so a 200x50 logo gets 58.75 px instead of 97.9 px.
            if (logo != null && logo.getHeight() > 0)
                logoW = Math.min(2.4f * logoH, logoH * logo.getWidth() / logo.getHeight());
            float logoPad = 12f * u;
            // The name keeps at least 20 px even when the date-time and logo take the rest.
            float nameMax = Math.max(20f, nameAvail - dTw - 16f * u
                    - (logoW > 0f ? logoW + logoPad : 0f));
            text.setColor(0xFFFFFFFF);
            String shown = TextUtils.ellipsize(name, text, nameMax, TextUtils.TruncateAt.END).toString();
            cv.drawText(shown, x, baseline, text);
            if (logoW > 0f) {
                // Placed after the ellipsized name's real width, not after nameMax, so the logo
                // sits right next to the text.
                float lx = x + text.measureText(shown) + logoPad;
                float ly = t + (headerH - logoH) / 2f;
                cv.drawBitmap(logo, null, new RectF(lx, ly, lx + logoW, ly + logoH), logoPaint);
            }
            // Date + time right-aligned.
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(fs(13f));
            text.setColor(dateTimeColor);
            cv.drawText(timeToShow, rightLimit - dTw, baseline, text);

            float rowH = ROW_U * u;
            boolean scrollTick = false; // any desc overflowing -> keep frames coming
            if (n == 0) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setTextSize(fs(15f));
                text.setColor(0xFFFFFFFF);
                cv.drawText(TextUtils.isEmpty(statusText) ? "Running" : statusText,
                          l + inset, t + headerH + rowH * 0.66f, text);
            } else {
                // Row list clipped to the visible window; glides between
                // selections, drawing the rows around the visible ones too.
                cv.save();
                // The clip keeps rows scrolled in during a glide off the header and the progress
                // line.
                cv.clipRect(l, t + headerH, r, t + headerH + rowsVisible() * rowH);
                // Draw the visible rows plus two more so that rows partly scrolled in during a
                // glide are covered. topF=0.4 draws rows 0 to 3, offset by -0.4, 0.6, 1.6 and 2.6
                // rows.
                int base = Math.max(0, (int) Math.floor(topF));
                float frac = topF - base;
                for (int vi = base; vi < Math.min(n, base + rowsVisible() + 2); vi++) {
                    if (drawRow(cv, vi, l, r, t + headerH + (vi - base - frac) * rowH, rowH, inset))
                        scrollTick = true;
                }
                cv.restore();
            }
            text.clearShadowLayer();

            // Bottom progress line — only meaningful against the "Now"
            // programme (slot 0): traces its elapsed time.
            float progH = PROG_U * u;
            fill.setColor(0x80062A8F);
            cv.drawRect(l, b - progH, r, b, fill);
            // Only drawn when slot 0 is current and has a positive length, so the division below
            // cannot divide by zero.
            if (firstIsNow && ends[0] > starts[0]) {
                // Example: 15 minutes into a 60-minute programme gives 0.25. The clamp keeps the
                // bar inside the card.
                float frac = (float) (shownAtMs - starts[0]) / (ends[0] - starts[0]);
                frac = Math.max(0f, Math.min(1f, frac));
                fill.setColor(0xFF8FB0F5);
                cv.drawRect(l, b - progH, l + (r - l) * frac, b, fill);
            }
            // Keep frames coming while a description is scrolling.
            if (scrollTick) postInvalidateOnAnimation();
        }

        /** Draws one programme row. Returns true while its description
         *  overflow is scrolling. */
        private boolean drawRow(Canvas cv, int i, float l, float r,
                                float rowTop, float rowH, float inset) {
            boolean sel = (i == selected);
            if (sel) {
                // full-width band for the selected row
                fill.setColor(0x802F6DF0);
                cv.drawRect(l, rowTop, r, rowTop + rowH, fill);
            }
            float baseline = rowTop + rowH * 0.66f;
            // "NOW" for the current programme, else the time until it starts.
            String left = (i == 0 && firstIsNow)
                    ? "NOW"
                    : untilLabel(starts[i], System.currentTimeMillis());
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs(11f));
            text.setColor(0xFFCFE0FF);
            float lx = l + inset;
            cv.drawText(left, lx, baseline, text);

            // Time range hard-right.
            String stime = timeLabel(starts[i]) + " - " + timeLabel(ends[i]);
            float stw = widthOf(stime, false, 12f);
            text.setColor(0xFFCFE0FF);
            float endLeft = r - inset - stw;
            cv.drawText(stime, endLeft, baseline, text);

            // Programme block: bold white title, then a gap, then the
            // description in the space left before the time range.
            float afterUntil = lx + labelWidth();
            // Space between the label column and the time range, less a 14 u gap, never under 20
            // px.
            float descStartRel = Math.max(20f, (endLeft - afterUntil) - 14f * u);
            String desc = descs[i] == null ? "" : descs[i];
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(fs(14f));
            text.setColor(0xFFFFFFFF);
            float tw = text.measureText(titles[i]);
            // The title is shown alone when it would leave under 20 px of that space or there is
            // no description.
            if (tw > descStartRel - 20f || TextUtils.isEmpty(desc)) {
                // programme title only: too wide for a description, or no desc
                String tshown = TextUtils.ellipsize(titles[i], text, descStartRel, TextUtils.TruncateAt.END).toString();
                cv.drawText(tshown, afterUntil, baseline, text);
                return false;
            }
            // Title, then the description; a selected row scrolls an
            // overflowing description, others are ellipsized.
            cv.drawText(titles[i], afterUntil, baseline, text);
            float descLeft = afterUntil + tw + 14f * u;
            float descRight = endLeft - 14f * u;
            float availW = descRight - descLeft;
            // Under 30 px the description is left out entirely.
            if (availW < 30f) return false;
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(fs(13f));
            text.setColor(0xFFCFE0FF);
            float textW = text.measureText(desc);
            boolean overflow = false;
            cv.save();
            // The clip stops a scrolled description from painting over the title or the time
            // range.
            cv.clipRect(descLeft, rowTop, descLeft + availW, rowTop + rowH);
            if (textW <= availW) {
                cv.drawText(desc, descLeft, baseline, text);
            } else if (sel) {
                overflow = true;
                float ovr = textW - availW;
                cv.drawText(desc, descLeft - offsetFor(ovr), baseline, text);
            } else {
                // ellipsize to the available width
                String shown = TextUtils.ellipsize(
                        desc, text, availW, TextUtils.TruncateAt.END).toString();
                cv.drawText(shown, descLeft, baseline, text);
            }
            cv.restore();
            return overflow;
        }
    }
}
