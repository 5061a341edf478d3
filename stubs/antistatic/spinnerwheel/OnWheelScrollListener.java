// Stand-in for the antistatic.spinnerwheel library, which no registry here serves: only what the
// app calls, written from its calls.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
