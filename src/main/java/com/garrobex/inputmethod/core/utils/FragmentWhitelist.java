/*
 * Keeps a fixed set of fully qualified fragment class names and answers whether a given name is in
 * it. The set is filled once from class literals in a static initializer when the class is
 * initialized, and nothing changes it afterward; isAllowedFragment only reads it. Because the
 * entries come from class literals, renaming or moving one of these fragment classes keeps its
 * entry current, while a caller passing a hand-written name string has to follow the change.
 */
package com.garrobex.inputmethod.core.utils;

import com.garrobex.inputmethod.core.enterprise.WorkLearnedWords;
import com.garrobex.inputmethod.core.fragments.PlaceholderFragment;
import com.garrobex.inputmethod.core.multilanguageinput.MultiLanguageInputSettings;
import com.garrobex.inputmethod.core.multilanguageinput.SubtypeWizard;
import com.garrobex.inputmethod.core.settings.AdvancedSettingsFragment;
import com.garrobex.inputmethod.core.settings.CKBGestureSettingsFragment;
import com.garrobex.inputmethod.core.settings.CorrectionSettingsFragment;
import com.garrobex.inputmethod.core.settings.DebugSettingsFragment;
import com.garrobex.inputmethod.core.settings.GestureSettingsFragment;
import com.garrobex.inputmethod.core.settings.MultiLingualSettingsFragment;
import com.garrobex.inputmethod.core.settings.PreferencesSettingsFragment;
import com.garrobex.inputmethod.core.settings.SettingsFragment;
import com.garrobex.inputmethod.core.settings.ShakeSettingsFragment;
import com.garrobex.inputmethod.core.settings.SlideboardSettingsFragment;
import com.garrobex.inputmethod.core.settings.StatsFragment;
import com.garrobex.inputmethod.core.settings.SymbolCustomizationFragment;
import com.garrobex.inputmethod.core.settings.VoiceInputSettingsFragment;
import com.garrobex.inputmethod.core.settings.WordListSettingsFragment;
import com.garrobex.inputmethod.core.settings.customsymbolpage.CustomSymbolPagePkbFragment;
import com.garrobex.inputmethod.core.settings.customsymbolpage.CustomSymbolPageVkbFragment;
import com.garrobex.inputmethod.core.settings.customsymbolpage.CustomizeSlideBoardFragment;
import com.garrobex.inputmethod.core.spellcheck.SpellCheckSettingsFragment;
import com.garrobex.inputmethod.core.userdictionary.AddWordFragment;
import com.garrobex.inputmethod.core.userdictionary.LanguagePickerFragment;
import com.garrobex.inputmethod.core.userdictionary.UserDictionaryLearnedWords;
import com.garrobex.inputmethod.core.userdictionary.UserDictionaryList;
import com.garrobex.inputmethod.core.userdictionary.WordListFragment;

import java.util.HashSet;

/**
 * This list maintains a list of fragments that may be displayed within the ime.
 *
 * @hide
 */
public class FragmentWhitelist {

    /**
     * Holds names in the form returned by Class.getName, so a nested class would be stored with a
     * dollar sign before its simple name, and a caller must pass that same form to match.
     */
    private static final HashSet<String> allowedFragmentNames = new HashSet<>();

    static {
        // Any fragments displayed inside the ime need to be added to this list.
        allowedFragmentNames.add(PlaceholderFragment.class.getName());
        // The order of the adds does not matter, and adding the same name twice leaves a single
        // entry.
        allowedFragmentNames.add(PreferencesSettingsFragment.class.getName());
        allowedFragmentNames.add(MultiLingualSettingsFragment.class.getName());
        allowedFragmentNames.add(GestureSettingsFragment.class.getName());
        allowedFragmentNames.add(CorrectionSettingsFragment.class.getName());
        allowedFragmentNames.add(AdvancedSettingsFragment.class.getName());
        allowedFragmentNames.add(DebugSettingsFragment.class.getName());
        allowedFragmentNames.add(SettingsFragment.class.getName());
        allowedFragmentNames.add(SpellCheckSettingsFragment.class.getName());
        allowedFragmentNames.add(AddWordFragment.class.getName());
        allowedFragmentNames.add(UserDictionaryLearnedWords.class.getName());
        allowedFragmentNames.add(UserDictionaryList.class.getName());
        allowedFragmentNames.add(LanguagePickerFragment.class.getName());
        allowedFragmentNames.add(WordListFragment.class.getName());
        allowedFragmentNames.add(MultiLanguageInputSettings.class.getName());
        allowedFragmentNames.add(SubtypeWizard.class.getName());
        allowedFragmentNames.add(SymbolCustomizationFragment.class.getName());
        allowedFragmentNames.add(CustomSymbolPageVkbFragment.class.getName());
        allowedFragmentNames.add(CustomSymbolPagePkbFragment.class.getName());
        allowedFragmentNames.add(StatsFragment.class.getName());
        allowedFragmentNames.add(WorkLearnedWords.class.getName());
        allowedFragmentNames.add(WordListSettingsFragment.class.getName());
        allowedFragmentNames.add(ShakeSettingsFragment.class.getName());
        allowedFragmentNames.add(VoiceInputSettingsFragment.class.getName());
        allowedFragmentNames.add(SlideboardSettingsFragment.class.getName());
        allowedFragmentNames.add(CustomizeSlideBoardFragment.class.getName());
        allowedFragmentNames.add(CKBGestureSettingsFragment.class.getName());
    }

    /**
     * Matching is exact and case-sensitive on the full name. SettingsFragment's name as returned
     * by getName gives true, while the bare string SettingsFragment gives false. A null name gives
     * false, since a HashSet accepts null lookups. Nothing removes or reorders entries, so the
     * answer for a name never changes while the class is loaded.
     */
    public static boolean isAllowedFragment(String fragmentName) {
        return allowedFragmentNames.contains(fragmentName);
    }
}
