/*
 * Fills each search-result row from a Station. The row is inflated once, its views are cached in a
 * SearchRowViews kept as the row's tag, and text, icon visibility and listeners are rebound on
 * every call. The add and info icons pass only the adapter position to the callbacks. The star
 * icon opens a menu of the station's favourited frequencies and hands a derived key, the bare
 * frequency and its list index to removeFavorite.
 */
package app.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds Station objects into the same row layout as StationListAdapter and forwards taps to the
 * LogFragment callbacks by adapter position.
 */
public class SearchListAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList items;
    private LogFragment callbacks;
    /**
     * Overwritten on every getView call; the listeners never read it, since they capture the local
     * station and position instead.
     */
    SearchRowViews holder;

    static class SearchRowViews {
        TextView titleView, subtitleView, frequencyView, nameView, detailView;
        ImageView infoIcon, playIcon, favouriteIcon;
    }

    public SearchListAdapter(Context context, int resourceId, ArrayList items, LogFragment callbacks) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        this.callbacks = callbacks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        holder = new SearchRowViews();
        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // looked up once; a recycled row reads back the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            convertView = inflater.inflate(LayoutIds2.stationItemLayout, null);
            holder = new SearchRowViews(); // Initialize holder here
            holder.titleView = convertView.findViewById(ViewIds.titleText);
            holder.subtitleView = convertView.findViewById(ViewIds.subtitleText);
            holder.frequencyView = convertView.findViewById(ViewIds.frequencyText);
            holder.nameView = convertView.findViewById(ViewIds.nameText);
            holder.detailView = convertView.findViewById(ViewIds.detailText);
            holder.infoIcon = convertView.findViewById(ViewIds.infoButton);
            holder.playIcon = convertView.findViewById(ViewIds.addButton);
            holder.favouriteIcon = convertView.findViewById(ViewIds.favouriteButton);
            convertView.setTag(holder);
        } else {
            holder = (SearchRowViews) convertView.getTag();
        }
        final Station station = (Station) items.get(position);
        if (station != null) {
            // The info icon is hidden when the mode is empty, when the description has no "(", or
            // when it contains "()" anywhere. For example, mode "AM" with "Main (North)" shows it,
            // and mode "" with the same description hides it.
            if (station.getMode().length() < 1 || station.getDescription().contains("()") || !station.getDescription().contains("(")) {
                holder.infoIcon.setVisibility(View.GONE);
            } else {
                holder.infoIcon.setVisibility(View.VISIBLE);
            }
            Log.i("SW9", "DB CHECK" + station.getFavourite().toString());
            if (station.getFavourite()) {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.star_on));
            } else {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.star_off));
            }
        }
        // Rows reuse the station layout, so the region goes into the title view, the city into the
        // subtitle, the name into the frequency view and the mode into the name view.
        holder.titleView.setText(station.getRegion());
        holder.subtitleView.setText(station.getCity());
        holder.frequencyView.setText(station.getName());
        holder.nameView.setText(station.getMode());
        holder.detailView.setText(station.getDescription());
        // Listeners are set again on every bind, replacing those left from the row's previous
        // position, so each tap reports the position now shown.
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.showAddDialog(position);
            }
        });
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.showMarkers(position);
            }
        });
        holder.favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("SW7", "addfav");
                if (station != null) {
                    ArrayList<String> frequencies = station.getFrequencies();
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    // Titles map back to list indexes; if two entries give the same title, only
                    // the later index is kept.
                    Map<CharSequence, Integer> frequencyMap = new HashMap<>();
                    int count = 0;
                    // Only entries containing "F" become menu items, with the "F" removed, but
                    // count advances for every entry so the index points into the full list. For
                    // example, ["9410", "F6195"] yields "Remove favourite : 6195 khz" mapped to 1,
                    // and with no such entry the menu has no items.
                    for (String freq : frequencies) {
                        if (freq.contains("F")) {
                            popupMenu.getMenu().add("Remove favourite : " + freq.replace("F", "") + " khz");
                            frequencyMap.put("Remove favourite : " + freq.replace("F", "") + " khz", count);
                        }
                        count++;
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (station != null) {
                                StringBuilder favouriteKeyBuilder = new StringBuilder();
                                // The key joins code, country, city and the digits and dots of the
                                // title, lowercases the result and drops everything but letters,
                                // digits and dots. For example, code "AB", country "UK", city "St
                                // Ives" and "Remove favourite : 6195 khz" give "abukstives6195".
                                favouriteKeyBuilder.append(station.getCode()).append(station.getCountry()).append(station.getCity()).append(menuItem.getTitle().toString().replaceAll("[^0-9.]", ""));
                                String favouriteKey = favouriteKeyBuilder.toString().toLowerCase().replaceAll("[^A-Za-z0-9.]", "");
                                callbacks.removeFavorite(position, favouriteKey, menuItem.getTitle().toString().replaceAll("[^0-9.]", ""), frequencyMap.get(menuItem.getTitle()));
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });
        return convertView;
    }
}
