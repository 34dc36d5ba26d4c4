/*
 * Reuses the user-dictionary learned-words screen, supplying the work learned-words string for
 * both its title and its header.
 */
package com.garrobex.inputmethod.core.enterprise;

import com.garrobex.inputmethod.core.userdictionary.UserDictionaryLearnedWords;
import com.garrobex.keyboard.R;

public class WorkLearnedWords extends UserDictionaryLearnedWords {

    @Override
    protected int getTitleRes() {
        return R.string.word_list_settings_work_learned_words_title;
    }

    @Override
    protected int getHeaderRes() {
        return R.string.word_list_settings_work_learned_words_title;
    }
}
