/*
 * Configures the base editor for the vkb mock symbol page: its layout and key container, default
 * arrays for pages 1 and 2 (any other page gives an empty array), the umlaut preset and 26 slots.
 * The list is stored with ',' and '.' appended as 28 entries. It saves under the vkb layout key,
 * and offers the pkb layout when the pkb customization flag is set.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import com.garrobex.keyboard.R;

public class CustomSymbolPageVkbFragment extends CustomSymbolPageFragment {

    @Override
    int getLayoutId() {
        return R.layout.customize_symbols_page;
    }

    @Override
    String[] getPageSymbols(final int pageIndex) {
        switch (pageIndex) {
            case 1:
                return getResources().getStringArray(R.array.vkb_page_1);
            case 2:
                return getResources().getStringArray(R.array.vkb_page_2);
            default:
                return new String[0];
        }
    }

    @Override
    String getLayoutPrefKey() {
        return "pref_vkb_symbol_page_layout";
    }

    @Override
    String getEnabledPrefKey() {
        return "enable_symbol_customization_pkb";
    }

    @Override
    String getOtherLayoutPrefKey() {
        return "pref_pkb_symbol_page_layout";
    }

    @Override
    boolean isPkbLayout() {
        return false;
    }

    @Override
    int getSymbolsPageId() {
        return R.id.mock_keyboard_symbols_page;
    }

    @Override
    int getSymbolCount() {
        return 26;
    }


    @Override
    String[] getUmlautLayout() {
        return getResources().getStringArray(R.array.vkb_umlaut_layout);
    }
}
