/*
 * Binds the word, shortcut and fixed-case controls of the add-word layout and writes the result to
 * the LearningService singleton. It is built either from the arguments bundle that
 * WordListFragment.openAddWord fills, or from a previous editor after the view is re-created. A
 * TextWatcher on both fields sets error texts as the user types, and saveWord reads those errors
 * back, so a flagged shortcut or an empty word returns 1 without touching the dictionary. The
 * original word and shortcut identify the stored entry for replaceWord and deleteWord, while
 * currentWord and currentShortcut record what the last successful save wrote.
 */
package com.garrobex.inputmethod.core.userdictionary;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * Manages the add dialog and validation. Largely independent of the activity
 * it's running in.
 */
public class WordEditor {
    /**
     * Editing a word that is already stored.
     */
    static final int CREATE_MODE_NORMAL = 0;
    /**
     * Adding a new word. Fixed case starts out checked.
     */
    static final int CREATE_MODE_SUBSTITUTION = 1;

    private final Context context;
    // view controls
    private final EditText wordText;
    private final EditText shortcutText;
    private final CheckBox fixedCaseCheckBox;

    /**
     * Shared LearningService instance; every add, replace, delete and commit goes through it.
     */
    private final LearningService dictionary;

    // the values the editor started with, used to replace or delete the stored entry
    private final int mode;
    /**
     * Null for a new word, since openAddWord puts a null word in that case; deleteWord and
     * saveWord treat a null or empty value as nothing stored yet.
     */
    private final String originalWord;
    private final String originalShortcut;

    /**
     * Never null after construction, because setLocale replaces null with the default locale
     * string.
     */
    private String locale;

    /** Word substitution allows you to pick the shortcut */
    private boolean wordSubstitution;

    /**
     * Set only after saveWord passes validation; the copy constructor uses these as the new
     * originals so a later save replaces what the earlier one wrote.
     */
    private String currentWord;
    private String currentShortcut;

    WordEditor(final View view, final Bundle bundle, final Context context) {
        this.context = context;
        wordText = view.findViewById(R.id.user_dictionary_add_word_text);
        shortcutText = view.findViewById(R.id.user_dictionary_add_shortcut);
        fixedCaseCheckBox = view.findViewById(R.id.checkbox_use_fixed_case);
        // The "fixedCase" argument is the inverse of the entry's auto-caps flag, as computed by
        // WordListFragment.
        fixedCaseCheckBox.setChecked(bundle.getBoolean("fixedCase"));
        wordSubstitution = bundle.getBoolean("isWordSubstitution");
        // Must run after wordSubstitution is read, because it decides from that flag which views
        // to hide.
        hideSubstitutionViews(view);
        String word = bundle.getString("word");
        if (word != null) {
            wordText.setText(word);
            wordText.setSelection(wordText.getText().length());
        }
        if (isWordSubstitution()) {
            String shortcut = bundle.getString("shortcut");
            if (null != shortcut && null != shortcutText) {
                shortcutText.setText(shortcut);
            }
            // Only substitution mode records an original shortcut; in plain word mode it stays
            // null.
            originalShortcut = bundle.getString("shortcut");
        } else {
            originalShortcut = null;
        }
        mode = bundle.getInt("mode");
        originalWord = bundle.getString("word");
        setLocale(bundle.getString(("locale")));

        // A new word (mode 1) always starts with fixed case checked, overriding the bundle value.
        if (mode == CREATE_MODE_SUBSTITUTION) {
            fixedCaseCheckBox.setChecked(true);
        }

        setupValidation(view);
        dictionary = LearningService.getInstance();
    }

    WordEditor(final View v, final WordEditor toBeCopied, final Context context) {

        wordText = v.findViewById(R.id.user_dictionary_add_word_text);
        shortcutText = v.findViewById(R.id.user_dictionary_add_shortcut);
        mode = toBeCopied.mode;
        // The previous editor's last saved values become the originals, so edits after re-creation
        // replace that stored entry; if nothing was saved yet these are null and the next save
        // adds a new entry.
        originalWord = toBeCopied.currentWord;
        originalShortcut = toBeCopied.currentShortcut;
        locale = toBeCopied.locale;
        this.context = context;
        wordSubstitution = toBeCopied.isWordSubstitution();
        fixedCaseCheckBox = v.findViewById(R.id.checkbox_use_fixed_case);
        // Fixed case stays on in mode 1; otherwise it carries over the old checkbox state.
        fixedCaseCheckBox.setChecked(
                (mode == CREATE_MODE_SUBSTITUTION) || toBeCopied.fixedCaseCheckBox.isChecked());

        hideSubstitutionViews(v);
        setupValidation(v);
        dictionary = LearningService.getInstance();
    }

