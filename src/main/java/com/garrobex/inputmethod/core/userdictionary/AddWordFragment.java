/*
 * Hosts the full-screen editor for one dictionary word or word substitution: it inflates the
 * layout, hands the views and arguments to a WordEditor, and titles the action bar from the
 * editor's mode and locale. The instance is retained across activity re-creation, so a second
 * onCreateView builds a fresh WordEditor from the previous one rather than from the arguments.
 * Leaving the screen saves the entry unless the delete menu item ran first, which sets the deleted
 * flag that both save paths check.
 */
package com.garrobex.inputmethod.core.userdictionary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garrobex.keyboard.R;

public class AddWordFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private WordEditor wordEditor;
    private View rootView;
    /**
     * Set once the delete item runs so that a later pause or saveIfNotDeleted does not write the
     * removed word back; it is cleared again on each new view.
     */
    private boolean deleted = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps wordEditor alive across configuration changes, which is what lets onCreateView
        // copy the old editor's state onto the new views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_dictionary_add_word_fullscreen, null);
        deleted = false;

        Activity activity = getActivity();

        // First creation reads the fragment arguments; later creations copy mode, locale and the
        // last saved values from the retained editor.
        if (wordEditor == null) {
            wordEditor = new WordEditor(rootView, getArguments(), activity.getApplicationContext());
        } else {
            wordEditor = new WordEditor(rootView, wordEditor, getActivity().getApplicationContext());
        }
        ActionBar actionBar = activity.getActionBar();
        if (wordEditor.isWordSubstitution()) {
            actionBar.setTitle(R.string.user_dict_settings_add_shortcut_hint);
        } else {
            actionBar.setTitle(R.string.edit_personal_dictionary);
        }
        actionBar.setSubtitle(LocaleDisplayNames.getLocaleDisplayName(activity,
                wordEditor.getLocale()));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 1, 0, R.string.user_dict_settings_delete)
                .setIcon(R.drawable.ic_delete_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the delete item added in onCreateOptionsMenu.
        if (item.getItemId() == 1) {
            wordEditor.deleteWord();
            deleted = true;
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From Android O on, pausing does not save; in this class only saveIfNotDeleted saves
        // then.
        if (!deleted && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wordEditor.saveWord();
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final DictionaryWord itemSelected = (DictionaryWord) parent.getItemAtPosition(position);

        // An entry without a shortcut opens the language picker instead of changing the editor's
        // locale.
        if (itemSelected.hasNoShortcut()) {

            PreferenceActivity activity = (PreferenceActivity) getActivity();
            activity.startPreferenceFragment(new LanguagePickerFragment(), true);

        } else {

            wordEditor.setLocale(itemSelected.getShortcut());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Falls back to the locale the screen was opened with; a null value becomes the default
        // locale inside setLocale.
        Bundle bundle = getArguments();
        wordEditor.setLocale(bundle.getString(("locale")));
    }

    public void saveIfNotDeleted(){
        if (!deleted) {
            wordEditor.saveWord();
        }
    }
}
