package com.garrobex.inputmethod.core.settings.customsymbolpage;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The custom symbol page, opened from the symbol customisation screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomSymbolPageTest {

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
    public void symbolPlacedOnAKeyIsSavedToThePagePreference() {
        final SettingsActivity activity = openMain();
        click(activity, "screen_symbol_customization");
        final View page = click(activity, "screen_custom_symbol_page_vkb").getView();

        final TextView key = first(page, TextView.class, true);
        assertNotNull(key);
        key.performClick();
        final AdapterView<?> symbols = first(page, AdapterView.class, false);
        final View symbol = symbols.getAdapter().getView(3, null, symbols);
        final String chosen = ((TextView) symbol.findViewById(R.id.symbol_list_text_view)).getText().toString();
        symbols.performItemClick(symbol, 3, 3);

        final List<String> saved = CustomSymbolPageFragment.loadLayout("pref_vkb_symbol_page_layout",
                PreferenceManager.getDefaultSharedPreferences(activity));
        assertNotNull(saved);
        assertEquals(key.getText().toString(), chosen);
        assertEquals(1, saved.stream().filter(chosen::equals).count());

    }
}
