/*
 * Checks that the learned-words screen lists what the engine has learned and deletes words only
 * once the undo bar times out. The engine gets three words first, and the loader singleton is
 * reset so the screen builds a fresh loader. The screen is opened through the settings helpers,
 * and its rows are then awaited with settle. Loading and deleting run off the main thread, so each
 * step both polls and idles the Robolectric main looper before asserting.
 */
package com.garrobex.inputmethod.core.userdictionary;

import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.click;
import static com.garrobex.inputmethod.core.settings.SettingsScreensTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.garrobex.basl.LearnedWordsUtil;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.keyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The learned-words screen over the engine's learned words. */
@RunWith(RobolectricTestRunner.class)
public class LearnedWordsScreenTest {

    /** Lets the screen's background tasks finish and post their results. */
    private static void settle(final BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, so about 5 s at most, and idles the main looper each
        // round so that posted results are applied. It returns quietly if the condition never
        // holds, and the assertion that follows reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only String items count as rows, so any other kind of item the adapter returns is skipped.
     */
    private static List<String> rows(final ListView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof String) {
                rows.add((String) list.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    /** The learned-words loader is a process singleton; a new process (this test's app) starts without it. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // The field is static, so null is passed as the target.
        final Field instance = LearnedWordsUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void deletedWordsLeaveTheEngineOnceTheUndoBarTimesOut() throws InterruptedException {
        // The words are added before the screen opens so that its first load finds them.
        for (final String word : Arrays.asList("zorbly", "quandle", "frimp")) {
            NuanceSdkHolder.getSdk().addWord(word);
        }
        final SettingsActivity activity = openMain();
        click(activity, "screen_word_list");
        final UserDictionaryLearnedWords screen = (UserDictionaryLearnedWords) click(activity, "edit_learned_words");
        // The list fills asynchronously, so wait until all three rows are present.
        settle(() -> screen.getListView().getAdapter().getCount() == 3);
        // The test fixes no load order, so both sides are compared sorted.
        assertEquals(Arrays.asList("frimp", "quandle", "zorbly"), sorted(rows(screen.getListView())));

        // Right after the delete action nothing has left the engine: the removal waits for the
        // undo bar.
        screen.onItemsAction(Arrays.asList("zorbly", "frimp"), new RoboMenuItem(R.id.execute_secondary));
        assertEquals(3, NuanceSdkHolder.getSdk().getDLMWords().size());

        // Advancing the main looper's clock by 5 s lets the undo bar time out, and settle then
        // waits for the background removal and the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(() -> screen.getListView().getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("quandle"), new ArrayList<>(NuanceSdkHolder.getSdk().getDLMWords()));
        assertEquals(Arrays.asList("quandle"), rows(screen.getListView()));
    }

    /**
     * Works on a copy so the caller's list is left unchanged; a null comparator sorts in natural
     * String order.
     */
    private static List<String> sorted(final List<String> words) {
        final List<String> copy = new ArrayList<>(words);
        copy.sort(null);
        return copy;
    }
}
