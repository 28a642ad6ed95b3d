/*
 * Paints the whole view in onDraw, building its shaders from the current width and height and
 * caching them until either dimension changes. onMeasure only accepts sizes the parent fixes
 * exactly, so the view must be laid out with fixed or match-parent dimensions.
 */
package com.zalberio.pavview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Themed background drawn natively: a vertical blue gradient with three
 * soft white radial glows on top.
 */
public final class ThemedBackgroundView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader gradient;
    private final Shader[] glow = new Shader[3];
    /**
     * Both start at -1, which no real size equals, so the first draw always builds the shaders.
     */
    private int builtW = -1;
    private int builtH = -1;

    public ThemedBackgroundView(Context context) {
        super(context);
    }

    public ThemedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // Any mode other than EXACTLY measures as 0, so a wrap_content view stays empty and onDraw
        // returns early.
        setMeasuredDimension(
                wMode == MeasureSpec.EXACTLY ? w : 0,
                hMode == MeasureSpec.EXACTLY ? h : 0);
    }

    private static Shader softGlow(float cx, float cy, float radius, int colorArgb) {
        int solid = colorArgb;
        // Masking off the alpha byte keeps the colour but makes it fully transparent, e.g.
        // 0x26FFFFFF becomes 0x00FFFFFF; the glow stays solid to 55% of the radius, then fades
        // out.
        int clear = colorArgb & 0x00FFFFFF;
        return new RadialGradient(cx, cy, radius,
                new int[] { solid, solid, clear },
                new float[] { 0.0f, 0.55f, 1.0f },
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Shader coordinates are absolute pixels, so a resized view needs new ones.
        if (gradient == null || builtW != w || builtH != h) {
            gradient = new LinearGradient(0, 0, 0, h,
                    0xFF0F57E0, 0xFF0A2C98, Shader.TileMode.CLAMP);
            // Three soft translucent white radial accents.
            glow[0] = softGlow(w * 0.80f, h * 0.10f, h * 0.62f, 0x26FFFFFF);
            glow[1] = softGlow(w * 0.97f, h * 0.66f, h * 0.42f, 0x1CFFFFFF);
            // A centre at 1.08 of the height sits below the bottom edge, so only the upper part of
            // this glow shows.
            glow[2] = softGlow(w * 0.36f, h * 1.08f, h * 0.50f, 0x20FFFFFF);
            builtW = w;
            builtH = h;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRect(0, 0, w, h, paint);

        // Each circle must use the same centre and radius as its glow shader, or the fade would be
        // cut off at the circle's edge.
        paint.setShader(glow[0]);
        canvas.drawCircle(w * 0.80f, h * 0.10f, h * 0.62f, paint);
        paint.setShader(glow[1]);
        canvas.drawCircle(w * 0.97f, h * 0.66f, h * 0.42f, paint);
        paint.setShader(glow[2]);
        canvas.drawCircle(w * 0.36f, h * 1.08f, h * 0.50f, paint);

        paint.setShader(null);
    }
}