    private void hideSubstitutionViews(final View view) {
        TextView explainWordSubstitution = view.findViewById(R.id.user_dict_settings_word_substitution_explain);

        // Plain word mode shows only the word field; the shortcut field, its label, the fixed-case
        // box and the explanation are removed from the layout.
        if (!isWordSubstitution()) {
            shortcutText.setVisibility(View.GONE);
            view.findViewById(R.id.user_dictionary_add_shortcut_label).setVisibility(View.GONE);
            fixedCaseCheckBox.setVisibility(View.GONE);
            explainWordSubstitution.setVisibility(View.GONE);

        }
    }

    void setLocale(String locale) {
        this.locale = locale == null ? Locale.getDefault().toString() : locale;
    }

    public boolean isWordSubstitution() {
        return wordSubstitution;
    }

    void deleteWord() {
        // Nothing is removed for a new word, since there is no stored entry to match.
        if ((mode == CREATE_MODE_NORMAL) && !TextUtils.isEmpty(originalWord)) {
            removeWord(originalShortcut, originalWord);
        }
    }

    /**
     * Performs validation and saving of the word
     *
     * @return returns 0 on success. 1 on validation error 2 if the dictionary rejected the change
     */
    int saveWord() {

        // Edit mode with a known original word means the stored entry is replaced instead of a new
        // one being added.
        boolean wordExists = (mode == CREATE_MODE_NORMAL) && !TextUtils.isEmpty(originalWord);

        String shortcut = null;
        String word = wordText.getText().toString();
        if (isWordSubstitution() && shortcutText != null) {
            shortcut = shortcutText.getText().toString();
            // An empty shortcut field counts as no shortcut.
            if (TextUtils.isEmpty(shortcut)) {
                shortcut = null;
            }
        }

        // A shortcut the validator flagged (already used, or with a space) is not saved.
        if (TextUtils.isEmpty(word) || (shortcut != null && shortcutText.getError() != null)) {
            return 1;
        }
        // Example: in substitution mode with word "omw" and an empty shortcut field, shortcut
        // became null above and the method returns 1 without saving.
        if (TextUtils.isEmpty(shortcut) && wordSubstitution) {
            return 1;
        }
        currentWord = word;
        currentShortcut = shortcut;

        // Example: editing "teh" to "the" in mode 0 calls replaceWord with the old pair, while a
        // new word in mode 1 goes to addWord.
        if (wordExists) {
            if (!replaceWord(originalShortcut, originalWord, word, shortcut)) {
                return 2;
            }
        } else {
            if (!addWord(word, shortcut)) {
                return 2;
            }
        }
        // Commit is reached only when the add or replace call returned true.
        dictionary.commit();
        return 0;
    }

    private void removeWord(String shortcut, String word) {
        dictionary.deleteWord(shortcut, word);
    }

    private boolean replaceWord(String oldShortcut, String oldWord, String newWord,
                                String shortCut) {

        // The old word is passed before the old shortcut here, the reverse of this method's own
        // parameter order.
        return dictionary.replaceWord(oldWord, oldShortcut, newWord, shortCut, locale,
                fixedCaseCheckBox.isChecked());

    }

    private boolean addWord(String word, String shortcut) {
        return dictionary.addWord(word, shortcut, locale,
                fixedCaseCheckBox.isChecked());
    }

    private void setupValidation(View v) {
        String textEmptyErrorMsg = context.getString(
                R.string.user_dict_settings_input_validation_empty_error);
        String shortcutEmptyErrorMsg = context.getString(
                R.string.user_dict_settings_shortcut_validation_empty_error);

        String duplicateKeyErrorMsg = context.getString(
                R.string.user_dict_settings_word_sub_error_duplicate_key);

        String containsSpaceMsg = context.getString(
                R.string.user_dict_settings_word_sub_shortcut_error_contains_space);

        // One watcher instance validates both fields on any change to either.
        addValidationWatcher(v, wordText, textEmptyErrorMsg, shortcutText,
                shortcutEmptyErrorMsg, duplicateKeyErrorMsg, containsSpaceMsg);
    }

