/*
 * Drives the personal-dictionary and substitution screens from the correction settings, as a user
 * would. openList opens settings afresh and picks the keyboard's language. add opens an empty
 * editor from the list's menu, and edit fills it and saves it by pressing back. rows then reads
 * each entry through LearningService. After every action the main looper is idled, because the
 * fragment transactions and saves are posted. Each check reopens the list, so it shows what was
 * saved rather than the old fragment's state.
 */
package com.garrobex.inputmethod.core.userdictionary;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.keyboard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Personal words and substitutions, edited through the screens the correction settings open. */
@RunWith(RobolectricTestRunner.class)
public class WordListScreensTest {

    /**
     * Set by each openList call and used by edit, add and the menu clicks that follow.
     */
    private SettingsActivity activity;
    /**
     * Created before each test and closed after it.
     */
    private ImeHost host;

    /**
     * Each call opens a new settings activity, so the list it returns is built from what is saved
     * now.
     */
    private WordListFragment openList(final String entry) {
        activity = openMain();
        click(activity, "screen_correction");
        click(activity, entry);
        // the keyboard's language, below the all-languages row of the language list
        final ListView languages = ((UserDictionaryList) shown(activity)).getView().findViewById(android.R.id.list);
        // Row 1 with id 0; the view argument is not needed for the click.
        languages.performItemClick(null, 1, 0);
        idle();
        return (WordListFragment) shown(activity);
    }

    @Before
    public void enableKeyboard() {
        host = new ImeHost();
    }

    @After
    public void stop() {
        host.close();
    }

    /** "word=shortcut" for each row the list shows. */
    private List<String> rows(final WordListFragment list) {
        // The word and shortcut are read through the service from the adapter item itself, so a
        // missing shortcut prints as "null". Null items are skipped.
        final LearningService dict = LearningService.getInstance();
        final List<String> rows = new ArrayList<>();
        final ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            final Object item = view.getAdapter().getItem(i);
            if (item != null) {
                rows.add(dict.getWord(item) + "=" + dict.getShortcut(item));
            }
        }
        return rows;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the editor that is showing and leaves it with back, which saves it. */
    private void edit(final String word, final String shortcut) {
        // Only works while the editor is the shown fragment. A null shortcut leaves that field as
        // it is.
        final AddWordFragment editor = (AddWordFragment) shown(activity);
        ((EditText) editor.getView().findViewById(R.id.user_dictionary_add_word_text)).setText(word);
        if (shortcut != null) {
            ((EditText) editor.getView().findViewById(R.id.user_dictionary_add_shortcut)).setText(shortcut);
        }
        activity.onBackPressed();
        idle();
    }

    private void add(final String entry, final String word, final String shortcut) {
        openList(entry);
        // In the list, menu item 1 opens an empty editor, which edit then fills.
        shadowOf(activity).clickMenuItem(1);
        idle();
        edit(word, shortcut);
    }

    private void open(final WordListFragment list, final int row) {
        // Header rows are counted in the list's positions, so they are added to make row 0 the
        // first entry.
        list.getListView().performItemClick(null, row + list.getListView().getHeaderViewsCount(), 0);
        idle();
    }

    @Test
    public void substitutionIsAddedEditedAndDeletedThroughTheEditor() {
        add("edit_word_substitutions", "by the way", "btw");
        WordListFragment list = openList("edit_word_substitutions");
        assertEquals(List.of("by the way=btw"), rows(list));

        // Opening the row shows the editor with that entry, and saving replaces it rather than
        // adding a second one.
        open(list, 0);
        edit("by the way!", "btw");
        list = openList("edit_word_substitutions");
        assertEquals(List.of("by the way!=btw"), rows(list));

        open(list, 0);
        // With the editor open on an entry, menu item 1 removes it.
        shadowOf(activity).clickMenuItem(1);
        idle();
        assertTrue(rows(openList("edit_word_substitutions")).isEmpty());
    }

    @Test
    public void personalWordIsListedWithoutAShortcut() {
        add("edit_personal_dictionary", "Garrobex", null);
        // No shortcut was given, so the row reads "=null".
        assertEquals(List.of("Garrobex=null"), rows(openList("edit_personal_dictionary")));
    }

    @Test
    public void editorRefusesAnEmptyWordAndABadOrTakenShortcut() {
        add("edit_word_substitutions", "on my way", "omw");
        // Refused because the word is empty.
        add("edit_word_substitutions", "", "x");
        // Refused because the shortcut has spaces.
        add("edit_word_substitutions", "in my opinion", "i m o");
        // Refused because "omw" already belongs to the first entry. Only that first entry is left
        // afterwards.
        add("edit_word_substitutions", "oh my word", "omw");
        assertEquals(List.of("on my way=omw"), rows(openList("edit_word_substitutions")));
    }
}
