/*
 * Shows the stored personal words or word substitutions for one locale, chosen by the fragment
 * arguments or, failing those, by the activity intent. The list is filled from LearningService on
 * every resume, so returning from the editor shows the latest entries. Tapping a row or the add
 * menu item builds an arguments bundle and opens AddWordFragment through the hosting
 * PreferenceActivity; a row passes its word, shortcut and fixed-case state, while the add item
 * passes a null word, which makes the editor treat it as a new entry.
 */
package com.garrobex.inputmethod.core.userdictionary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.keyboard.R;

import java.util.Locale;

public class WordListFragment extends ListFragment {
    /**
     * Locale of the listed words; it may be null or empty, which the subtitle shows as all
     * languages.
     */
    protected String locale;
    private boolean wordSubstitution;
    private WordListAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_dictionary_words_list_fragment,
                container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Has to run before the action bar and texts below, which depend on locale and
        // wordSubstitution.
        readArguments();
        setHasOptionsMenu(true);
        getActivity().getActionBar()
                .setSubtitle(LocaleDisplayNames.getLocaleDisplayName(getActivity(), locale));

        final TextView empty = (TextView) getView().findViewById(android.R.id.empty);
        empty.setText(R.string.user_dict_settings_empty_text);

        final ListView listView = getListView();
        final Activity activity = getActivity();
        final ActionBar actionBar = activity.getActionBar();

        final TextView subtitle = new TextView(activity);
        if (wordSubstitution) {
            actionBar.setTitle(R.string.edit_word_substitutions);
            subtitle.setText(getString(R.string.user_dict_settings_word_substitution_list_title));
        } else {
            actionBar.setTitle(R.string.edit_personal_dictionary);
            subtitle.setText(getString(R.string.user_dict_settings_personal_words_list_title));
        }
        subtitle.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.settings_subtitle_horizontal_padding), subtitle.getPaddingTop(),
                subtitle.getPaddingEnd(), subtitle.getPaddingBottom());

        subtitle.setTextColor(getResources().getColor(R.color.font_bright_tertiary));
        // Adding the header shifts list positions by one, and the header's own item is null, which
        // onListItemClick checks for.
        listView.addHeaderView(subtitle);

        // The adapter is created here, before onResume's loadWords uses it.
        adapter = new WordListAdapter(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setEmptyView(empty);

        TextView explain = (TextView) getView().findViewById(R.id.explanation_text);
        if (wordSubstitution) {
            explain.setText(getString(R.string.user_dict_settings_word_substitutions_global_explain));
        } else {
            explain.setText(getString(R.string.user_dict_settings_personal_words_global_explain));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so edits and deletions made in AddWordFragment appear when the
        // user comes back.
        loadWords(wordSubstitution);
    }

    /**
     * Reads the arguments passed in.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        Intent intent = getActivity().getIntent();

        // Fragment arguments take precedence over the intent; if neither exists, locale stays null
        // and wordSubstitution stays false.
        if (arguments != null) {
            locale = arguments.getString("locale");
            wordSubstitution = arguments.getBoolean("isWordSubstitution");
        } else if (intent != null) {

            locale = intent.getStringExtra("locale");
            wordSubstitution = intent.getBooleanExtra("isWordSubstitution", false);
        }
    }

    private void loadWords(final boolean wordSubstitution) {
        final LearningService dict = LearningService.getInstance();

        // Clears first so that repeated resumes do not append duplicate rows.
        adapter.clear();
        adapter.addAll(dict.getWords(locale, wordSubstitution));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final LearningService dict = LearningService.getInstance();
        final Object dw = l.getItemAtPosition(position);
        // Tapping the header row gives null, since the header was added without data.
        if (dw == null) {
            return;
        }

        String word = dict.getWord(dw);
        String shortcut = dict.getShortcut(dw);
        // Fixed case is the inverse of the entry's auto-caps flag, so an entry with auto-caps off
        // opens with fixed case checked.
        final boolean caps = !dict.getEntry(dw).isAutoCapsEnabled();

        if (word != null) {
            openAddWord(word, shortcut, caps);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final Locale configLocale = getResources().getConfiguration().locale;
        // Adding is offered in substitution mode, for the all-languages list, or when the locale
        // matches the device configuration; example: a personal list for "fr" on a device set to
        // "en_US" shows no add item.
        if (isWordSubstitution() || TextUtils.isEmpty(locale) || locale.equals(configLocale.toString())) {
            menu.add(0, 1, 0, R.string.user_dict_settings_add_menu_title)
                    .setIcon(R.drawable.ic_add_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            openAddWord(null, null, false);

            return true;
        }
        return false;
    }

    private void openAddWord(final String word, final String shortcut, boolean caps) {
        // fragment arguments are the same as activity intent arguments
        Bundle bundle = new Bundle();
        // A null word marks a new entry with mode 1, which makes WordEditor check fixed case; an
        // existing word opens in mode 0 so that saving replaces it.
        bundle.putInt("mode", (word == null ? WordEditor.CREATE_MODE_SUBSTITUTION : WordEditor.CREATE_MODE_NORMAL));
        if (word != null) {
            bundle.putString("word", word);
        } else {
            bundle.putString("word", null);
        }

        bundle.putString("shortcut", shortcut);
        bundle.putString("locale", locale);
        bundle.putBoolean("fixedCase", caps);
        bundle.putBoolean("isWordSubstitution", wordSubstitution);
        PreferenceActivity activity = (PreferenceActivity) getActivity();
        // Starts AddWordFragment by class name with this bundle as its arguments.
        activity.startPreferencePanel(
                AddWordFragment.class.getName(), bundle, R.string.user_dict_settings_add_dialog_title, null, null,
                0);
    }

    /**
     * List adapter that lists all of the words. Either as personal words
     * or word substitutions. Which type they are is controlled by
     * {@link #isWordSubstitution()}
     */
    private class WordListAdapter<T> extends ArrayAdapter<T> {
        WordListAdapter(final Context context, final int textViewResourceId) {
            super(context, textViewResourceId, R.id.word_sub_layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LearningService dict = LearningService.getInstance();

            // Reused rows keep their inflated layout; the layout choice depends on
            // wordSubstitution, which is set when onActivityCreated reads the arguments.
            if (convertView == null) {
                final LayoutInflater inflater = getActivity().getLayoutInflater();
                int layout = wordSubstitution ? R.layout.user_dictionary_item : R.layout.user_dictionary_item_no_shortcut;
                convertView = inflater.inflate(layout, parent, false);
            }

            final TextView itemText = convertView.findViewById(R.id.word_sub_item);
            itemText.setText(dict.getWord(getItem(position)));
            if (wordSubstitution) {
                ((TextView) convertView.findViewById(R.id.word_sub_item_shortcut))
                        .setText(dict.getShortcut(getItem(position)));
            }
            return convertView;
        }
    }

    public boolean isWordSubstitution() {
        return wordSubstitution;
    }

}
