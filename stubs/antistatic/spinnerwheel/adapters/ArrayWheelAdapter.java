// Stand-in for the antistatic.spinnerwheel library, which no registry here serves: only what the
// app calls, written from its calls.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The wheel's items: each one's view is made from the item layout, its text set into the view
 * given by the item text id.
 */
public class ArrayWheelAdapter<T> {
    private final Context context;
    private final T[] items;
    private int itemResourceId;
    private int itemTextResourceId;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public int getItemsCount() {
        return items.length;
    }

    public View getItem(int index, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        ((TextView) view.findViewById(itemTextResourceId)).setText(items[index].toString());
        return view;
    }
}
