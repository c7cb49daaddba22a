/*
 * Fills a spinner with target-area names from the local database and opens the results list for
 * the chosen area. The list of codes and the spinner's names are built in the same loop over one
 * query. Each spinner position therefore indexes the matching code.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fourth tab: lists what is broadcast to a target area.
 */
public class SecondTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_targets, container, false);
        ArrayAdapter<String> names = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item);
        names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Parallel to the spinner adapter: index i here holds the code of the name at position i,
        // both in the query's alphabetical order.
        List<String> codes = new ArrayList<>();
        SQLiteDatabase db = requireContext().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery("SELECT code, target FROM targets ORDER BY target ASC", null)) {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
        } finally {
            // Closed as soon as the rows are copied; the click handler uses only the in-memory
            // codes list.
            db.close();
        }
        Spinner targets = view.findViewById(R.id.targetSpinner);
        targets.setAdapter(names);
        view.findViewById(R.id.targetButton).setOnClickListener(v -> {
            int position = targets.getSelectedItemPosition();
            // getSelectedItemPosition is -1 when the spinner has nothing selected, as with an
            // empty targets table, so a click then does nothing.
            if (position >= 0) {
                ScanFragment.showResults(this, codes.get(position), "");
            }
        });
        return view;
    }
}
