/*
 * Inflates a bottom bar of two buttons and gives both the same action: a click casts the hosting
 * activity to main and calls its purchaseUpgrade method, so this fragment only works inside that
 * activity.
 */
package app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.telvevel.shortwave.main;

public class BottomButtonsFragment extends Fragment{
    private Button firstButton;
    private Button secondButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The false flag leaves attaching to the fragment manager, which adds the returned view to
        // container itself.
        View view = inflater.inflate(LayoutIds2.bottomButtons, container, false);

        firstButton = (Button) view.findViewById(ViewIds.bottomButtonId);
        // The cast in the handler throws ClassCastException if any other activity hosts this
        // fragment.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((main)getActivity()).purchaseUpgrade();
            }
        });

        secondButton = (Button) view.findViewById(ViewIds.secondBottomButtonId);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((main)getActivity()).purchaseUpgrade();
            }
        });

        return view;
    }
}
