/*
 * Reads a frequency from the scan form and opens the shared results list for it. showResults is
 * also called by the target-area tab, so both searches fill the same argument keys and differ only
 * in which of target and freq is non-empty.
 */
package app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telvevel.shortwave.LogFragment;
import com.telvevel.shortwave.main;

/**
 * Scan tab: lists what is broadcast on a frequency in kHz.
 */
public class ScanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        EditText frequency = view.findViewById(R.id.scanFrequency);
        view.findViewById(R.id.scanButton).setOnClickListener(v -> {
            String kHz = frequency.getText().toString().trim();
            // main.isNumeric decides what counts as a frequency; a rejected entry only shows a
            // toast and the form stays put.
            if (!main.isNumeric(kHz)) {
                Toast.makeText(getActivity(), getString(R.string.enterFrequency), Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty target leaves the frequency as the only filter of this search.
            showResults(this, "", kHz);
        });
        return view;
    }

    /** Opens the results list for a target area or a frequency. */
    static void showResults(Fragment from, String target, String freq) {
        // Every key is filled, the unused ones with "", so LogFragment gets the same set of
        // arguments from either tab.
        Bundle bundle = new Bundle();
        bundle.putString("time", "");
        bundle.putString("target", target);
        bundle.putString("station", "");
        bundle.putString("freq", freq);
        bundle.putString("language", "999");
        Fragment results = new LogFragment();
        results.setArguments(bundle);
        // Replacing the container and adding the transaction to the back stack lets Back return to
        // the form that opened the results.
        from.getParentFragmentManager().beginTransaction()
                .replace(ViewIds.fragment_container, results, null)
                .addToBackStack(null)
                .commit();
    }
}
