package com.android.grafika;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView turned a quarter turn: it reads top to bottom when its vertical gravity is BOTTOM
 * and bottom to top when it is TOP. With any other gravity it is a plain TextView.
 */
public class VerticalTextView extends TextView {
    private final int mVerticalGravity;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVerticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    private boolean isVertical() {
        return mVerticalGravity == Gravity.BOTTOM || mVerticalGravity == Gravity.TOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isVertical()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Measured as a line across, then the width and height swap.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isVertical()) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        canvas.save();
        if (mVerticalGravity == Gravity.BOTTOM) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
