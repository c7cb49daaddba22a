/*
 * Fills each station row from a StationItem and turns taps on its icons into LogFragment callbacks
 * keyed by adapter position. Rows are inflated once, with their views cached in a RowViews tag,
 * then rebound on every call. Play and favourite taps first check the "paid" and "seenfavonce"
 * preferences, and a free user who has not yet seen the premium notice gets a dialog whose OK
 * button records that it was seen. Otherwise a station with several frequencies offers a menu to
 * pick one, and a single frequency is used directly. Play then calls tuneWebFrequency, and
 * favourite calls toggleFavorite with a derived key.
 */
package app.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.telvevel.shortwave.LogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StationListAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList items;
    private LogFragment callbacks;
    /**
     * Shared field rewritten on each getView call; the listeners capture the final item and
     * position, never this field.
     */
    RowViews holder;

    /**
     * recordIcon is bound to the add button and opens the add-log dialog, while playIcon is bound
     * to the play button.
     */
    static class RowViews {
        TextView titleView, subtitleView, frequencyView, nameView, detailView;
        ImageView infoIcon, favouriteIcon, playIcon, recordIcon;
    }

    public StationListAdapter(Context context, int resourceId, ArrayList items, LogFragment callbacks) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        this.callbacks = callbacks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The listeners below read this same preferences object when tapped, so they see the
        // values current at tap time rather than at bind time.
        SharedPreferences sharedPreferences = context.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        holder = new RowViews();
        // Views are looked up only for a newly inflated row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService("layout_inflater");
            convertView = vi.inflate(LayoutIds2.stationItemLayout, null);
            holder = new RowViews(); // Initialize holder here
            holder.titleView = convertView.findViewById(ViewIds.titleText);
            holder.subtitleView = convertView.findViewById(ViewIds.subtitleText);
            holder.frequencyView = convertView.findViewById(ViewIds.frequencyText);
            holder.nameView = convertView.findViewById(ViewIds.nameText);
            holder.detailView = convertView.findViewById(ViewIds.detailText);
            holder.infoIcon = convertView.findViewById(ViewIds.infoButton);
            holder.recordIcon = convertView.findViewById(ViewIds.addButton);
            holder.favouriteIcon = convertView.findViewById(ViewIds.favouriteButton);
            holder.playIcon = convertView.findViewById(ViewIds.playButton);
            // This check runs only at inflate time. Rows recycled afterwards keep whatever icon
            // visibility they had when inflated. The hidden icons also give up their space.
            if (!sharedPreferences.getBoolean("paid", false) && sharedPreferences.getBoolean("seenfavonce", false)) {
                holder.favouriteIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (RowViews) convertView.getTag();
        }
        // The anonymous listeners below capture this, so each one acts on the item bound when it
        // was set.
        final StationItem item = (StationItem) items.get(position); // Declare as final
        if (item != null) {
            // The info icon shows only when the region is non-empty and the detail has a "(" that
            // is not followed directly by ")". For example, "Relay (Ascension)" shows it, while
            // "Relay ()" and "Relay" hide it.
            if (item.getRegion().length() < 1 || item.getDetail().contains("()") || !item.getDetail().contains("(")) {
                holder.infoIcon.setVisibility(View.GONE);
            } else {
                holder.infoIcon.setVisibility(View.VISIBLE);
            }
            Log.i("SW9", "DB CHECK" + item.isFavourite().toString());
            if (item.isFavourite()) {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.star_on));
            } else {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.star_off));
            }
        }
        // Title and subtitle map directly, the frequency view shows getFrequency, and the name
        // view shows the region.
        holder.titleView.setText(item.getTitle());
        holder.subtitleView.setText(item.getSubtitle());
        holder.frequencyView.setText(item.getFrequency());
        holder.nameView.setText(item.getRegion());
        holder.detailView.setText(item.getDetail());
        // All four listeners are reattached on every bind, replacing those from the row's previous
        // position.
        holder.recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.showAddLogDialog(position);
            }
        });
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.openMarkersMap(position);
            }
        });
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The notice appears only while both flags are false. Once OK stores seenfavonce,
                // later taps on this row skip the notice and go on to tuning even without paid.
                if (!sharedPreferences.getBoolean("paid", false) && !sharedPreferences.getBoolean("seenfavonce", false)) {
                    AlertDialog builder = new AlertDialog.Builder(context).create();
                    builder.setTitle("This is a premium feature");
                    builder.setMessage("SDR audio is only available in the Premium version of the app, please scroll to the Now or Favourites tab to upgrade for GBP1.49/USD1.49/EUR1.69.");
                    // -3 is DialogInterface.BUTTON_NEUTRAL, so OK is the neutral button.
                    builder.setButton(-3, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("seenfavonce", true);
                            // commit writes the flag synchronously before the dialog closes, so
                            // the next tap already sees it.
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Stops here so the tap that showed the notice does not also start tuning.
                    return;
                }
                Log.i("SW7", "play");
                if (item != null) {
                    ArrayList<String> frequencies = item.getFrequencies();
                    // With several frequencies the user picks one from a menu; otherwise the first
                    // entry is tuned directly with index 0.
                    if (frequencies.size() > 1) {
                        PopupMenu popupMenu = new PopupMenu(context, view);
                        Map<CharSequence, Integer> frequencyMap = new HashMap<>();
                        int count = 0;
                        // Titles are the raw entry plus " khz" and map back to list indexes. For
                        // example, ["6195", "9410"] gives "6195 khz" to 0 and "9410 khz" to 1, and
                        // picking the second calls tuneWebFrequency(position, "9410", 1).
                        for (String freq : frequencies) {
                            popupMenu.getMenu().add(freq + " khz");
                            frequencyMap.put(freq + " khz", count);
                            count++;
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (item != null) {
                                    // Stripping " khz" recovers the raw entry string from the
                                    // chosen title.
                                    callbacks.tuneWebFrequency(position, menuItem.getTitle().toString().replace(" khz", ""), frequencyMap.get(menuItem.getTitle()));
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        callbacks.tuneWebFrequency(position, frequencies.get(0).toString().replace(" khz", ""), 0);
                    }
                }
            }
        });
        holder.favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same gate as the play icon, but written as if/else rather than an early return.
                if (!sharedPreferences.getBoolean("paid", false) && !sharedPreferences.getBoolean("seenfavonce", false)) {
                    AlertDialog builder = new AlertDialog.Builder(context).create();
                    builder.setTitle("This is a premium feature");
                    builder.setMessage("Favourites are only available in the Premium version of the app, please scroll to the Favourites tab to upgrade for GBP1.49/USD1.49/EUR1.69.");
                    builder.setButton(-3, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("seenfavonce", true);
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    Log.i("SW7", "addfav");
                    if (item != null) {
                        ArrayList<String> frequencies = item.getFrequencies();
                        if (frequencies.size() > 1) {
                            PopupMenu popupMenu = new PopupMenu(context, view);
                            Map<CharSequence, Integer> frequencyMap = new HashMap<>();
                            int count = 0;
                            for (String freq : frequencies) {
                                popupMenu.getMenu().add(freq + " khz");
                                frequencyMap.put(freq + " khz", count);
                                count++;
                            }
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (item != null) {
                                        StringBuilder favouriteKeyBuilder = new StringBuilder();
                                        // The key joins name, country, subtitle and the chosen
                                        // frequency, lowercases the result and keeps only letters,
                                        // digits and dots. For example, name "Radio One", country
                                        // "UK", subtitle "St Ives" and "6195 khz" give
                                        // "radiooneukstives6195".
                                        favouriteKeyBuilder.append(item.getName()).append(item.getCountry()).append(item.getSubtitle()).append(menuItem.getTitle().toString().replace(" khz", ""));
                                        String favouriteKey = favouriteKeyBuilder.toString().toLowerCase().replaceAll("[^A-Za-z0-9.]", "");
                                        // The index from frequencyMap tells the callback which
                                        // list entry was chosen, alongside the bare frequency
                                        // string.
                                        callbacks.toggleFavorite(position, favouriteKey, menuItem.getTitle().toString().replace(" khz", ""), frequencyMap.get(menuItem.getTitle()));
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        } else {
                            // The single-frequency path builds the same key from entry 0 and
                            // passes index 0 without showing a menu.
                            StringBuilder favouriteKeyBuilder = new StringBuilder();
                            favouriteKeyBuilder.append(item.getName()).append(item.getCountry()).append(item.getSubtitle()).append(frequencies.get(0).toString().replace(" khz", ""));
                            String favouriteKey = favouriteKeyBuilder.toString().toLowerCase().replaceAll("[^A-Za-z0-9.]", "");
                            callbacks.toggleFavorite(position, favouriteKey, frequencies.get(0).toString().replace(" khz", ""), 0);
                        }
                    }
                }
            }
        });
        return convertView;
    }
}
