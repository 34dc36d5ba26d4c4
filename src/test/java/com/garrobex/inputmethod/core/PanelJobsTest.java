/*
 * Drives the keyboard's side panels through a host that starts the input method service and binds
 * an editor, then sends touches, key presses and hardware keys and inspects the views and windows
 * that result. The helpers build multi-touch slides and single-finger flicks from raw motion
 * events, find coach marks and the onboarding card among the windows the window manager holds, and
 * advance the paused main looper so delayed work and timeouts run. Tutorial tests first mark the
 * device as set up and able to draw overlays, then repeat a user action and read the text of the
 * coach mark it produces.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.InputType;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.core.settings.SettingsHelper;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.MainKeyboardView;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.auxbar.AuxBarView;
import com.garrobex.inputmethod.keyboard.slideboard.QuickPhrasesView;
import com.garrobex.inputmethod.keyboard.slideboard.SlideBoardManager;
import com.garrobex.keyboard.R;
import com.garrobex.passwordkeeper.formfill.ImeService;
import com.garrobex.widget.alert.AlertView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The panels' jobs, from the service as Android starts it and an editor bound to it. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    /**
     * Replaced in the password test by a host started on a password field, so stop() closes
     * whichever host is current.
     */
    private ImeHost host;

    @Before
    public void start() {
        host = new ImeHost();
    }

    @After
    public void stop() {
        host.close();
    }

    private View find(final int id) {
        // Searching from the root view reaches the bars that sit outside the keys view itself.
        return host.keyboardView().getRootView().findViewById(id);
    }

    private void wait(final Duration time) {
        // Advances the paused main looper's clock by this much, running every message that falls
        // due on the way, such as animations and timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void tapSymbolsKey(final int times) {
        for (int i = 0; i < times; i++) {
            host.tapIfShown(KeyCodes.SYMBOLS);
        }
    }

    /** The coach mark the keyboard put in a window of its own, or null. */
    private AlertView coachMark() {
        // Walks the views added to the service's window manager and returns the first AlertView,
        // either a top-level window or the first child of a LinearLayout window.
        final ShadowWindowManagerImpl windows = Shadow.extract(host.ime.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof AlertView) {
                return (AlertView) view;
            }
            // A coach mark with a link stands first in a container, above the link.
            if (view instanceof LinearLayout && ((LinearLayout) view).getChildAt(0) instanceof AlertView) {
                return (AlertView) ((LinearLayout) view).getChildAt(0);
            }
        }
        return null;
    }

    /** Two fingers on the keys travel sideways by dx together and lift. */
    private void slide(final float dx) {
        final View view = host.keyboardView();
        // The first finger starts 50 px left of the centre and fingers() puts the second 100 px to
        // its right, so the pair straddles the centre.
        final float x = view.getWidth() / 2f - 50;
        final float y = view.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action's index bits, so the pointer-down and pointer-up
        // events below refer to the second finger.
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, x, y));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y));
        // Ten moves of dx/10 each: for dx 400 the fingers pass x+40, x+80 and so on up to x+400,
        // so the view sees a steady drag.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, x + dx * step / 10, y));
        }
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | second, 2, x + dx, y));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, x + dx, y));
        // One second of looper time lets the board snap to its final translation before a test
        // reads it.
        wait(Duration.ofSeconds(1));
    }

    private static MotionEvent fingers(final long down, final int action, final int count, final float x,
            final float y) {
        // Pointer i gets id i and sits 100 px to the right of pointer i-1; every event of a
        // gesture shares the same down time while its event time is the current uptime.
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 100;
            coords[i].y = y;
        }
        // After the pointers come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A finger taps the accent bar's key at this index. */
    private void tapBarKey(final AuxBarView bar, final int index) {
        // The bar's keys come from its Keyboard, and the touch lands at the centre of the key's
        // bounds.
        final Keyboard.Key key = bar.getKeyboard().getKeys().get(index);
        host.touchAt(bar, key.x + key.width / 2f, key.y + key.height / 2f, 0);
    }

    @Test
    public void diacriticsKeyTogglesTheBarAndAPickInsertsTheMark() {
        host.tapKeys("ab");
        // The press goes straight to the service with no touch coordinates, like the diacritics
        // key the bar checks below.
        host.ime.onPressKey(-16, -1, -1, 0, false);
        final AuxBarView bar = (AuxBarView) find(R.id.diacritics_bar_view);
        assertTrue(bar.isBarShowing());

        tapBarKey(bar, 0);
        // The first typed letter ends up capitalised at the start of the field, and the mark from
        // the bar's first key follows "Ab"; the pick also closes the bar.
        assertEquals("Ab\u064E", host.text());
        assertFalse(bar.isBarShowing());
    }

    @Test
    public void slidingTheKeysOpensTheBoardsAtTheKeyboardsHeightAndAPhraseIsCommitted() {
        // The slide-board manager comes from the controller singleton; a translation of 0 means
        // the keys are in place and no board shows.
        final SlideBoardManager boards = KeyboardController.getInstance().getSlideboardViewManager();
        assertEquals(0f, boards.getTranslation(), 0f);
        assertFalse(boards.isAnyBoardShowing());
        // Sliding right shows the left board (the phrases), snapped to half the screen.
        slide(400);
        assertTrue(boards.isAnyBoardShowing());
        // A 400 px slide to the right settles on half the keyboard's width, not on the distance
        // slid.
        assertEquals(host.keyboardView().getWidth() / 2f, boards.getTranslation(), 0f);
        // The board's height can only be read after a layout pass.
        host.layOut();
        final QuickPhrasesView phrases = host.find(QuickPhrasesView.class);
        assertEquals(host.keyboardView().getHeight(), phrases.getHeight());

        ((ViewGroup) phrases.getChildAt(0)).getChildAt(0).performClick();
        host.idle();
        assertEquals("On my way! ", host.text());
        // A slide back past the middle closes the board.
        slide(-host.keyboardView().getWidth() / 3f);
        assertFalse(boards.isAnyBoardShowing());
    }

    @Test
    public void arrowBarKeysMoveTheCursor() {
        host.tapKeys("abc");
        host.ime.getArrowBarController().show();
        host.idle();
        final SimplifiedKeyboardView bar = (SimplifiedKeyboardView) find(R.id.arrow_bar_view);
        // Two taps on this key take the cursor from the end of "abc" (position 3) to position 1.
        final com.garrobex.inputmethod.keyboard.Key left = bar.getKeyboard().getKeyByCode(-31);
        host.touchAt(bar, left.getX() + left.getWidth() / 2f, left.getY() + left.getHeight() / 2f, 0);
        host.touchAt(bar, left.getX() + left.getWidth() / 2f, left.getY() + left.getHeight() / 2f, 0);
        assertEquals(1, host.field.getSelectionStart());
    }

    @Test
    public void symbolsTutorialShowsItsCoachMarkWhenDueAndNotAgainOnceDismissed() {
        final Context app = RuntimeEnvironment.getApplication();
        // The keyboard was first used seventeen days ago; the symbols tutorial is due after sixteen.
        app.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit()
                .putLong("symbols_vkbfirstUse", System.currentTimeMillis() - Duration.ofDays(17).toMillis()).commit();
        // The device is marked as provisioned and set up, with overlays allowed, the same state
        // both tutorial tests create before any coach mark can appear in its own window.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(host.ime.isSymbolsTutorialDone());
        // It shows on the sixth session of the symbols key.
        tapSymbolsKey(5);
        assertNull(coachMark());
        tapSymbolsKey(1);
        final AlertView mark = coachMark();
        // The mark's second child holds the message text at index 0 and its "Got it" button at
        // index 1.
        assertEquals(app.getString(R.string.tutorial_vkb_swipe_down_for_symbols),
                ((TextView) ((ViewGroup) mark.getChildAt(1)).getChildAt(0)).getText().toString());

        ((ViewGroup) mark.getChildAt(1)).getChildAt(1).performClick();
        assertNull(coachMark());
        // Six more symbols sessions, the count that showed the mark before, bring nothing back
        // once it was dismissed.
        tapSymbolsKey(6);
        assertNull(coachMark());
    }

    /** The moment comes the given times: the text of the coach mark it shows the last time (none before). */
    private String coachMarkAt(final int times, final Runnable moment) {
        // Asserting no mark before each run makes a mark that appears too early fail the test;
        // only the state after the final run is returned.
        for (int i = 0; i < times; i++) {
            assertNull(coachMark());
            moment.run();
        }
        final AlertView mark = coachMark();
        return mark == null ? null : ((TextView) ((ViewGroup) mark.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /** "Got it" on the coach mark shown. */
    private void gotIt() {
        ((ViewGroup) coachMark().getChildAt(1)).getChildAt(1).performClick();
    }

    /** The onboarding card's window, or null. */
    private View onboardingCard() {
        final ShadowWindowManagerImpl windows = Shadow.extract(host.ime.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // The onboarding card is the window that holds a view with the content_ll id.
            if (view.findViewById(R.id.content_ll) != null) {
                return view;
            }
        }
        return null;
    }

    /** One finger flicks across the keys (from the third row) by dx, dy: down, then up there. */
    private void flick(final int dx, final int dy) {
        // The flick is centred across the width and starts at 60 percent of the height: for a 1000
        // px wide view and dx -500 it runs from x 750 to x 250.
        flick(host.keyboardView().getWidth() / 2f - dx / 2f, host.keyboardView().getHeight() * 0.6f, dx, dy);
    }

    /** One finger flicks by dx, dy from x, y of the keys. */
    private void flick(final float x, final float y, final int dx, final int dy) {
        final View view = host.keyboardView();
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 40 ms after it touches, with no move events between, so the gesture
        // reads as a quick flick.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        host.idle();
    }

    /** The field holds the text, the cursor at its end, and the keyboard starts on it. */
    private void open(final String text) {
        host.field.setText(text);
        host.field.setSelection(text.length());
        // Binding again restarts input on the field, which counts as the keyboard showing anew for
        // the onboarding card and the tutorials.
        host.bind(InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void tutorialsShowTheirCoachMarkAtTheirMomentAndNotAgainWhenDone() {
        final Context app = RuntimeEnvironment.getApplication();
        // Tutorials are due whenever their moment comes (the debug setting), so only done ones stay away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_force_tutorials_due", true).commit();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        ShadowSettings.setCanDrawOverlays(true);
        final String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen"
                + " sixteen seventeen eighteen nineteen twenty";

        // The keyboard shows: the onboarding card offers the tour, until the tour is taken.
        open(text);
        assertNotNull(onboardingCard());
        // With onboarding recorded as done, the next start shows no card.
        SettingsHelper.setOnboardingCompleted(PreferenceManager.getDefaultSharedPreferences(app), true);
        open(text);
        assertNull(onboardingCard());

        // Words going from a held backspace (six within the hint's two seconds): the swipe that deletes a
        // word, until that swipe is made (the mark then times out).
        final MainKeyboardView keys = host.keyboardView();
        final Key delete = keys.getKeyboard().getKeyByCode(KeyCodes.DELETE);
        // Each run reopens the twenty-word field and holds delete for 5000 ms, long enough to
        // erase several words.
        final Runnable held = () -> {
            open(text);
            host.touch(keys, delete, 5000);
        };
        assertEquals(app.getString(R.string.tutorial_vkb_swipe_for_deletion_ltr), coachMarkAt(1, held));
        // A leftward flick of half the keyboard's width is the delete-word swipe; the ten seconds
        // that follow let the shown mark time out before the check.
        flick(-keys.getWidth() / 2, 0);
        wait(Duration.ofSeconds(10));
        assertNull(coachMarkAt(1, held));

        // Words picked from the strip: the swipe up in a column, until "got it".
        final Runnable picked = () -> {
            // Typing "hel" fills the strip, and picking its first suggestion is one occurrence;
            // the mark is expected on the third.
            host.tapKeys("hel");
            host.pick(host.suggestions().get(0));
        };
        assertEquals(app.getString(R.string.tutorial_vkb_swipe_up_in_column_for_word_completion),
                coachMarkAt(3, picked));
        gotIt();
        assertNull(coachMarkAt(3, picked));

        // Words typed to their end: the swipe up on a key, until that swipe is made.
        final Runnable typed = () -> host.tapKeys("the ");
        assertEquals(app.getString(R.string.tutorial_vkb_swipe_up_on_key_for_word_completion), coachMarkAt(3, typed));
        // "th" leaves a word in progress, and the upward flick of half the keyboard's height over
        // the keys is the completion swipe.
        host.tapKeys("th");
        flick(0, -keys.getHeight() / 2);
        wait(Duration.ofSeconds(10));
        assertNull(coachMarkAt(3, typed));

        // The language switched by the space bar's long press: the swipe on space, until that swipe is made.
        final Runnable switched = () -> {
            // The long press sends the switch code (its legend when two languages are on); the system
            // switches to the next subtype and tells the keyboard.
            host.ime.onPressKey(KeyCodes.LANGUAGE_SWITCH, -1, -1, 0, false);
            host.ime.onReleaseKey(KeyCodes.LANGUAGE_SWITCH, false);
            host.idle();
        };
        assertEquals(app.getString(R.string.tutorial_vkb_swipe_right_on_space_for_language_quick_switch_ltr),
                coachMarkAt(1, switched));
        wait(Duration.ofSeconds(10));
        final Key space = keys.getKeyboard().getKeyByCode(' ');
        // The flick starts 2 px inside the left edge of the space key at its vertical centre and
        // moves right by half the keyboard's width.
        flick(space.getX() + 2, space.getY() + space.getHeight() / 2f, keys.getWidth() / 2, 0);
        // The swipe itself clears the shown mark, before the switch is tried again.
        assertNull(coachMark());
        assertNull(coachMarkAt(1, switched));

        // Symbols typed on one page of the custom symbols (two, without the tip), then on another: where to set them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_symbol_customization_vkb", true)
                .putBoolean("vkb_custom_page_first", true).commit();
        // Layouts are rebuilt and the subtype chosen again so the keyboard picks up the custom
        // symbols settings written above.
        KeyboardBuilderHost.notifyLayoutChanged();
        host.selectSubtype("en_US");
        open(text);
        final Runnable symbol = () -> {
            host.tapIfShown(KeyCodes.SYMBOLS);
            // One symbol is typed from the first top key of the symbols layout.
            host.tap(host.keyboardView().getKeyboard().topKeys.get(0));
        };
        final Runnable page = () -> {
            symbol.run();
            // The second top key moves to another page before space returns to the letters.
            host.tap(host.keyboardView().getKeyboard().topKeys.get(1));
            // Space takes the keyboard back to the letters.
            host.tapIfShown(' ');
        };
        assertNull(coachMarkAt(1, page));
        // After the caps lock, each visit opens another page; the tip is due at the third move between pages.
        assertNull(coachMarkAt(1, () -> {
            host.tapIfShown(KeyCodes.SHIFT);
            host.tapIfShown(KeyCodes.SHIFT);
            page.run();
        }));
        assertNull(coachMarkAt(1, page));
        // After those page visits a single symbol on its own brings up the custom symbols tip.
        assertEquals(app.getString(R.string.tutorial_custom_symbols), coachMarkAt(1, symbol));
    }

    @Test
    public void passwordBarBindsThePasswordAppButDropsItWhoseSignatureDoesNotMatch() {
        // The password app is installed (with its own signature) and its form-fill service answers binds.
        final Application app = RuntimeEnvironment.getApplication();
        // The password app is faked by hand as a package with one signature and its form-fill
        // service, and binds to that component receive the binder of a real ImeService instance.
        final ComponentName component = new ComponentName("com.garrobex.passwordkeeper",
                "com.garrobex.passwordkeeper.formfill.ImeService");
        final PackageInfo info = new PackageInfo();
        info.packageName = component.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[] {new Signature("0a0b0c0d")};
        final ServiceInfo service = new ServiceInfo();
        service.packageName = component.getPackageName();
        service.name = component.getClassName();
        service.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
                Robolectric.buildService(ImeService.class).create().get().onBind(new Intent()));
        // Its accessibility service is on.
        final AccessibilityServiceInfo watcher = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo offers no public setter for its component name, so reflection
        // sets it to a service inside the password app's package.
        ReflectionHelpers.callInstanceMethod(watcher, "setComponentName", ReflectionHelpers.ClassParameter.from(
                ComponentName.class, new ComponentName(component.getPackageName(), "Watcher")));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(watcher));
        // The keyboard starts on a password field.
        host.close();
        // A new host starts after the package and accessibility setup exist, on a password field,
        // so the keyboard tries the bind at start.
        host = new ImeHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // One unbound connection shows the keyboard bound the service and then let it go.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.GONE, find(R.id.autofill_bar_view).getVisibility());
        // The input-board bar's password key is off: touching it opens no password bar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_uim_enabled", false).commit();
        host.tapIfShown(KeyCodes.INPUT_MENU);
        // Two seconds pass before the bar is read, so it has appeared.
        host.pause(2000);
        final SimplifiedKeyboardView bar = (SimplifiedKeyboardView) find(R.id.unified_input_menu_bar_view);
        host.touch(bar, bar.getKeyboard().getKeyByCode(-37), 0);
        assertEquals(View.GONE, find(R.id.autofill_bar_view).getVisibility());
    }

    @Test
    public void barsCloseOnTheNextKeyOrASecondToggleAndAShortSlideSnapsBack() {
        final AuxBarView bar = (AuxBarView) find(R.id.aux_bar_view);
        final AuxBarView diacritics = (AuxBarView) find(R.id.diacritics_bar_view);
        // Another key while the accents show closes them and types as usual.
        host.hardwareDown(KeyEvent.KEYCODE_E, 1);
        host.hardwareUp(KeyEvent.KEYCODE_E);
        host.pressHardware(KeyEvent.KEYCODE_K, 0);
        assertFalse(bar.isBarShowing());
        assertEquals("Ek", host.text());

        // The diacritics key closes its own bar; another action key closes it too.
        host.ime.onPressKey(-16, -1, -1, 0, false);
        host.ime.onPressKey(-16, -1, -1, 0, false);
        assertFalse(diacritics.isBarShowing());
        host.ime.onPressKey(-16, -1, -1, 0, false);
        host.tapIfShown(KeyCodes.SYMBOLS);
        assertFalse(diacritics.isBarShowing());

        // A slide under a quarter of the width goes back to the keys.
        slide(host.keyboardView().getWidth() / 5f);
        assertEquals(0f, KeyboardController.getInstance().getSlideboardViewManager().getTranslation(), 0f);
    }
}
