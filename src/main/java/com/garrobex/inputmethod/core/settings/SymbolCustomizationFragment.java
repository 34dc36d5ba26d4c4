/*
 * Builds the symbol customisation screen from its XML resource and then prunes the
 * hardware-keyboard entries when no hardware keyboard is detected; the title is set again on every
 * resume.
 */
package com.garrobex.inputmethod.core.settings;

import android.os.Bundle;

import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.keyboard.R;

/**
 * Symbol customisation: switches for the custom symbol page of the touch keyboard and of the
 * hardware keyboard, whether it comes first, and the links to the two page editors.
 */
public final class SymbolCustomizationFragment extends SubScreenFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The preferences must be added before any removal, because removePreference looks the
        // keys up in the screen this call builds.
        addPreferencesFromResource(R.xml.prefs_screen_symbol_customization);
        // The hardware keyboard's page is offered only where there is a hardware keyboard.
        if (!KeyboardDetector.hasHardwareKeyboard()) {
            // These three keys are the switch, the ordering option and the editor link for the
            // hardware keyboard page; the touch keyboard entries always stay.
            removePreference("enable_symbol_customization_pkb");
            removePreference("pkb_custom_page_first");
            removePreference("screen_custom_symbol_page_pkb");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_symbol_customization);
    }
}
