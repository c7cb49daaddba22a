/*
 * Lets the user download the schedules into the database and shows which version is stored. A
 * click starts an UpdateTask, which disables the button and runs main.refreshSchedules on a
 * background thread. It reports percentages to the progress bar and status text. On success it
 * shows the new version from "swprefs" and asks the main activity to reload its stations; on
 * failure it shows the error message. The task reaches the fragment's views through its private
 * fields.
 */
package com.telvevel.shortwave;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.list.R;

/**
 * Home tab: downloads the season's schedules into the database and shows the stored version.
 */
public class UpdateFragment extends Fragment {
    /**
     * Kept as fields so UpdateTask can update the status, progress bar and button.
     */
    private TextView status;
    private ProgressBar progress;
    private Button updateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        status = view.findViewById(R.id.updateStatus);
        progress = view.findViewById(R.id.updateProgress);
        updateButton = view.findViewById(R.id.updateButton);
        SharedPreferences prefs = requireContext().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        CheckBox offlineMaps = view.findViewById(R.id.offlineMaps);
        // The checkbox is bound to the "ext" preference and saves each change at once.
        offlineMaps.setChecked(prefs.getBoolean("ext", false));
        offlineMaps.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("ext", checked).apply());
        showVersion(prefs);
        // A fresh task per click; onPreExecute disables the button, so a second click cannot start
        // another while one runs.
        updateButton.setOnClickListener(v -> new UpdateTask(this).execute());
        return view;
    }

    private void showVersion(SharedPreferences prefs) {
        // Null until something has stored "schedule_version", which shows the no-schedule text.
        String version = prefs.getString("schedule_version", null);
        status.setText(version == null ? getString(R.string.noSchedule) : getString(R.string.scheduleVersion, version));
    }

    /**
     * Runs main.refreshSchedules off the UI thread and shows its progress; the result is null or
     * what it threw.
     */
    static class UpdateTask extends AsyncTask<Void, Integer, Throwable> {
        private final UpdateFragment fragment;
        /**
         * The application context goes to the background work, so refreshSchedules never uses the
         * fragment's own context.
         */
        private final Context context;

        /** Receives the progress of refreshSchedules, 0-100. */
        interface ProgressPublisher {
            /**
             * Matches publishProgress, so this::publishProgress can be handed to refreshSchedules.
             */
            void publish(Integer percent);
        }

        UpdateTask(UpdateFragment fragment) {
            this.fragment = fragment;
            this.context = fragment.requireContext().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            fragment.updateButton.setEnabled(false);
            fragment.progress.setProgress(0);
            fragment.status.setText(fragment.getString(R.string.updating, 0));
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            try {
                // The callback runs on the background thread; publishProgress passes each value to
                // onProgressUpdate on the UI thread.
                main.refreshSchedules(this::publishProgress, context);
                return null;
            } catch (Throwable failure) {
                // Any Throwable, errors included, is returned rather than thrown, so onPostExecute
                // always runs and re-enables the button.
                return failure;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value of each batch is shown.
            fragment.progress.setProgress(values[0]);
            fragment.status.setText(fragment.getString(R.string.updating, values[0]));
        }

        @Override
        protected void onPostExecute(Throwable failure) {
            fragment.updateButton.setEnabled(true);
            if (failure == null) {
                // Forced to 100 because the last reported percentage may be lower.
                fragment.progress.setProgress(100);
                fragment.showVersion(context.getSharedPreferences("swprefs", Context.MODE_PRIVATE));
                // refreshStations is called only when the host activity is main.
                if (fragment.getActivity() instanceof main) {
                    ((main) fragment.getActivity()).refreshStations();
                }
            } else {
                // String.valueOf shows "null" for a failure without a message.
                fragment.status.setText(fragment.getString(R.string.updateFailed, String.valueOf(failure.getMessage())));
            }
        }
    }
}
