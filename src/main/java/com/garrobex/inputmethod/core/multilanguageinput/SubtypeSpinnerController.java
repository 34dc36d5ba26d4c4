/*
 * Drives the wizard's two locale spinners, one for the primary locale and one for a single
 * supporting locale, both filled from the SubtypeStore's supported locales. Mode and an optional
 * serialized entry come from the fragment arguments; the copy constructor carries them over to a
 * newly inflated view. setUp must run before the other methods because it creates the adapters. It
 * preselects the given entry or the device's default locale, and in mode 0 it disables both
 * spinners. Choosing a primary locale refills the supporting list without it. buildSelection turns
 * the current choices into a SubtypeEntry, adds it to the store and returns a status code that
 * SubtypeWizard acts on.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Locale;

public class SubtypeSpinnerController implements AdapterView.OnItemSelectedListener
{
    private final Context context;
    private final SubtypeStore subtypeStore;

    /**
     * Kept as a field because onItemSelected refills it each time the primary locale changes.
     */
    private ArrayAdapter<LocaleItem> supportingAdapter;

    private Spinner primarySpinner;
    private Spinner supportingSpinner;

    /**
     * 0 means an existing entry opened read only; 1 means adding a new entry.
     */
    private final int mode;
    /**
     * The entry parsed from the arguments (null when adding); buildSelection replaces it with the
     * entry just built.
     */
    private SubtypeEntry selection;

    SubtypeSpinnerController(View contentView, Bundle intentExtras, Context context, SubtypeStore subtypeStore)
    {
        this.context = context;
        this.mode = intentExtras.getInt("mode");
        this.selection = SubtypePreferences.parseEntry(intentExtras.getString("locales"));
        this.subtypeStore = subtypeStore;

        this.primarySpinner = (Spinner)contentView.findViewById(R.id.primary_locale_spinner);
        this.supportingSpinner = (Spinner)contentView.findViewById(R.id.supporting_locales_spinner);
    }

    /**
     * Binds to the spinners in a freshly inflated view but keeps the previous controller's mode
     * and selection.
     */
    SubtypeSpinnerController(View contentView, SubtypeSpinnerController copyMe, Context context, SubtypeStore subtypeStore)
    {
        this.context = context;
        this.mode = copyMe.mode;
        this.selection = copyMe.selection;
        this.subtypeStore = subtypeStore;

        this.primarySpinner = (Spinner)contentView.findViewById(R.id.primary_locale_spinner);
        this.supportingSpinner = (Spinner)contentView.findViewById(R.id.supporting_locales_spinner);
    }

    public void setUp()
    {
        // Only the primary spinner has a listener; the supporting spinner's choice is read only
        // when buildSelection or hasSupportingLocale runs.
        primarySpinner.setOnItemSelectedListener(this);

        ArrayAdapter<LocaleItem> primaryAdapter = new ArrayAdapter<>(context,
            R.layout.multi_language_spinner_item);
        primaryAdapter.setDropDownViewResource(R.layout.multi_language_spinner_dropdown_item);
        primaryAdapter.addAll(subtypeStore.getLocales());

        supportingAdapter = new ArrayAdapter<>(context,
                R.layout.multi_language_spinner_item);
        supportingAdapter.setDropDownViewResource(R.layout.multi_language_spinner_dropdown_item);
        // At first the supporting list holds every locale, including the primary one;
        // onItemSelected later removes the primary.
        supportingAdapter.addAll(subtypeStore.getLocales());

        primarySpinner.setAdapter(primaryAdapter);
        supportingSpinner.setAdapter(supportingAdapter);

        if (selection != null) {
            selectLocale(primarySpinner, selection.getPrimaryLocale());
            // Only the first supporting locale is preselected; get(0) requires the entry to hold
            // at least one.
            selectLocale(supportingSpinner, (LocaleItem) selection.getSupportingLocales().get(0));
        }
        else {
            // For example, the default locale string "en_US" is matched through
            // LocaleItem.compareTo. If no item matches, the spinner stays on its first position.
            selectLocale(primarySpinner, new LocaleItem(Locale.getDefault().toString()));
        }

        // Disable the UI if this is the read only mode
        if (isReadOnly()) {
            primarySpinner.setEnabled(false);
            supportingSpinner.setEnabled(false);
        }
    }

    /**
     * Linear scan that selects the first item whose compareTo returns 0. With no match, the
     * current selection is left as it is. Both spinners are passed in here despite the parameter
     * names.
     */
    private void selectLocale(Spinner primarySpinner, LocaleItem primaryLocale)
    {
        int count = primarySpinner.getAdapter().getCount();

        for (int i = 0; i < count; i++) {
            LocaleItem spinnerValue = (LocaleItem)primarySpinner.getItemAtPosition(i);

            if (spinnerValue.compareTo(primaryLocale) == 0) {
                primarySpinner.setSelection(i);
                return;
            }
        }
    }


    boolean isReadOnly()
    {
        return mode == 0;
    }


    /**
     * Returns 11 when no supporting locale is selected, 10 when the new entry was added to the
     * store (which also saves it), and 12 when the store already holds an equal entry; in that
     * last case selection is still replaced.
     */
    int buildSelection() {

        LocaleItem primaryLocale = (LocaleItem)primarySpinner.getSelectedItem();


        ArrayList<LocaleItem> supportedLocale = new ArrayList<>();
        if(supportingSpinner.getSelectedItem() !=  null) {
            supportedLocale.add((LocaleItem) supportingSpinner.getSelectedItem());
        }


        if(supportedLocale.size()==0) {
            return 11;
        }

        selection = new SubtypeEntry(primaryLocale, supportedLocale, subtypeStore.getLocaleName(primaryLocale));
        return (subtypeStore.addEntry(selection)) ? 10 : 12;
    }


    boolean hasSupportingLocale() {
        // SubtypeWizard uses this to decide whether leaving should ask about discarding.
        return supportingSpinner.getSelectedItem() != null;
    }


    boolean deleteSelection() {
        // Removal is only tried in mode 0. It returns false when the store did not contain the
        // entry.
        return mode == 0 && subtypeStore.removeEntry(selection);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // In read-only mode the supporting list is left as set up, so the preselected supporting
        // locale stays visible.
        if (isReadOnly()) return;
        LocaleItem primaryLocale = (LocaleItem)primarySpinner.getSelectedItem();

        ArrayList<LocaleItem> arr = new ArrayList<>(subtypeStore.getLocales());
        // Taking the primary locale out of a separate list keeps it from being chosen as its own
        // supporting locale.
        arr.remove(primaryLocale);

        supportingAdapter.clear();
        supportingAdapter.addAll(arr);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }



    SubtypeEntry getSelection()
    {
        return selection;
    }
}
