/*
 * addSubstitution stores the phrase with its shortcut under a null locale, the list that
 * LearningService.correct searches for all languages, and commits at once so the change reaches
 * the files.
 */
package com.garrobex.inputmethod.substitution;

import com.garrobex.inputmethod.learning.LearningService;

/**
 * Adds word substitutions for all languages to the user's dictionary.
 */
public class SubstitutionManager {
    private static final SubstitutionManager INSTANCE = new SubstitutionManager();

    public static SubstitutionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The substitute is the shortcut that the phrase replaces as it is typed; a phrase that is not
     * enabled for caps keeps its case.
     */
    public void addSubstitution(String phrase, String substitute, boolean enabled) {
        LearningService learning = LearningService.getInstance();
        // enabled is inverted into fixedCase. The add's result is ignored, and commit runs even
        // when the add fails.
        learning.addWord(phrase, substitute, null, !enabled);
        learning.commit();
    }
}
