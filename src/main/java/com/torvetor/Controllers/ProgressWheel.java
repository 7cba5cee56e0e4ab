/*
 * Each frame draws a full faint ring and a 90-degree arc over it, then, while the view is shown,
 * moves the arc's start angle on and asks for the next frame. The animation lives entirely in
 * onDraw, and mAngle is the only state carried from one frame to the next.
 */
package com.torvetor.Controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate spinner: a faint ring with an arc that turns round it while the view is
 * shown.
 */
public class ProgressWheel extends View {

    private static final int ARC_LENGTH = 90;
    /**
     * At 60 frames a second, 8 degrees a frame takes the arc once round in 45 frames, 0.75
     * seconds.
     */
    private static final int DEGREES_PER_FRAME = 8;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mAngle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels; on a density-2 screen the stroke is 8 px wide.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(stroke);
        mRimPaint.setColor(0x44FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds are inset by half the stroke so the outer edge of the line stays inside the
        // square instead of being clipped.
        float half = mArcPaint.getStrokeWidth() / 2;
        // The largest square in the padded area, centred below; a 200x100 content area gives size
        // 100 and a left offset of 50.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        canvas.drawArc(mBounds, mAngle, ARC_LENGTH, false, mArcPaint);
        // Turning on only while shown: a hidden wheel is not drawn, so it stops asking for frames.
        if (isShown()) {
            // Kept in 0..359: 352 + 8 gives 360, which wraps to 0.
            mAngle = (mAngle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
