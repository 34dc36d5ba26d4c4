/*
 * Loads the learned-words preference screen and checks once, at creation, whether the hybrid agent
 * can be reached, which decides which entries stay. The action bar title is set on each resume.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.ActionBar;
import android.os.Bundle;

import com.garrobex.inputmethod.core.enterprise.FileShareHelper;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;

/**
 * Settings screen for learned words. The work profile entries are removed when the hybrid agent
 * is not accessible.
 */
public class WordListSettingsFragment extends SubScreenFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_word_list);

        boolean hybridAgentPresent = false;
        // Any exception from the check counts as no agent, so the two work entries are removed.
        try {
            hybridAgentPresent = FileShareHelper.isHybridAgentAccessible(getActivity().getApplicationContext());
        } catch (Exception e) {
            // Set to default value of false
            Logger2.errorWithThrowable("WordListSettings", e, "Error checking HA status");
        }

        if (!hybridAgentPresent) {
            removePreference("work_edit_learned_words");
            removePreference("unify_learned_words");
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Setting the title on every resume makes it correct again when the user returns to this
        // screen.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(R.string.user_dict_settings_learned_words_title);
    }
}
