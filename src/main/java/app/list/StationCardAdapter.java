/*
 * Fills each log card from a CardItem, inflating the card layout once and caching its views in a
 * CardViews kept in the view's tag for reuse. Each bind builds the headline and detail strings and
 * shows or hides playback depending on the item's link. It also reattaches the playback and share
 * listeners, so they call togglePlayback or shareEntry with the current position.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevel.shortwave.LogsFragment;

import java.util.ArrayList;

public class StationCardAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList items;
    private LogsFragment callbacks;
    /**
     * Reassigned on each getView call; the listeners capture only position.
     */
    CardViews holder;

    static class CardViews {
        TextView headlineView, nameView, detailView, countryView, extraView;
        ImageView primaryIcon, secondaryIcon;
    }

    public StationCardAdapter(Context context, int resourceId, ArrayList items, LogsFragment callbacks) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        this.callbacks = callbacks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = new CardViews();
        // Views are inflated and looked up only for a new card; a recycled card reads its cached
        // holder from the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService("layout_inflater");
            convertView = vi.inflate(LayoutIds2.logItemLayout, null);
            holder = new CardViews(); // Initialize holder here
            holder.headlineView = convertView.findViewById(ViewIds.headlineText);
            holder.nameView = convertView.findViewById(ViewIds.logNameText);
            holder.detailView = convertView.findViewById(ViewIds.logDetailText);
            holder.countryView = convertView.findViewById(ViewIds.countryText);
            holder.extraView = convertView.findViewById(ViewIds.extraText);
            holder.secondaryIcon = convertView.findViewById(ViewIds.shareButton);
            holder.primaryIcon = convertView.findViewById(ViewIds.playbackButton);
            convertView.setTag(holder);
        } else {
            holder = (CardViews) convertView.getTag();
        }
        CardItem item = (CardItem) items.get(position);
        if (item != null) {
            // For example, title "Evening news", frequency "6195" and location "Ascension" give
            // "Evening news (6195) in Ascension".
            holder.headlineView.setText(item.getTitle() + " (" + item.getFrequency() + ") in " + item.getLocation());
        }
        holder.nameView.setText(item.getName());
        holder.countryView.setText(item.getCountry());
        // Mode "AM" with code "X1" gives "AM (X1)".
        holder.detailView.setText(item.getMode() + " (" + item.getCode() + ")");
        holder.extraView.setText(item.getExtra());
        // With no link, playback is hidden as View.INVISIBLE, which keeps its space so the
        // card layout does not shift. getLink must return non-null here.
        if (item.getLink().length() < 1) {
            holder.primaryIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.primaryIcon.setVisibility(View.VISIBLE);
        }
        // Both listeners are replaced on every bind, so a recycled card never reports the position
        // it showed before.
        holder.primaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.togglePlayback(position);
            }
        });
        holder.secondaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.shareEntry(position);
            }
        });
        return convertView;
    }
}
