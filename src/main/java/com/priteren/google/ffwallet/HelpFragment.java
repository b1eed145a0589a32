/*
 * Shows the help layout and removes itself when its close button is tapped. Close pops the top
 * back stack entry, so it dismisses this page only when the page was shown by a transaction added
 * to the back stack.
 */
package com.priteren.google.ffwallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outblaze.google.stargirlrun.R;

/**
 * How the app works: steps turn into coins, coins spin the wheels. Close goes back.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here would add it twice.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop is asynchronous: the entry is removed when the manager next runs its
                // pending transactions.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
