/*
 * Draws a rectangular outline that grows clockwise from the top-left corner as progress rises from
 * 0 to 1. onSizeChanged builds the inset rectangle and measures its perimeter. setProgress clamps
 * the value and requests a redraw. onDraw strokes the measured fraction of that perimeter.
 */
package com.zalberio.pavview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

final class BorderTraceView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path rect = new Path();
    private final Path segment = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final float inset;

    private float length = 0f;
    private float progress = 0f;

    BorderTraceView(Context context, float strokeWidth, int strokeColor, float inset) {
        super(context);
        this.inset = inset;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    float getProgress() {
        return progress;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Strokes are centred on the path, so moving in by half the width keeps the line inside
        // the view.
        float halfStroke = paint.getStrokeWidth() / 2f;
        float left = halfStroke + inset;
        float top = halfStroke + inset;
        float right = width - halfStroke - inset;
        float bottom = height - halfStroke - inset;
        rect.reset();
        rect.addRect(left, top, right, bottom, Path.Direction.CW);
        // Closing the path counts all four edges: a 100x60 view with 4-pixel stroke and zero inset
        // gives a 96x56 rectangle of length 304.
        measure.setPath(rect, true);
        length = measure.getLength();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Length is zero until the first layout, so nothing draws before the view is sized.
        if (progress <= 0f || length <= 0f) return;

        segment.reset();
        measure.getSegment(0f, length * progress, segment, true);
        // Start with a visible alpha so the line shows from the first frame,
        // reaching full opacity at half progress.
        int alpha = (int) (Math.min(1f, 0.35f + progress * 1.3f) * 255f);
        // At progress 0.1 alpha is (0.35 + 0.13) * 255 = 122.
        paint.setAlpha(alpha);
        canvas.drawPath(segment, paint);
    }
}
