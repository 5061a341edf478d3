package com.android.grafika;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that measures itself to the largest size of its aspect ratio that fits the space
 * it is given.
 */
public class AspectFrameLayout extends FrameLayout {
    // width / height; 0 until it is set, and then the layout takes all its space
    private double mTargetAspect = 0;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the aspect ratio (width / height) and asks for a new layout. Returns false when the
     * ratio is the one already set, so the layout does not change.
     */
    public boolean setAspectRatio(double aspectRatio) {
        if (aspectRatio == mTargetAspect) {
            return false;
        }
        mTargetAspect = aspectRatio;
        requestLayout();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > height * mTargetAspect) {
                width = (int) (height * mTargetAspect);
            } else {
                height = (int) (width / mTargetAspect);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
