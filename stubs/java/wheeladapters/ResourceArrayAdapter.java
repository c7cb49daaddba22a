/*
 * Stand-in for the wheel picker widget (no registry serves it): a list that scrolls, picks the
 * item in its middle or the one tapped, and tells its listeners.
 */
package wheeladapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ResourceArrayAdapter {
    private final Context context;
    private final int itemResource;
    private int itemTextResource;
    private int textSize = 24;

    /** itemResource 0 shows each item in a plain TextView. */
    protected ResourceArrayAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setTextViewResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextSize(int textSize) {
        this.textSize = textSize;
    }

    public abstract int getItemCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemResource != 0 ? LayoutInflater.from(context).inflate(itemResource, parent, false) : new TextView(context);
        }
        TextView text = (TextView) (itemTextResource != 0 ? view.findViewById(itemTextResource) : view);
        text.setTextSize(textSize);
        text.setText(getItemText(index));
        return view;
    }
}
