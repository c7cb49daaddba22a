/*
 * Binds a list of Station objects into row views for a StationListFragment, reusing rows through a
 * ViewHolder kept in each view's tag. The station's selected flag switches each row between two
 * states. Selected rows hide the log and markers buttons. When such a station has a label, its
 * description becomes an underlined link and a favourite switch backed by the fragment appears.
 * Unselected rows show the log button, and the markers button depends on a pattern in the
 * description. Button clicks go back to the fragment with the row position.
 */
package app.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

public class StationAdapter extends ArrayAdapter {
	private Context context;
	/**
	 * Reassigned on every getView call, so it only refers to the holder of the row bound last.
	 */
	ViewHolder holder;
	/**
	 * The same list given to the ArrayAdapter superclass; getView indexes it directly by position.
	 */
	private ArrayList stations;
	/**
	 * Receives link, favourite, log and marker actions. It must be non-null for the favourite
	 * switch and the row buttons to work.
	 */
	private StationListFragment callback;

    public StationAdapter(Context context, int textViewResourceId, ArrayList stations, StationListFragment callback) {
		super(context, textViewResourceId, stations);
		this.context = context;
		this.stations = stations;
		this.callback = callback;
	}
	

	/**
	 * Favourite state is kept only by the fragment; the adapter stores no copy of it.
	 */
	private void setFavorite(Station station, CompoundButton button, boolean isChecked) {
		callback.setStationChecked(station, isChecked);
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		context.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        // A fresh holder is made on each call. For recycled views it is replaced by the one stored
        // in the tag, so only newly inflated rows use this instance.
        holder = new ViewHolder();

		// Inflation and child lookups happen only when no recycled view is given. Storing the
		// holder with setTag lets later calls skip findViewById.
		if(v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(LayoutIds2.stationItemLayout, null);

			holder.regionText = (TextView)v.findViewById(ViewIds.titleText);
			holder.cityText = (TextView)v.findViewById(ViewIds.subtitleText);
			holder.nameText = (TextView)v.findViewById(ViewIds.frequencyText);
			holder.modeText = (TextView)v.findViewById(ViewIds.nameText);
			holder.descriptionText = (TextView)v.findViewById(ViewIds.detailText);
			holder.markersButton = (ImageView)v.findViewById(ViewIds.infoButton);
			holder.logButton = (ImageView)v.findViewById(ViewIds.addButton);
			holder.infoIcon = (ImageView)v.findViewById(ViewIds.favouriteButton);
            holder.secondIcon = (ImageView) v.findViewById(ViewIds.playButton);
			holder.favouriteRow = v.findViewById(ViewIds.favouriteRow);
			holder.favouriteSwitch = (SwitchCompat) v.findViewById(ViewIds.favouriteSwitch);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		// Raw cast from the untyped list, so the list must hold Station objects or a
		// ClassCastException is thrown.
		Station station = (Station) stations.get(position);

		// Selected rows take the link and favourite branch. The flag stays false when the list
		// entry is null.
		boolean toggledsilently = false;
		if (station != null) {
			toggledsilently = station.isSelected();
		}

		String url = null;
		if (station != null) {
			url = station.getLabel();
		}

		// Link and icon state is reset first because a recycled row may still carry the previous
		// station's underline, click handler and visibility.
		if (holder.infoIcon != null) {
			holder.infoIcon.setVisibility(View.GONE);
			holder.infoIcon.setOnClickListener(null);
		}
        
		holder.descriptionText.setOnClickListener(null);
		holder.descriptionText.setClickable(false);
		// The mask clears only the underline bit and keeps every other paint flag.
		holder.descriptionText.setPaintFlags(holder.descriptionText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        
        if (station != null) {
			if (toggledsilently) {
				holder.markersButton.setVisibility(View.GONE);
				holder.logButton.setVisibility(View.GONE);

				if (holder.secondIcon != null) {
					holder.secondIcon.setVisibility(View.GONE);
					holder.secondIcon.setOnClickListener(null);
				}

				// Only stations with a link get a clickable description and a favourite switch
				if (!TextUtils.isEmpty(url)) {
					holder.descriptionText.setClickable(true);
					holder.descriptionText.setPaintFlags(holder.descriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					// Copied into a final local so the anonymous listener can capture it.
					final String linkUrl = url;
                    holder.descriptionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The fragment gets the first chance to handle the link. A browser
                            // ACTION_VIEW intent starts only when it returns false or there is no
                            // fragment, and a toast is shown if no activity can open it.
                            if (callback == null || !callback.forwardToMain(linkUrl)) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                try {
                                    context.startActivity(browserIntent);
                                } catch (ActivityNotFoundException exception) {
                                    Toast.makeText(context, context.getString(TextIds.linkOpenError), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

					if (holder.favouriteRow != null) {
						holder.favouriteRow.setVisibility(View.VISIBLE);
					}
					if (holder.favouriteSwitch != null) {
						// The listener is detached before setChecked so that binding a recycled
						// row does not fire setFavorite for the old or current station.
						holder.favouriteSwitch.setOnCheckedChangeListener(null);
						final boolean stationFavourite = callback.isStationChecked(station);
						// On every bind, the station's visible flag is synced to the fragment's
						// favourite state.
						station.setVisible(stationFavourite);
						holder.favouriteSwitch.setChecked(stationFavourite);
						holder.favouriteSwitch.setOnCheckedChangeListener((cb, isChecked) -> {
							setFavorite(station, cb, isChecked);
						});
					}
				} else {
					if (holder.favouriteRow != null) {
						holder.favouriteRow.setVisibility(View.GONE);
					}
					if (holder.favouriteSwitch != null) {
						holder.favouriteSwitch.setOnCheckedChangeListener(null);
					}
				}
			} else {
				if (holder.favouriteRow != null) {
					holder.favouriteRow.setVisibility(View.GONE);
				}
				if (holder.favouriteSwitch != null) {
					holder.favouriteSwitch.setOnCheckedChangeListener(null);
				}
				holder.logButton.setVisibility(View.VISIBLE);
				if (holder.secondIcon != null) {
					holder.secondIcon.setVisibility(View.VISIBLE);
				}
				// The markers button shows only when the mode is non-empty and the description has
				// "(" but not "()". For example, "Radio (Europe)" shows it, while "Radio ()" and
				// "Radio" hide it.
				if (station.getMode().length() >= 1 && !station.getDescription().contains("()") && station.getDescription().contains("(")) {
					holder.markersButton.setVisibility(View.VISIBLE);
				} else {
					holder.markersButton.setVisibility(View.GONE);
				}
			}
        }
		
		// Text binding runs after the state branch for every row, so recycled views always get the
		// current station's strings.
		holder.regionText.setText(station.getRegion());
		holder.cityText.setText(station.getCity());
		holder.nameText.setText(station.getName());
		holder.modeText.setText(station.getMode());
		holder.descriptionText.setText(station.getDescription());

		// Selected rows lose their log and marker listeners, so a recycled row cannot open dialogs
		// from hidden buttons. Unselected rows capture the final position for the fragment
		// callbacks.
		if (toggledsilently) {
			holder.logButton.setOnClickListener(null);
			holder.markersButton.setOnClickListener(null);
		}
		else {
			holder.logButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	callback.showLogDialog(position);
	            }
	        });
			holder.markersButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	callback.showStationMarkers(position);
	            }
	        });
		}

		return v;
	}

	/**
	 * Cached child views of one row. infoIcon, secondIcon, favouriteRow and favouriteSwitch are
	 * null-checked before use, so a row binds even when any of them is absent.
	 */
	static class ViewHolder {
		TextView regionText, cityText, nameText, modeText, descriptionText;
		ImageView logButton, markersButton, infoIcon, secondIcon;
		View favouriteRow;
		SwitchCompat favouriteSwitch;
	}
}
