// Stand-in for the antistatic.spinnerwheel library, which no registry here serves: only what the
// app calls, written from its calls.
package antistatic.spinnerwheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal wheel that shows its items in a row with the current one in the middle. A tap on
 * an item tells the clicking listeners; a drag or fling settles on the nearest item, telling the
 * scrolling listeners when it starts and when it has settled.
 */
public class AbstractWheel extends LinearLayout {
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final int touchSlop;
    private int currentItem;
    private boolean moving;
    private float downX;
    private float lastX;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            addView(adapter.getItem(i, this));
        }
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the item at once, telling no listener.
     */
    public void setCurrentItem(int index) {
        currentItem = index;
        scrollTo(offsetOf(index), 0);
    }

    /**
     * Scrolls to the item when animated, telling the scrolling listeners.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (!animated) {
            setCurrentItem(index);
            return;
        }
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
        settle(index);
    }

    // The scroll that puts the item's middle in the wheel's middle.
    private int offsetOf(int index) {
        View item = getChildAt(index);
        return item == null ? 0 : (item.getLeft() + item.getRight() - getWidth()) / 2;
    }

    private void settle(int index) {
        currentItem = index;
        moving = true;
        ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), offsetOf(index)).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moving = false;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(AbstractWheel.this);
                }
            }
        });
        animator.start();
    }

    // The item under the wheel's x, or the nearest one.
    private int itemAt(float x) {
        int nearest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            if (Math.abs(item.getLeft() + item.getRight() - 2 * x)
                    < Math.abs(getChildAt(nearest).getLeft() + getChildAt(nearest).getRight() - 2 * x)) {
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!moving) {
            scrollTo(offsetOf(currentItem), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moving && Math.abs(event.getX() - downX) > touchSlop) {
                    moving = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (moving) {
                    scrollBy((int) (lastX - event.getX()), 0);
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    settle(itemAt(getScrollX() + getWidth() / 2f));
                } else if (getChildCount() > 0) {
                    int index = itemAt(event.getX() + getScrollX());
                    for (OnWheelClickedListener listener : clickingListeners) {
                        listener.onItemClicked(this, index);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