    private void addValidationWatcher(final View rootView, final EditText wordEdit, final String wordMsg,
                                      final EditText shortcutEdit, final String shortcutMsg,
                                      final String duplicateShortcutMsg,
                                      final String shortcutSpaceMsg) {
        TextWatcher validator = new TextWatcher() {
            private final View v;
            private boolean isOriginalWordEmpty;
            private boolean isShortcutEmpty;
            /*
             * If you begin a word with a capital letter. It is assumed that fixed case
             * should turn on. However if the person is still typing it might be a
             * typed a by accident so it is only turned on once.
             */
            private boolean alreadyChanged = false;

            {
                v = rootView;
                // Captured once when the watcher is built, from the text the field held at that
                // moment.
                isOriginalWordEmpty = wordEdit.getText().length() == 0;
                isShortcutEmpty = (wordEdit.getText().length() == 0) &&
                        ((shortcutEdit == null) || (shortcutEdit.getText().length() == 0));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate(wordEdit, wordMsg, shortcutEdit, shortcutMsg, duplicateShortcutMsg,
                        shortcutSpaceMsg);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
            }

            private void validate(EditText txtWord, String wordMessage, EditText txtShortcut,
                                  String shortcutMsg,
                                  String duplicateMsg, String msgSpace) {
                LearningService dict = dictionary;

                if (txtShortcut != null) {
                    Editable t = txtShortcut.getText();
                    // An empty shortcut is always flagged, which makes saveWord return 1 for it in
                    // substitution mode.
                    if (t.length() < 1) {
                        txtShortcut.setError(shortcutMsg);
                    } else {
                        String shortcut = t.toString();
                        // Comparing with the original shortcut, ignoring case, lets an edited
                        // entry keep its own shortcut without being reported as a duplicate; the
                        // duplicate test itself is containsKey on what getShortcuts returns.
                        if ((dict.getShortcuts() != null) &&
                                !shortcut.equalsIgnoreCase(originalShortcut) &&
                                (dict.getShortcuts()).containsKey(shortcut)) {

                            txtShortcut.setError(duplicateMsg);
                        } else if (shortcut.contains(" ")) {
                            txtShortcut.setError(msgSpace);
                        } else {
                            txtShortcut.setError(null);
                        }
                    }
                }

                if (txtWord != null) {
                    // An empty word is flagged when an original word exists or isShortcutEmpty is
                    // false, that is when the fields held text at setup or a word was typed in
                    // substitution mode; a brand-new, untouched form shows no error.
                    if (txtWord.getText().length() < 1) {
                        // When validation fails
                        // and the original word is null the word didn't exist to start with
                        // if the original word was not empty this is a previously existing
                        // word.
                        if ((originalWord != null) || !isShortcutEmpty) {
                            txtWord.setError(wordMessage);
                        } else {
                            if (originalWord != null) {
                                txtWord.setError(wordMessage);
                            }
                        }
                        isOriginalWordEmpty = true;
                    } else {
                        // Only substitution mode clears the word error and runs the capital-letter
                        // check below.
                        if (wordSubstitution) {
                            isShortcutEmpty = false;
                            String orgText = txtWord.getText().toString();
                            String lowercaseVersion = orgText.toLowerCase();

                            // Example: typing "Paris" gives the lowercase form "paris", so the
                            // strings differ and fixed case is turned on, provided the original
                            // word was empty, absent or all lowercase.
                            if ((txtWord.getText().length() >= 1) &&
                                    !lowercaseVersion.equals(orgText)) {
                                if (isOriginalWordEmpty ||
                                        (originalWord == null) ||
                                        originalWord.toLowerCase().equals(originalWord)) {
                                    // The checkbox is set at most once per watcher, so the user
                                    // can uncheck it afterwards without it being re-checked on the
                                    // next keystroke.
                                    if (!alreadyChanged) {
                                        CheckBox checkbox = (CheckBox) v.findViewById(
                                                R.id.checkbox_use_fixed_case);
                                        checkbox.setChecked(true);
                                        alreadyChanged = true;
                                    }
                                }
                            }
                            txtWord.setError(null);
                        }
                    }
                }
            }
        };

        wordEdit.addTextChangedListener(validator);
        shortcutEdit.addTextChangedListener(validator);
    }

    public String getLocale() {
        return locale;
    }

}
