/*
 * Builds a search form from a local SQLite database. Station names fill a spinner and an
 * auto-complete box, language names fill a second spinner, and a checkbox enables a UTC time
 * picker. Parallel lists map spinner positions back to database values: stationNames and
 * stationIds share an index, and languageCodes follows the language spinner's positions, starting
 * with two fixed entries. The search button reads the current selections and packs the station id,
 * time, language, and an empty target and frequency into a Bundle. It then replaces a container
 * with a log fragment, choosing the container by screen size and adding the transaction to the
 * back stack.
 */
package app.list;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class StationFragment extends Fragment {
    /**
     * Set to the spinner position on selection, but overwritten with the database id when the
     * search button is pressed.
     */
    private String stationId = "";
    private String savedStationId = "";

    /**
     * Two-digit UTC strings set by the checkbox or the search click. After the checkbox is cleared
     * they are empty, so the search then sends an empty time.
     */
    private String hour, minute;
    String language;

    private Button searchButton;

    /**
     * Parallel to stationNames: index i in both lists comes from the same database row.
     */
    public ArrayList stationIds = new ArrayList();
    public ArrayList stationNames = new ArrayList();
    /**
     * The index matches the language spinner position, including the two fixed labels added first.
     */
    public ArrayList languageCodes = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared because onCreateView runs again when the fragment returns from the back stack,
        // which would otherwise append duplicate entries.
        stationIds.clear();
        stationNames.clear();
        languageCodes.clear();
        View v = inflater.inflate(LayoutIds2.fragmentLayout, container, false);

        Spinner spinner = ((Spinner) v.findViewById(ViewIds.stationSpinner));
        // One adapter backs both the spinner and the auto-complete box, so both show the same
        // station names.
        final ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        AutoCompleteTextView autoText = (AutoCompleteTextView) v.findViewById(ViewIds.stationSearch);
        autoText.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                stationId = Integer.toString(position);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });


        SQLiteDatabase db = this.getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        // Sorting by name keeps the adapter's order the same as the order of stationNames.
        Cursor resultSet = db.rawQuery("SELECT name, id FROM stations ORDER BY name ASC ;", null);

        if (resultSet.moveToFirst()) {
            do {
                adapter.add(resultSet.getString(0));
                stationIds.add(resultSet.getString(1));
                stationNames.add(resultSet.getString(0));
            } while (resultSet.moveToNext());
        }
        resultSet.close();

        // Separate hour and minute formatters in UTC feed the picker. At 09:05 UTC they give "09"
        // and "05", which Integer.valueOf turns into 9 and 5.
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat mdf = new SimpleDateFormat("mm");
        mdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        TimePicker timePicker = (TimePicker) v.findViewById(ViewIds.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(Integer.valueOf(sdf.format(new Date())));
        timePicker.setCurrentMinute(Integer.valueOf(mdf.format(new Date())));
        // The picker starts disabled until the checkbox is ticked.
        timePicker.setEnabled(false);

        searchButton = ((Button) v.findViewById(ViewIds.searchButton));
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // These views are looked up through the activity, so the fragment must be attached
                // when the button is clicked.
                TimePicker timePicker = (TimePicker) getActivity().findViewById(ViewIds.timePicker);

                CheckBox checkBox = (CheckBox) getActivity().findViewById(ViewIds.timeCheckBox);
                // When checked, the picker values replace the hour and minute set by the checkbox
                // handler. Otherwise the handler's values, or empty strings, are sent.
                if (checkBox.isChecked()) {

                    String minuteText = Integer.toString(timePicker.getCurrentMinute());
                    String hourText = Integer.toString(timePicker.getCurrentHour());

                    // Zero-padding to two digits turns hour 7 and minute 5 into "07" and "05",
                    // giving a time of "0705".
                    if (minuteText.length() == 1) {
                        minuteText = "0" + minuteText;
                    }

                    if (hourText.length() == 1) {
                        hourText = "0" + hourText;
                    }

                    minute = minuteText;
                    hour = hourText;

                }

                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                Log.i("SW2", "" + getParentFragmentManager().getBackStackEntryCount());
                ft.addToBackStack(null);
                Log.i("SW2", "" + getParentFragmentManager().getBackStackEntryCount());

                Fragment nextFragment = new com.telvevel.shortwave.LogFragment();
                Spinner stationSpinner = ((Spinner) getActivity().findViewById(ViewIds.stationSpinner));
                // Stops before any ids are read when the database returned no stations; the
                // transaction begun above is then not committed.
                if (stationSpinner.getCount() < 1) {
                    Toast.makeText(getActivity(), "Please select a station", Toast.LENGTH_SHORT).show();
                    return;
                }
                String stationName = stationSpinner.getSelectedItem().toString();

                // Maps the selected name back to its id through the parallel lists. With duplicate
                // names, indexOf returns the first match, so that station's id is used.
                stationId = (String) stationIds.get(stationNames.indexOf(stationName));
                Spinner languageSpinner = (Spinner)getActivity().findViewById(ViewIds.languageSpinnerId);
                // Position 0 maps to "999" and position 1 to "" through the fixed codes added
                // first to languageCodes.
                int languageId = languageSpinner.getSelectedItemPosition();
                language = (String)languageCodes.get(languageId);
                Bundle bundle = new Bundle();
                bundle.putString("station", stationId);
                // Concatenates to an HHmm string such as "1430".
                bundle.putString("time", hour + minute);
                bundle.putString("target", "");
                bundle.putString("freq", "");
                bundle.putString("language", language);
                Log.i("SW2", bundle.toString());
                nextFragment.setArguments(bundle);

                // Large and extra-large screens put the result into the large-screen container;
                // every other size uses the single fragment container.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    ft.replace(ViewIds.largeScreenContainer, nextFragment, null);
                } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    ft.replace(ViewIds.largeScreenContainer, nextFragment, null);
                } else {
                    ft.replace(ViewIds.fragment_container, nextFragment, null);
                }

                ft.addToBackStack(null);
                ft.commit();

            }
        });

        // These two fixed codes line up with the two label strings added to the language adapter
        // below. Database languages therefore start at position 2.
        languageCodes.add("999");
        languageCodes.add("");

        Spinner languageSpinner = (Spinner)v.findViewById(ViewIds.languageSpinnerId);
        final ArrayAdapter languageAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item);

        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageAdapter.add(getString(TextIds.firstLanguageLabel));
        languageAdapter.add(getString(TextIds.secondLanguageLabel));
        languageSpinner.setAdapter(languageAdapter);

        // Each database language's name and code are appended together, which keeps adapter
        // positions and languageCodes aligned.
        resultSet = db.rawQuery("SELECT language, code FROM languages;", null);
        if (resultSet.moveToFirst()) {
            do {
                languageAdapter.add(resultSet.getString(0));
                languageCodes.add(resultSet.getString(1));
            } while (resultSet.moveToNext());
        }

        resultSet.close();
        // The database is closed only after both queries are read, and the same handle served
        // both.
        db.close();

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Stores only the position; the search click derives the actual code from
                // languageCodes.
                language  = Integer.toString(position);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        CheckBox checkBox = (CheckBox) v.findViewById(ViewIds.timeCheckBox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TimePicker timePicker = (TimePicker) getActivity().findViewById(ViewIds.timePicker);

                // Ticking seeds hour and minute from one UTC HHmm string; for example, "1430"
                // splits into "14" and "30". Unticking clears both so no time is sent.
                if (((CheckBox) view).isChecked()) {
                    timePicker.setEnabled(true);
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    hour = sdf.format(new Date()).substring(0, 2);
                    minute = sdf.format(new Date()).substring(2, 4);

                } else {
                    timePicker.setEnabled(false);
                    minute = "";
                    hour = "";
                }
            }
        });
        return v;
    }

    /**
     * Every resume resets the picker to the current UTC time and clears the search text, so text
     * typed on an earlier visit is not shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat mdf = new SimpleDateFormat("mm");
        mdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        TimePicker timePicker = (TimePicker) getView().findViewById(ViewIds.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(Integer.valueOf(sdf.format(new Date())));
        timePicker.setCurrentMinute(Integer.valueOf(mdf.format(new Date())));

        AutoCompleteTextView autoText = (AutoCompleteTextView) getActivity().findViewById(ViewIds.stationSearch);
        autoText.setText("");

        if (savedStationId != "" & stationId != "") {
            Spinner spinner = (Spinner) getActivity().findViewById(ViewIds.stationSpinner);
            stationId = savedStationId;
        }

    }
}
