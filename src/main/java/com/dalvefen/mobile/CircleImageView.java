/*
 * Draws the image center-cropped inside a circle and strokes a light-blue ring over it. The circle
 * is rebuilt on every draw from the current size, inset by the ring width.
 */
package com.dalvefen.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path circlePath = new Path();
    public final float borderWidth;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setScaleType(ScaleType.CENTER_CROP);
        borderWidth = 2f * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(0xFF75C7FF);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 100 by 80 px view at density 2 gives a 4 px border and radius 40 - 4 = 36.
        // The floor of 0 keeps very small views from getting a negative radius.
        float radius = Math.max(0f, Math.min(cx, cy) - borderWidth);

        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);

        int saveCount = canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        // Clipping is undone before the ring is drawn, so the stroke is not cut off by the circle.
        canvas.restoreToCount(saveCount);
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
