/*
 * Shows which shortwave frequencies are on air now, grouped by band, and lets the user filter them
 * by language. onCreateView builds the band wheel, the language spinner and the refresh button
 * once, then starts ScheduleQueryTask with the current UTC time as HHmm and a language code read
 * from preferences. The task queries the local shortwave database for schedules active at that
 * time and files each matching frequency into one of ten band lists. On the UI thread it removes
 * duplicates, sorts the lists into frequencyTables and passes frequencies marked as favourites to
 * PremiumAlertManager; the frequency wheel shows the row for the band the band wheel selects.
 */
package app.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import wheellisteners.WheelChangeListener;
import wheellisteners.WheelScrollListener;

import wheeladapters.StringArrayWheelAdapter;
import wheeladapters.ResourceArrayAdapter;

/**
 * Shared state lives in fields: onPreExecute clears the band lists, doInBackground fills them, and
 * onPostExecute turns them into frequencyTables. rootView must be set before a task runs, because
 * the query opens the database through its context.
 */
public class ScheduleFragment extends Fragment {
    /**
     * Lists the frequencies of the selected band; configureWheel swaps its adapter whenever the
     * band changes or a query finishes.
     */
    WheelView frequencyWheel = null;
    /**
     * Cached, so later onCreateView calls return the same view without inflating or querying
     * again.
     */
    private View rootView;
    private WheelView bandWheel;
    /**
     * Index i labels row i of frequencyTables, so these ten entries must stay in the same order as
     * the band arrays packed in showResults.
     */
    private static final String[] BAND_LABELS = new String[]{"75m", "60m", "49m", "41m", "31m", "25m", "22m", "19m", "16m", "13m"};
    /**
     * Set once the refresh button has run a query.
     */
    boolean languageChosen;

    /**
     * True while the band wheel is being dragged; the changing listener skips rebuilds until the
     * drag ends, and the end of the drag rebuilds once.
     */
    private boolean scrolling = false;
    private BandWheelAdapter bandAdapter;

    /**
     * Puts row pos of adapters on wheel at text size 16 and centres it. A row of 7 frequencies
     * gives 7 visible items and current item 7 / 2 = 3, while an empty row keeps the old visible
     * count and selects item 0. pos must be a valid row; frequencyTables holds ten rows, one per
     * band label, by the time any listener or showResults calls this.
     */
    private void configureWheel(WheelView wheel, String[][] adapters, int pos) {

        StringArrayWheelAdapter adapter = new StringArrayWheelAdapter(wheel.getContext(), adapters[pos]);
        adapter.setItemTextSize(16);
        wheel.setViewAdapter(adapter);
        if (adapter.getItemCount() > 0) {
            wheel.setVisibleItems(adapter.getItemCount());
        }

        wheel.setCurrentItem(adapters[pos].length / 2);
    }

    /**
     * Draws each label into the wheelItemId text view of the wheelItem layout. It keeps its own
     * copy of the labels, so later changes to the caller's array do not reach the wheel, and it
     * falls back to BAND_LABELS when given null.
     */
    private class BandWheelAdapter extends ResourceArrayAdapter {
        private String[] items;

        protected BandWheelAdapter(Context context, String[] items) {
            super(context, LayoutIds2.wheelItem, 0);
            setTextViewResource(ViewIds.wheelItemId);
            if (items != null) {
                this.items = Arrays.copyOf(items, items.length);
            } else {
                this.items = Arrays.copyOf(BAND_LABELS, BAND_LABELS.length);
            }
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.length : 0;
        }

