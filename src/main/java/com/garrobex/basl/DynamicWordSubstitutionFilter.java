package com.garrobex.basl;

/**
 * Filter that matches only word substitutions containing a dynamic macro tag.
 */
class DynamicWordSubstitutionFilter implements AudFilter {
    @Override
    public boolean filter(final DictionaryWord aWord) {
        if (!(aWord instanceof WordSubstitution)) {
            return false;
        }

        final String word = aWord.getWord();
        // Matches if any tag appears anywhere in the word; for example, "Today is %D" matches
        // DATE.
        for (final DynamicMacroType type : DynamicMacroType.values()) {
            if (word.contains(type.getTag())) {
                return true;
            }
        }

        return false;
    }
}
