/*
 * Configures the base editor for the pkb mock symbol page: its layout and key container, default
 * arrays for pages 1 and 2 (any other page gives an empty array), the umlaut preset and 27 symbol
 * slots. It saves under the pkb layout key, and offers the layout saved under the vkb key when the
 * vkb customization flag is set.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import com.garrobex.keyboard.R;

public class CustomSymbolPagePkbFragment extends CustomSymbolPageFragment {

    @Override
    int getLayoutId() {
        return R.layout.customize_pkb_symbols_page;
    }

    @Override
    String[] getPageSymbols(final int pageIndex) {
        switch (pageIndex) {
            case 1:
                return getResources().getStringArray(R.array.pkb_page_1);
            case 2:
                return getResources().getStringArray(R.array.pkb_page_2);
            default:
                return new String[0];
        }
    }

    @Override
    String getLayoutPrefKey() {
        return "pref_pkb_symbol_page_layout";
    }

    @Override
    String getEnabledPrefKey() {
        return "enable_symbol_customization_vkb";
    }

    @Override
    String getOtherLayoutPrefKey() {
        return "pref_vkb_symbol_page_layout";
    }

    @Override
    boolean isPkbLayout() {
        // Selects the pkb slot rules, and no ',' and '.' entries are stored after the slots.
        return true;
    }

    @Override
    int getSymbolsPageId() {
        return R.id.mock_keyboard_symbols_page_pkb;
    }

    @Override
    int getSymbolCount() {
        return 27;
    }

    @Override
    String[] getUmlautLayout() {
        return getResources().getStringArray(R.array.pkb_umlaut_layout);
    }
}
