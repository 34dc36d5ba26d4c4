/*
 * Inflates the statistics layout, binds it to the shared PrefsNameProvider instance as its data
 * model, and sets the action bar title each time the screen comes back into view.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.keyboard.DataBinderMapperImpl;
import com.garrobex.keyboard.R;
import com.garrobex.keyboard.databinding.StatsListFragmentBinding;

/**
 * The usage statistics screen: ten rows bound to the counts of the statistics model.
 */
public class StatsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View root = inflater.inflate(R.layout.stats_list_fragment, container, false);
        // The binding is built over the view that was just inflated, so the returned root and the
        // bound views are the same tree; the component argument is passed as null.
        final StatsListFragmentBinding binding = (StatsListFragmentBinding)
                new DataBinderMapperImpl().getDataBinder(null, root, R.layout.stats_list_fragment);
        // The model comes from a per-activity getInstance call, so each time the view is created
        // it rebinds to that instance.
        binding.setModel(PrefsNameProvider.getInstance(getActivity()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_stats);
    }
}
