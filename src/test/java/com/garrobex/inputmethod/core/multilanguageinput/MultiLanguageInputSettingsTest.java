package com.garrobex.inputmethod.core.multilanguageinput;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The multilingual screen, opened from the settings' multilingual entry. */
@RunWith(RobolectricTestRunner.class)
public class MultiLanguageInputSettingsTest {

    private static void menu(final SettingsActivity activity) {
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEntryAddedThroughTheWizardIsListedAndCanBeDeleted() {
        // The keyboard is enabled and has run, so the system lists it with its subtypes.
        new ImeHost().close();
        final SettingsActivity activity = openMain();
        click(activity, "screen_multilingual");
        final MultiLanguageInputSettings screen =
                (MultiLanguageInputSettings) click(activity, "screen_multi_language_input");
        final ListView list = screen.getListView();
        assertEquals(0, list.getAdapter().getCount());

        menu(activity);
        final SubtypeWizard wizard = (SubtypeWizard) shown(activity);
        final Spinner supporting = wizard.getView().findViewById(R.id.supporting_locales_spinner);
        final LocaleItem primary = (LocaleItem) ((Spinner) wizard.getView()
                .findViewById(R.id.primary_locale_spinner)).getSelectedItem();
        final LocaleItem second = (LocaleItem) supporting.getSelectedItem();
        menu(activity);

        assertEquals(1, list.getAdapter().getCount());
        final SubtypeEntry entry = (SubtypeEntry) list.getAdapter().getItem(0);
        assertEquals(primary, entry.getPrimaryLocale());
        assertEquals(second, entry.getSupportingLocales().get(0));

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SubtypeWizard);
        menu(activity);
        assertEquals(0, list.getAdapter().getCount());
    }
}
