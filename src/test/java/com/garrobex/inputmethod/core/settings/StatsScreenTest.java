/*
 * Checks the statistics screen against its stored counts. Values in the preferences file named by
 * PrefsNameProvider appear in the screen's count views, and later changes show in the same screen
 * after the main looper runs. The second test types through an ImeHost and expects the counts
 * recorded by KeyboardTelemetry in a fixed order of ten rows.
 */
package com.garrobex.inputmethod.core.settings;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The statistics screen shows the usage-statistics model's counts. */
@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest {

    /**
     * Collects, in layout order, the text of every view with id statsEntryCount, and does not look
     * inside a view that matches.
     */
    private static void counts(final View view, final List<String> out) {
        if (view.getId() == R.id.statsEntryCount) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                counts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void countsOfTheModelShowAndFollowItsChanges() {
        final Context app = RuntimeEnvironment.getApplication();
        // Stored before the screen opens, so the first read already shows 42 while the other nine
        // rows show 0.
        app.getSharedPreferences(PrefsNameProvider.getPrefsName(app), Context.MODE_PRIVATE)
                .edit().putInt("stats_entry_1", 42).commit();
        final View screen = click(openMain(), "screen_stats").getView();
        List<String> shown = new ArrayList<>();
        counts(screen, shown);
        assertEquals(10, shown.size());
        assertEquals(9, shown.stream().filter("0"::equals).count());
        assertEquals(1, shown.stream().filter("42"::equals).count());

        app.getSharedPreferences(PrefsNameProvider.getPrefsName(app), Context.MODE_PRIVATE)
                .edit().putInt("stats_entry_1", 43).commit();
        // Idling lets the screen react to the preference change, so the same view, not reopened,
        // now shows 43.
        shadowOf(Looper.getMainLooper()).idle();
        shown = new ArrayList<>();
        counts(screen, shown);
        assertEquals(1, shown.stream().filter("43"::equals).count());
    }

    @Test
    public void countsGrowWithTheWordsTypedPickedAndCorrected() {
        // One process runs one application; this test's application gets its own shared instance.
        ReflectionHelpers.setStaticField(KeyboardTelemetry.class, "sInstance", null);
        final ImeHost host = new ImeHost();
        // Counting spaces, hello, teh and wor take 5+1+3+1+3 = 13 key taps over three words,
        // giving the 13 and 3 below.
        host.tapKeys("hello teh wor");
        // Picking world is the one picked suggestion. The one auto-correction expected below comes
        // from teh followed by a space.
        host.pick("world");
        // The user leaves the field, which ends the typing session.
        host.bind(InputType.TYPE_CLASS_TEXT);
        final View screen = click(openMain(), "screen_stats").getView();
        List<String> shown = new ArrayList<>();
        counts(screen, shown);
        // Keys typed, words typed, suggestions picked, auto-corrections.
        assertEquals(List.of("13", "3", "1", "1", "0", "0", "0", "0", "0", "0"), shown);

        // nice and its space add one word, taking words typed from 3 to 4. The second bind ends
        // the session again, and the already open screen shows the new count.
        host.tapKeys("nice ");
        host.bind(InputType.TYPE_CLASS_TEXT);
        shown = new ArrayList<>();
        counts(screen, shown);
        assertEquals("4", shown.get(1));
        host.close();
    }
}
