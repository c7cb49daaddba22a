/*
 * Stand-in for the wheel picker widget (no registry serves it): a list that scrolls, picks the
 * item in its middle or the one tapped, and tells its listeners.
 */
package wheeladapters;

import android.content.Context;

public class StringArrayWheelAdapter extends ResourceArrayAdapter {
    private final String[] items;

    public StringArrayWheelAdapter(Context context, String[] items) {
        super(context, 0, 0);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index];
    }
}
