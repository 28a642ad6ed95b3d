package com.zalberio.pavview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * PavView's own waiting indicator: a blue segment that breathes around a ring,
 * with a glowing trail and head, plus a counter-rotating inner arc. Fully
 * vector and antialiased.
 *
 * `draw` is static so the same figure can be painted onto other canvases.
 */
public final class FancySpinnerView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public FancySpinnerView(Context context) {
    super(context);
  }

  public FancySpinnerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float size = Math.min(getWidth(), getHeight());
    draw(canvas, getWidth() / 2f, getHeight() / 2f, size * 0.34f,
        SystemClock.uptimeMillis(), paint);
    // Redraws every frame. Timing comes from uptimeMillis, so speed does not depend on the frame
    // rate.
    postInvalidateOnAnimation();
  }

  private static float ease(float t) {
    // Quadratic ease-in-out over 0..1. It gives 0.125 at 0.25, 0.5 at 0.5 and 0.875 at 0.75.
    return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
  }

  private static int mix(int c1, int c2, float t) {
    // Each channel is interpolated linearly and the result is always opaque, whatever alpha the
    // inputs carry. Halfway from 0x00 to 0xff rounds to 0x80.
    int r = Math.round(((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * t);
    int g = Math.round(((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * t);
    int b = Math.round((c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * t);
    return 0xff000000 | (r << 16) | (g << 8) | b;
  }

  static void draw(Canvas canvas, float cx, float cy, float r, long now, Paint paint) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // Proportional stroke, floored so it never thins out at the smallest sizes.
    float sw = Math.max(2f, r * 0.17f);
    paint.setStrokeWidth(sw * 0.8f);

    // Track: a faint whole ring.
    paint.setColor(0x552B63DE);
    canvas.drawCircle(cx, cy, r, paint);

    // One clock drives everything: an ease-in-out "breathe" for the segment
    // length over 1600 ms, and a full rotation every 900 ms.
    float breathe = (now % 1600) / 1600f;
    // The first 800 ms ease up and the last 800 ms ease back down, so breathe runs 0→1→0 with no
    // jump when the cycle wraps.
    breathe = breathe < 0.5f ? ease(breathe * 2f) : 1f - ease((breathe - 0.5f) * 2f);
    // The segment spans between 43.2° and 288°.
    float sweep = 360f * (0.12f + 0.68f * breathe);
    float rot = 360f * ((now % 900) / 900f);

    // Glow: three wide translucent passes under the segment.
    int[] trailAlpha = {0x14, 0x22, 0x38};
    float[] trailWidth = {2.6f, 1.9f, 1.35f};
    for (int pass = 0; pass < 3; pass++) {
      paint.setStrokeWidth(sw * trailWidth[pass]);
      // The pass alpha sits in the top byte over the segment's blue.
      paint.setColor((trailAlpha[pass] << 24) | 0x002f6df0);
      canvas.drawArc(cx - r, cy - r, cx + r, cy + r, rot, sweep, false, paint);
    }

    // Gradient along the segment: blue at the tail, pale blue under the head.
    // Each of the 18 slices overlaps the next by a small sweep so no seams
    // show between them.
    final int slices = 18;
    final int tail = 0xFF2F6DF0;
    final int head = 0xFFCFE0FF;
    paint.setStrokeWidth(sw);
    for (int i = 0; i < slices; i++) {
      float t0 = rot + sweep * i / slices;
      float t1 = rot + sweep * (i + 1) / slices;
      // Each slice uses the colour at its far end, so the last slice is exactly the head colour.
      paint.setColor(mix(tail, head, (i + 1f) / slices));
      canvas.drawArc(cx - r, cy - r, cx + r, cy + r, t0, t1 - t0 + 0.6f, false, paint);
    }

    // Head: a soft glow, a colored ring, and a white core.
    double rad = Math.toRadians(rot + sweep);
    float hx = cx + (float) Math.cos(rad) * r;
    float hy = cy + (float) Math.sin(rad) * r;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0x302F6DF0);
    canvas.drawCircle(hx, hy, sw * 1.5f, paint);
    paint.setColor(0x558FB0F5);
    canvas.drawCircle(hx, hy, sw * 1.05f, paint);
    paint.setColor(0xFFFFFFFF);
    canvas.drawCircle(hx, hy, sw * 0.55f, paint);

    // Inner arc rotating the other way; it is longest when the outer
    // segment is shortest.
    float orb = r * 0.62f;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(sw * 1.5f);
    paint.setColor(0x242F6DF0);
    float oRot = -360f * ((now % 1300) / 1300f);
    float oSweep = 360f * (0.10f + 0.22f * (1f - breathe));
    canvas.drawArc(cx - orb, cy - orb, cx + orb, cy + orb, oRot, oSweep, false, paint);
    paint.setStrokeWidth(sw * 0.6f);
    paint.setColor(0xFF8FB0F5);
    canvas.drawArc(cx - orb, cy - orb, cx + orb, cy + orb, oRot, oSweep, false, paint);

    // Leave the paint in fill style.
    paint.setStyle(Paint.Style.FILL);
  }
}
