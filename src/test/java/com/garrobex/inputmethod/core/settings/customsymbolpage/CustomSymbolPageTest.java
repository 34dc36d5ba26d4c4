/*
 * Drives the custom symbol page editor and checks the whole path from editor to keyboard. A symbol
 * chosen for a key is written into the pref_vkb_symbol_page_layout list. Once customisation and
 * custom-page-first are switched on, the keyboard's symbols key opens a page whose first top key
 * shows that symbol. An ImeHost runs the keyboard alongside the settings activity, and both use
 * the same default preferences.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The custom symbol page, opened from the symbol customisation screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomSymbolPageTest {

    /**
     * Depth-first search, checking a view before its children, for the first view of the given
     * type that is not a Button and, when clickable is true, has a click listener. Returns null
     * when none matches. Buttons are skipped because Button extends TextView and would otherwise
     * be found first.
     */
    private static <T extends View> T first(final View view, final Class<T> type, final boolean clickable) {
        if (type.isInstance(view) && !(view instanceof Button) && (!clickable || view.hasOnClickListeners())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = first(((ViewGroup) view).getChildAt(i), type, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void symbolPlacedOnAKeyIsSavedAndShownOnTheKeyboardsCustomPage() {
        // The controller is one per process and would keep an earlier test's themed context, and so
        // that Application's preferences.
        ReflectionHelpers.setField(KeyboardController.getInstance(), "mThemedContext", null);
        final ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        host.tapIfShown(KeyCodes.SYMBOLS);
        final SettingsActivity activity = openMain();
        click(activity, "screen_symbol_customization");
        final View page = click(activity, "screen_custom_symbol_page_vkb").getView();

        // The first clickable TextView that is not a button is taken as the editable page's first
        // key.
        final TextView key = first(page, TextView.class, true);
        assertNotNull(key);
        key.performClick();
        final AdapterView<?> symbols = first(page, AdapterView.class, false);
        // Row 3 is built from the adapter so its label can be read before the click;
        // performItemClick does not return the item.
        final View symbol = symbols.getAdapter().getView(3, null, symbols);
        final String chosen = ((TextView) symbol.findViewById(R.id.symbol_list_text_view)).getText().toString();
        symbols.performItemClick(symbol, 3, 3);

        final List<String> saved = CustomSymbolPageFragment.loadLayout("pref_vkb_symbol_page_layout",
                PreferenceManager.getDefaultSharedPreferences(activity));
        assertNotNull(saved);
        // After the pick, the key's label shows the chosen symbol, and the saved layout holds it
        // exactly once, so no other slot received it.
        assertEquals(key.getText().toString(), chosen);
        assertEquals(1, saved.stream().filter(chosen::equals).count());

        // The keyboard's custom page, opened first by the symbols key, shows the saved symbol.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("enable_symbol_customization_vkb", true)
                .putBoolean("vkb_custom_page_first", true).commit();
        host.bind(InputType.TYPE_CLASS_TEXT);
        host.tapIfShown(KeyCodes.SYMBOLS);
        // The first of topKeys is expected to be the slot edited above.
        final List<Key> keys = host.keyboardView().getKeyboard().topKeys;
        assertEquals(chosen, keys.get(0).getLabel());
        host.close();
    }
}
