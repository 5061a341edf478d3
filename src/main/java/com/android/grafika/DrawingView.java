package com.android.grafika;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transparent view over the preview that draws the tap-to-focus square.
 */
public class DrawingView extends View {
    private final Paint mPaint = new Paint();
    private boolean mHaveTouch = false;
    private Rect mTouchArea = new Rect();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    /**
     * Shows (true) or hides the square at the given rectangle.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        mHaveTouch = haveTouch;
        mTouchArea = touchArea;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mHaveTouch) {
            canvas.drawRect(mTouchArea, mPaint);
        }
    }
}
