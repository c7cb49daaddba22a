/*
 * Stand-in for the wheel picker widget (no registry serves it): a list that scrolls, picks the
 * item in its middle or the one tapped, and tells its listeners.
 */
package wheellisteners;

import kankan.wheel.widget.WheelView;

public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
