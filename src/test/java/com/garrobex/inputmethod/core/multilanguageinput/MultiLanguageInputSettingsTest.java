/*
 * Drives the multilingual settings screen the way a user does, using the openMain, click and shown
 * helpers from SettingsScreensTest. It checks what the screen stores and what the keyboard then
 * suggests. The first test opens the subtype wizard from the options menu, saves its default
 * locale pair, then reopens the saved entry and deletes it. The second saves an entry with French
 * as its supporting locale, catches through a shadow the subtypes the keyboard hands to the
 * system, makes the first one current and types into an ImeHost. Both tests rely on menu item 1
 * doing something different on each screen it is clicked from.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The multilingual screen, opened from the settings' multilingual entry. */
@RunWith(RobolectricTestRunner.class)
public class MultiLanguageInputSettingsTest {

    /**
     * Clicks the options item with id 1, then runs pending main-looper tasks. This makes sure the
     * fragment change it causes has finished before the caller asks which fragment is shown. From
     * the list this opens the wizard, and from the wizard it saves or deletes the entry.
     */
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
        // A fresh screen starts empty, so the later counts of 1 and 0 can come only from this
        // test's save and delete.
        assertEquals(0, list.getAdapter().getCount());

        menu(activity);
        // The wizard's spinners are read before saving, so their default selections are exactly
        // the values the saved entry must carry.
        final SubtypeWizard wizard = (SubtypeWizard) shown(activity);
        final Spinner supporting = wizard.getView().findViewById(R.id.supporting_locales_spinner);
        final LocaleItem primary = (LocaleItem) ((Spinner) wizard.getView()
                .findViewById(R.id.primary_locale_spinner)).getSelectedItem();
        final LocaleItem second = (LocaleItem) supporting.getSelectedItem();
        // Made from the wizard, this second menu click saves the entry and returns to the list,
        // which the same ListView reference then shows.
        menu(activity);

        assertEquals(1, list.getAdapter().getCount());
        final SubtypeEntry entry = (SubtypeEntry) list.getAdapter().getItem(0);
        assertEquals(primary, entry.getPrimaryLocale());
        assertEquals(second, entry.getSupportingLocales().get(0));

        // Clicking the saved row reopens the wizard for that entry, and the menu click from there
        // removes it instead of adding a second entry.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SubtypeWizard);
        menu(activity);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The system keeps the subtypes the keyboard registers. */
    @Implements(InputMethodManager.class)
    public static class ShadowSystemSubtypes extends ShadowInputMethodManager {
        /**
         * Static so the test can read what the keyboard passed to the system; it holds the last
         * array given and keeps it across tests that use this shadow.
         */
        static InputMethodSubtype[] registered;

        @Implementation
        protected void setAdditionalInputMethodSubtypes(String imiId, InputMethodSubtype[] subtypes) {
            registered = subtypes;
        }
    }

    @Test
    @Config(shadows = ShadowSystemSubtypes.class)
    public void aChosenEntryGivesSuggestionsFromBothItsLanguages() throws Exception {
        final ImeHost host = new ImeHost();
        final Context app = RuntimeEnvironment.getApplication();
        // The French word pack must be at the path NuanceSession gives before the entry is used;
        // without a replace option, Files.copy throws if that file already exists.
        Files.copy(Paths.get("stubs/packs/fr.words"), NuanceSession.getLanguageFile(app, "fr").toPath());
        final SettingsActivity activity = openMain();
        click(activity, "screen_multilingual");
        click(activity, "screen_multi_language_input");
        menu(activity);
        final Spinner supporting = shown(activity).getView().findViewById(R.id.supporting_locales_spinner);
        // getPosition matches with equals, so a newly built LocaleItem for fr_FR finds the
        // adapter's own item for that locale.
        supporting.setSelection(((ArrayAdapter<LocaleItem>) supporting.getAdapter()).getPosition(new LocaleItem("fr_FR")));
        menu(activity);

        // The user picks the English + French entry.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setCurrentInputMethodSubtype(ShadowSystemSubtypes.registered[0]);
        // Binding happens after the current subtype is set, so the typing session starts under the
        // chosen entry.
        host.bind(InputType.TYPE_CLASS_TEXT);
        host.tapKeys("toujo");
        // The failure message is the suggestion list, so a failing run shows what was offered.
        // toujo needs the French words and frien the English ones, so together the two checks need
        // both languages of the entry.
        assertTrue(host.suggestions().toString(), host.suggestions().contains("toujours"));
        host.tapKeys(" frien");
        assertTrue(host.suggestions().toString(), host.suggestions().contains("friend"));
        host.close();
    }
}