        @Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            return super.getItem(position, convertView, parent);
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Missing or out-of-range items render as empty text instead of throwing.
            if (items != null && index >= 0 && index < items.length) {
                return items[index];
            }
            return "";
        }
    }

    /**
     * Starts empty and is replaced with placeholder rows in onCreateView before any listener is
     * attached.
     */
    String[][] frequencyTables = new String[][]{};

    /**
     * Raw per-band lists of display strings, filled on the background thread; duplicates are
     * allowed here and removed in showResults.
     */
    List band80m = new ArrayList();
    List band60m = new ArrayList();

    List band49m = new ArrayList();
    List band41m = new ArrayList();
    List band31m = new ArrayList();

    List band25m = new ArrayList();
    List band22m = new ArrayList();
    List band19m = new ArrayList();
    List band16m = new ArrayList();
    List band13m = new ArrayList();

    /**
     * Runs parallel to the spinner entries: position 0 is "999" for all languages, position 1 is
     * an empty code for the unspecified entry, and the rest follow the languages table in cursor
     * order, so spinner position i maps to languageCodes.get(i).
     */
    public ArrayList languageCodes = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds everything only on the first call; a re-created view hierarchy reuses rootView as
        // it is.
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds2.schedule, container, false);
            bandWheel = (WheelView) rootView.findViewById(ViewIds.bandWheelId);
            // second wheel is the frequency wheel
            frequencyWheel = (WheelView) rootView.findViewById((ViewIds.frequencyWheelId));

            // Holds the last chosen language code under nowlangname and its spinner position under
            // nowlangid.
            SharedPreferences settings = getActivity()
                    .getSharedPreferences("swprefs", Context.MODE_PRIVATE);

            // band wheel: use BAND_LABELS and show three items
            bandWheel.setVisibleItems(3);

            bandAdapter = new BandWheelAdapter(getActivity(), BAND_LABELS);
            bandAdapter.setItemTextSize(40);
            bandWheel.setViewAdapter(bandAdapter);

            // Formats the current instant as four-digit UTC hours and minutes, e.g. 14:05 local
            // time in a UTC+2 zone becomes "1205"; queryStations compares this number with
            // schedule start and end times.
            Calendar cal = Calendar.getInstance();
            // now is in Local time: convert to UTC
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = sdf.format(cal.getTime());

            // The default "999" means no language filter in queryStations, so a first launch lists
            // every language.
            new ScheduleQueryTask().execute(new String[]{utcTime, settings.getString("nowlangname", "999")});

            // Reads the spinner position, maps it to a code through languageCodes, stores both and
            // runs a new query for the current UTC time.
            Button refreshButton = (Button) rootView.findViewById(ViewIds.refreshButtonId);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String utcTime = sdf.format(cal.getTime());

                    // Found through the activity, so the fragment must be attached; the position
                    // indexes languageCodes, which must already hold the database languages.
                    Spinner spinner = (Spinner) getActivity().findViewById(ViewIds.languageSpinnerId);
                    int selectedId = spinner.getSelectedItemPosition();
                    String nowLang = (String) languageCodes.get(selectedId);
                    Log.i("SW7", nowLang);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("nowlangname", nowLang);
                    editor.putInt("nowlangid", selectedId);
                    // commit writes synchronously, so the stored choice is in place before the new
                    // query starts.
                    editor.commit();

                    new ScheduleQueryTask().execute(new String[]{utcTime, nowLang});

                    if (!languageChosen) {
                        languageChosen = true;
                    }
                }

            });

            // frequency wheel
            frequencyWheel.setVisibleItems(5);

            // One row per band label, each with a single blank entry, so configureWheel has
            // something to show until showResults supplies real rows.
            frequencyTables = new String[][]{
                    {""},
                    {""},
                    {""},
                    {""},
                    {""},
                    {""},
                    {""},
                    {""},
                    {""},
                    {""}
            };

            // Rebuilds the frequency wheel for the new band when the selection changes outside a
            // drag.
            bandWheel.addChangingListener(new WheelChangeListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    if (!scrolling) {
                        configureWheel(frequencyWheel, frequencyTables, newValue);
                    }
                }
            });

            bandWheel.addScrollingListener(new WheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                    scrolling = true;
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    scrolling = false;
                    // Uses the band the wheel settled on once the drag ends.
                    configureWheel(frequencyWheel, frequencyTables, bandWheel.getCurrentItem());
                }
            });

            bandWheel.setCurrentItem(0);

            // These two codes line up with the "All languages" and unspecified-language entries
            // added to the spinner adapter below.
            languageCodes.add("999");
            languageCodes.add("");

            Spinner spinner = (Spinner) rootView.findViewById(ViewIds.languageSpinnerId);

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            adapter.add("All languages");
            String sLanguage = getString(StringIds2.unspecifiedLanguage);
            adapter.add(sLanguage);
            spinner.setAdapter(adapter);

            // Reads the language list on the calling thread; adapter entries and codes are added
            // in the same loop so their indexes stay aligned.
            SQLiteDatabase myDB = getActivity().openOrCreateDatabase(
                    "shortwave", Context.MODE_PRIVATE, null);
            Cursor cursor = myDB
                    .rawQuery(
                            "SELECT language, code FROM languages",
                            null);

            if (cursor.moveToFirst()) {
                do {
                    adapter.add(cursor.getString(0));
                    languageCodes.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

            cursor.close();

            myDB.close();

            settings.edit();

            // Restores the stored spinner position, defaulting to 0, the all-languages entry.
            spinner.setSelection(settings.getInt("nowlangid", 0));
        }
        return rootView;
    }

    /**
     * Takes two string parameters, the HHmm time and a language code, in that order.
     */
    private class ScheduleQueryTask extends AsyncTask {
        /**
         * Shown in onPreExecute and dismissed in showResults.
         */
        ProgressDialog progressDialog;

        // favourite frequencies handed to the alert manager
        private final List results = new ArrayList();

        /**
         * Keeps only digits, e.g. "6,070" becomes "6070"; null gives an empty string.
         */
        private String digitsOnly(String value) {
            if (value == null) {
                return "";
            }
            return value.replaceAll("[^0-9]", "");
        }

        // cut or left-pad a time with zeros to four characters
        private String toFourDigits(String value) {
            if (value == null) {
                return "";
            }
            // Trims first, so " 930" becomes "0930", "12345" becomes "1234" and null gives an
            // empty string.
            String time = value.trim();
            if (time.length() >= 4) {
                return time.substring(0, 4);
            }
            StringBuilder builder = new StringBuilder(time);
            while (builder.length() < 4) {
                builder.insert(0, '0');
            }
            return builder.toString();
        }

        private String trimOrEmpty(String value) {
            if (value == null) {
                return "";
            }
            return value.trim();
        }

        /**
         * Builds one SQL query over schedule and stations for the given time and language. For
         * each row it keeps, it queries that row's frequencies and sorts them into the band lists.
         * It returns null, so onPostExecute passes nothing useful on to showResults.
         */
        protected String queryStations(String... params) {

            String timeQ = params[0].toString();

            //this should be a UTC string;

            String langQ = params[1].toString();

            Log.i("SW", timeQ);
            Log.i("SW7", langQ);

            String[] queryArgs;
            // "999" drops the language clause and leaves one argument; otherwise the arguments are
            // ordered language then time, to match the order of the two placeholders in the
            // finished WHERE clause.
            if (langQ.equals("999")) {
                langQ = "";
                queryArgs = new String[]{timeQ};
            } else {
                queryArgs = new String[]{langQ, timeQ};
                langQ = "schedule.language = ? AND ";
            }

            // Matches rows whose window crosses midnight (end before start) whatever the time,
            // plus rows where the time lies between start and end. Crossing rows are narrowed in
            // Java below. At "1205", a 1100 to 1300 row passes through BETWEEN and a 2200 to 0200
            // row through the first test.
            String timeQF = " (timeend < timestart OR ? BETWEEN timestart AND timeend)  ";

            String myQuery = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, schedule.language FROM schedule, stations ";
            myQuery = myQuery + " WHERE "+langQ+timeQF;
            myQuery = myQuery + " AND stations.id = schedule.station";

            Log.i("SW7", myQuery);

            // Opened through rootView's context, so rootView must exist before the task runs.
            SQLiteDatabase myDB = rootView.getContext().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            Cursor cursor = myDB.rawQuery(myQuery, queryArgs);

            Log.i("SW11", String.valueOf(cursor.getCount()));

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Log.i("SW4", cursor.getString(1) + " HERE" + cursor.getString(2) + " HERE" + cursor.getString(3) + " LANG - " + cursor.getString(7));

                    // Starts false; only the checks below switch it on.
                    Boolean use = false;

                    List frequencyList = new ArrayList();

                    //A time is choosen
                    if (!timeQ.equals("nullnull") && !timeQ.equals("")) {
                        //The broadcast window crosses midnight
                        if (Integer.valueOf(cursor.getString(2)) > Integer.valueOf(cursor.getString(3))) {
                            // Start and end are parsed as integers, so both columns must hold
                            // digit-only times or Integer.valueOf throws. For start 2200 and end
                            // 0200, time 2330 passes here because 2200 < 2330 < 200 + 2400.
                            if (Integer.valueOf(timeQ) > Integer.valueOf(cursor.getString(2)) && Integer.valueOf(timeQ) < (Integer.valueOf(cursor.getString(3)) + 2400)) {
                                use = true;
                                Log.i("SW12", cursor.getString(1));
                            }
                            // Covers the part after midnight: time 0100 passes since 2200 - 2400 <
                            // 100 < 200, while 1205 fails both tests and the row is dropped. Both
                            // tests are strict, so a time equal to the start or the end is not
                            // taken by this branch.
                            if (Integer.valueOf(timeQ) > (Integer.valueOf(cursor.getString(2)) - 2400) && Integer.valueOf(timeQ) < Integer.valueOf(cursor.getString(3))) {
                                use = true;
                                Log.i("SW12", cursor.getString(1));
                            }
                        } else {
                            // A window that does not cross midnight has already passed the SQL
                            // BETWEEN test, so it is kept.
                            use = true;
                            Log.i("SW12", cursor.getString(1));

                        }
                    } else {
                        // With no time ("nullnull" or empty), every row from the query is kept.
                        use = true;

                    }

                    if (use) {
                        // Fetches every frequency of this schedule row, keyed by the schedule id
                        // in column 4; the LEFT JOIN keeps frequencies that have no matching
                        // transmitter, with null transmitter columns.
                        Cursor frequencyCursor = myDB.rawQuery("SELECT frequencyschedule.frequency, transmitters.transmitter, transmitters.latitude, transmitters.longitude,frequencyschedule.azi, frequencyschedule.power, frequencyschedule.fav, frequencyschedule.id FROM frequencyschedule LEFT JOIN transmitters ON frequencyschedule.transmitter= transmitters.id WHERE frequencyschedule.schedule = ?", new String[]{String.valueOf(cursor.getString(4))});
                        if (frequencyCursor.getCount() > 0) {
                            while (frequencyCursor.moveToNext()) {
                                // Raw frequency, two spaces, a dash and the station name, e.g.
                                // "6070  - Station"; this whole string is what showResults
                                // deduplicates.
                                String frequencyString = frequencyCursor.getString(0) + "  - " + cursor.getString(1);

                                // Each test strips non-digits, parses the rest and keeps the
                                // frequency if it lies in an inclusive range, here 5850 to 6200.
                                // The ten ranges do not overlap, so a frequency joins at most one
                                // list and joins none if it lies outside all of them; a value with
                                // no digits makes parseInt throw NumberFormatException.
                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 5849 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 6201) {
                                    band49m.add(frequencyString);
                                }

                                // 3800 to 4000 goes to band80m, which showResults places in row 0,
                                // under the "75m" label.
                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 3799 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 4001) {
                                    band80m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 4749 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 5061) {
                                    band60m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 7199 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 7901) {
                                    band41m.add(frequencyString);
                                }

                                // 9200 to 9995. Decimal points are stripped as well, so "9650.5"
                                // parses as 96505 and matches no range.
                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 9199 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 9996) {
                                    band31m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 11599 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 12101) {
                                    band25m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 13569 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 13871) {
                                    band22m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 15099 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 15801) {
                                    band19m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 17379 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 17901) {
                                    band16m.add(frequencyString);
                                }

                                if (Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) > 21449 && Integer.parseInt(frequencyCursor.getString(0).replaceAll("[^0-9]", "")) < 21851) {
                                    band13m.add(frequencyString);
                                }

                                // frequency marked as favourite in the fav column
                                if ("true".equalsIgnoreCase(frequencyCursor.getString(6))) {
                                    // Arguments in order: frequencyschedule id, station name,
                                    // trimmed frequency, digits-only frequency, start and end
                                    // padded to four characters, and language. A null fav value
                                    // never matches, since equalsIgnoreCase returns false for
                                    // null.
                                    results.add(new PremiumEvent(frequencyCursor.getString(7),
                                                    cursor.getString(1),
                                                    trimOrEmpty(frequencyCursor.getString(0)),
                                                    digitsOnly(frequencyCursor.getString(0)),
                                                    toFourDigits(cursor.getString(2)),
                                                    toFourDigits(cursor.getString(3)),
                                                    cursor.getString(7)
                                            )
                                    );

                                }//end if fav

                            }
                        }

                        // Closed for each schedule row, so cursors do not pile up across the outer
                        // loop.
                        frequencyCursor.close();
                    }
                }
            }
            cursor.close();
            myDB.close();
            return null;
        }

        protected void reportProgress(Void... values) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute received a String[] as its varargs array; any other
            // array type would raise ClassCastException here.
            return queryStations((String[]) params);
        }

        /**
         * Runs on the UI thread through onPostExecute and ignores its argument. For each band it
         * drops duplicate strings with a LinkedHashSet, copies the rest into a String[] and sorts
         * them as text.
         */
        protected void showResults(String result) {
            Object[] uniqueValues;
            String[] final80m;

            Object[] uniqueValues60m;
            String[] final60m;

            Object[] uniqueValues49m;
            String[] final49m;

            Object[] uniqueValues41m;
            String[] final41m;

            Object[] uniqueValues31m;
            String[] final31m;

            Object[] uniqueValues25m;
            String[] final25m;

            Object[] uniqueValues22m;
            String[] final22m;

            Object[] uniqueValues19m;
            String[] final19m;

            Object[] uniqueValues16m;
            String[] final16m;

            Object[] uniqueValues13m;
            String[] final13m;

            uniqueValues = band80m.toArray();
            Set set80m = new LinkedHashSet<>(Arrays.asList(uniqueValues));
            final80m = Arrays.copyOf(set80m.toArray(), set80m.toArray().length, String[].class);
            // Text order puts "3900" after "3810"; each range spans numbers of a single digit
            // count, so digit-only frequencies also end up in numeric order.
            Arrays.sort(final80m);

            uniqueValues60m = band60m.toArray();
            Set set60m = new LinkedHashSet<>(Arrays.asList(uniqueValues60m));
            final60m = Arrays.copyOf(set60m.toArray(), set60m.toArray().length, String[].class);
            Arrays.sort(final60m);

            uniqueValues49m = band49m.toArray();
            Set set49m = new LinkedHashSet<>(Arrays.asList(uniqueValues49m));
            final49m = Arrays.copyOf(set49m.toArray(), set49m.toArray().length, String[].class);
            Arrays.sort(final49m);

            uniqueValues41m = band41m.toArray();
            Set set41m = new LinkedHashSet<>(Arrays.asList(uniqueValues41m));
            final41m = Arrays.copyOf(set41m.toArray(), set41m.toArray().length, String[].class);
            Arrays.sort(final41m);

            uniqueValues31m = band31m.toArray();
            Set set31m = new LinkedHashSet<>(Arrays.asList(uniqueValues31m));
            final31m = Arrays.copyOf(set31m.toArray(), set31m.toArray().length, String[].class);
            Arrays.sort(final31m);

            uniqueValues25m = band25m.toArray();
            Set set25m = new LinkedHashSet<>(Arrays.asList(uniqueValues25m));
            final25m = Arrays.copyOf(set25m.toArray(), set25m.toArray().length, String[].class);
            Arrays.sort(final25m);

            uniqueValues22m = band22m.toArray();
            Set set22m = new LinkedHashSet<>(Arrays.asList(uniqueValues22m));
            final22m = Arrays.copyOf(set22m.toArray(), set22m.toArray().length, String[].class);
            Arrays.sort(final22m);

            uniqueValues19m = band19m.toArray();
            Set set19m = new LinkedHashSet<>(Arrays.asList(uniqueValues19m));
            final19m = Arrays.copyOf(set19m.toArray(), set19m.toArray().length, String[].class);
            Arrays.sort(final19m);

            uniqueValues16m = band16m.toArray();
            Set set16m = new LinkedHashSet<>(Arrays.asList(uniqueValues16m));
            final16m = Arrays.copyOf(set16m.toArray(), set16m.toArray().length, String[].class);
            Arrays.sort(final16m);

            uniqueValues13m = band13m.toArray();
            Set set13m = new LinkedHashSet<>(Arrays.asList(uniqueValues13m));
            final13m = Arrays.copyOf(set13m.toArray(), set13m.toArray().length, String[].class);
            Arrays.sort(final13m);

            // Populate frequency tables for band wheel selections
            frequencyTables = new String[][]{
                    final80m, final60m, final49m, final41m, final31m, final25m, final22m, final19m, final16m, final13m
            };

            // Configure frequencyWheel for the band the band wheel shows
            configureWheel(frequencyWheel, frequencyTables, bandWheel.getCurrentItem());

            // Dismissed only after the frequency wheel has been refilled.
            progressDialog.dismiss();
            Date cal = new Date();

            TextView lastUpdatedText = (TextView) rootView.findViewById(ViewIds.lastUpdatedTextId);
            SimpleDateFormat sdfdT = new SimpleDateFormat("HHmm");
            // Stamps the finish time as GMT HHmm, the same clock as the query time, followed by a
            // suffix string.
            sdfdT.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateStrT = sdfdT.format(cal);
            lastUpdatedText.setText("Last Updated : " + dateStrT + rootView.getContext().getString(StringIds2.lastUpdatedSuffix));

            // getActivity is null if the fragment was detached while the task ran; with no
            // favourites, nothing is scheduled.
            if((getActivity() != null) && results.size() > 0)
            {
                PremiumAlertManager alertManager = PremiumAlertManager.getInstance(getActivity());
                alertManager.scheduleList(results);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((String) result);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so each query starts from empty band
            // lists and an empty favourites list.
            band80m.clear();
            band60m.clear();
            band49m.clear();
            band41m.clear();
            band31m.clear();
            band25m.clear();
            band25m.clear();
            band22m.clear();
            band19m.clear();
            band16m.clear();
            band13m.clear();
            results.clear();

            // The final true makes the dialog indeterminate.
            progressDialog = ProgressDialog.show(getActivity(), getString(StringIds2.loadingTitle), getString(StringIds2.loadingMessage), true);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Void[]) values);
        }
    }
}
