/*
 * Stand-in for the wheel picker widget (no registry serves it): a list that scrolls, picks the
 * item in its middle or the one tapped, and tells its listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import wheeladapters.ResourceArrayAdapter;
import wheellisteners.WheelChangeListener;
import wheellisteners.WheelScrollListener;

/**
 * Extends ListView, unlike the kankan WheelView, which extends View and draws its own items.
 */
public class WheelView extends ListView {
    private ResourceArrayAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private final List<WheelChangeListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener((parent, view, position, id) -> setCurrentItem(position));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_TOUCH_SCROLL) {
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(WheelView.this);
                    }
                } else if (state == SCROLL_STATE_IDLE) {
                    setCurrentItem(getFirstVisiblePosition() + getChildCount() / 2);
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(WheelView.this);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setViewAdapter(ResourceArrayAdapter adapter) {
        viewAdapter = adapter;
        currentItem = 0;
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return adapter.getItem(position, convertView, parent);
            }
        });
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    /** Selects the item; the changing listeners hear of it when the item differs. */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemCount();
        if (count == 0) {
            return;
        }
        // An index out of range is clamped to the nearest end, unlike the kankan wheel, which
        // ignores it unless the wheel is cyclic.
        index = Math.max(0, Math.min(index, count - 1));
        int old = currentItem;
        currentItem = index;
        setItemChecked(index, true);
        setSelection(Math.max(0, index - visibleItems / 2));
        if (old != index) {
            for (WheelChangeListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addChangingListener(WheelChangeListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** As tall as the visible items, within what the parent allows. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            View row = getAdapter().getView(0, null, this);
            row.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            int height = row.getMeasuredHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightSpec));
        }
    }
}
