// Stand-in for the com.capricorn RayMenu library, which no registry here serves: only what the
// app calls, written from its calls.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A menu of image items behind a hint view. A tap on the hint view shows or hides the items; a
 * tap on an item hides them, shows the item's drawable (the id in its tag) in the hint view and
 * calls the item's listener.
 */
public class RayMenu extends LinearLayout {
    private final ImageView hintView;
    private final LinearLayout items;

    public RayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hintView = new ImageView(context);
        items = new LinearLayout(context);
        items.setVisibility(GONE);
        addView(hintView);
        addView(items);
        hintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public ImageView getHintView() {
        return hintView;
    }

    public void addItem(View item, final OnClickListener listener) {
        items.addView(item);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                items.setVisibility(GONE);
                hintView.setImageResource((Integer) v.getTag());
                listener.onClick(v);
            }
        });
    }
}
