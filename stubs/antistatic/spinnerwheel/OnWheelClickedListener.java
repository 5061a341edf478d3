// Stand-in for the antistatic.spinnerwheel library, which no registry here serves: only what the
// app calls, written from its calls.
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
