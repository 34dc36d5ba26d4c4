/*
 * Drives the running input method's keyboard view with synthetic touches, then checks committed
 * text, cursor offsets, drawn pixels and popup windows. Each test gets a fresh ImeHost from start
 * and closes it in stop, so no typed text or chosen layout carries over between tests. The stroke
 * helper plays one finger with real main-looper time between events, so long-press, key-repeat and
 * dwell timers fire as they would on a device. The key helper reads the keyboard that is current
 * when it is called, so its results change once a gesture switches layouts.
 */
package com.garrobex.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.keyboard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The keyboard views' jobs, touched in the running service's input view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainKeyboardViewTest {
    /**
     * Created before every test and closed after it; its field is where all asserted text and
     * selection are read.
     */
    private ImeHost host;

    @Before
    public void start() {
        host = new ImeHost(InputType.TYPE_CLASS_TEXT);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Looks up the code in whichever keyboard the view shows at call time, so after a switch to
     * another layout it returns that layout's keys, or null for a code the layout lacks, which the
     * symbols test relies on.
     */
    private Key key(int code) {
        return host.keyboardView().getKeyboard().getKeyByCode(code);
    }

    /** One finger: down at the first point, held, through the others, and up at the last. */
    private void stroke(View view, long holdMillis, int... xy) {
        // Every event of the stroke shares this down time, which ties the moves and the up to the
        // same gesture.
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Advancing the looper by the hold lets timers scheduled on the down fire before the
        // finger moves: a 1000 ms hold opens the long-press panel, while 20 or 50 ms stays a tap
        // or flick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // xy holds x,y pairs: the first pair is the down, every later pair a move, except the
        // last, which is the up. With six values, index 2 is a move (4 < 6) and index 4 is the up;
        // with four values the only later pair is the up.
        for (int i = 2; i < xy.length; i += 2) {
            final int action = i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // This final wait lets work posted after the up, such as commits, repeats stopping or
        // popups closing, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void touchesTypeTheKeyOrTheNearestOneAndHeldDeleteRepeats() {
        final Key q = key('q');
        final Key w = key('w');
        // gap is the midpoint between q's right edge and w's left edge, so one pixel either side
        // of it tests that a touch between keys goes to the nearer key.
        final int gap = (q.getX() + q.getWidth() + w.getX()) / 2;
        final int y = q.getY() + q.getHeight() / 2;
        host.tap(q);
        stroke(host.keyboardView(), 50, gap - 1, y, gap - 1, y);
        stroke(host.keyboardView(), 50, gap + 1, y, gap + 1, y);
        // The tap on q and the two gap strokes give q, q, w in that order.
        assertEquals("qqw", host.text());

        host.tapKeys("abcdefgh");
        // Holding delete for 600 ms must remove exactly five of the eight letters just typed,
        // leaving "abc" after "qqw".
        host.touch(host.keyboardView(), key(KeyCodes.DELETE), 600);
        // Repeats from 400 ms on, every 50 ms.
        assertEquals("qqwabc", host.text());
    }

    @Test
    public void longPressOpensMoreKeysAndTheEntrySlidToIsCommitted() {
        final Key e = key('e');
        final int x = e.getX() + e.getWidth() / 2;
        final int y = e.getY() + e.getHeight() / 2;
        // The panel of è é ê ë stands centred over e with é over the key: one key to the right is ê.
        stroke(host.keyboardView(), 1000, x, y, x + e.getWidth(), y, x + e.getWidth(), y);
        // The hold opens the panel over e, the slide of one key width moves onto the next entry,
        // and the lift commits that entry instead of e.
        assertEquals("ê", host.text());
    }

    @Test
    public void arrowBarReportsTapsOnItsKeysAsCursorMoves() {
        // Home and End go to the field as key events, which reach only a field in a focused window.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Attaching the field to a window and giving that window focus, then focusing the field,
        // lets key events sent by the bar reach it.
        activity.get().setContentView(host.field);
        activity.windowFocusChanged(true);
        host.field.requestFocus();
        host.tapKeys("abcd ");
        host.ime.getArrowBarController().show();
        // The arrow bar is not the keyboard view itself, so it is looked up from the shared root
        // view after show has added it.
        final SimplifiedKeyboardView bar = ((View) host.keyboardView().getRootView()).findViewById(R.id.arrow_bar_view);
        // The bar is measured at the keyboard's width with free height and laid out at the origin,
        // so its keys' coordinates match the touch coordinates given to it.
        bar.measure(View.MeasureSpec.makeMeasureSpec(host.keyboardView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        // Each value is the selection start expected after tapping the code at the same index; the
        // cursor carries over from one tap to the next.
        final int[] expected = {4, 5, 0, 5}; // home, end, left, right from the end of "abcd "
        final int[] codes = {-31, -30, -33, -32};
        for (int i = 0; i < codes.length; i++) {
            final Key k = bar.getKeyboard().getKeyByCode(codes[i]);
            // Two equal points make a down and an up at the key's centre, held 50 ms.
            stroke(bar, 50, k.getX() + k.getWidth() / 2, k.getY() + k.getHeight() / 2,
                    k.getX() + k.getWidth() / 2, k.getY() + k.getHeight() / 2);
            assertEquals("after " + codes[i], expected[i], host.field.getSelectionStart());
        }
    }

    @Test
    public void drawsKeysWithTheirColourAndLabels() throws Exception {
        final MainKeyboardView view = host.keyboardView();
        // The bitmap matches the laid-out view's size, so key coordinates address its pixels
        // directly.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The PNG is written only for a person to look at; the assertions read the in-memory
        // bitmap.
        try (FileOutputStream out = new FileOutputStream("target/keyboard-view.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The top-left pixel is treated as the view's background, so no key may cover that corner.
        final int background = bitmap.getPixel(0, 0);
        for (int code : new int[] {'q', 'm', KeyCodes.SHIFT}) {
            final Key k = key(code);
            // The key colour is sampled 2 px in from the left and 3 px up from the bottom, near a
            // corner of the key rather than its middle.
            final int keyColour = bitmap.getPixel(k.getX() + 2, k.getY() + k.getHeight() - 3);
            assertNotEquals("key " + code, background, keyColour);
            // Counts pixels inside the key that are neither key colour nor background; more than
            // 20 means a label or icon was drawn, and antialiased edges count too.
            int label = 0;
            for (int x = k.getX(); x < k.getX() + k.getWidth(); x++) {
                for (int y = k.getY(); y < k.getY() + k.getHeight(); y++) {
                    final int p = bitmap.getPixel(x, y);
                    label += p != keyColour && p != background ? 1 : 0;
                }
            }
            assertTrue("label or icon of " + code + ": " + label, label > 20);
        }
    }

    @Test
    public void heldKeyShowsItsPreviewAndAPanelLeftFarBelowCommitsNothing() {
        final Key e = key('e');
        final int x = e.getX() + e.getWidth() / 2;
        final int y = e.getY() + e.getHeight() / 2;
        // The down is sent by hand with no up yet, so the preview can be inspected while the key
        // is still held.
        final long down = SystemClock.uptimeMillis();
        host.keyboardView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The shadow window manager lists views added as windows; the preview is taken to be the
        // last one added.
        final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                host.ime.getSystemService(Context.WINDOW_SERVICE))).getViews();
        final View preview = windows.get(windows.size() - 1);
        final ArrayList<View> shown = new ArrayList<>();
        preview.findViewsWithText(shown, "e", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // The up 20 ms after the down ends a plain tap, which commits the e checked below.
        host.keyboardView().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));

        // After a long press the finger slides four key heights below e and lifts there, away from
        // any panel entry, so the text stays the single "e".
        stroke(host.keyboardView(), 1000, x, y, x, y + 4 * e.getHeight(), x, y + 4 * e.getHeight());
        assertEquals("e", host.text());
    }

    @Test
    public void flicksDeleteAWordOrSwitchLanguageAndSlidesOnSpaceMoveTheCursor() {
        host.tapKeys("one two ");
        final View view = host.keyboardView();
        final Key l = key('l');
        // The finger reports a move over the keys on its way.
        stroke(view, 20, l.getX() + l.getWidth() / 2, l.getY() + 5, l.getX() - l.getWidth() * 2, l.getY() + 5,
                view.getWidth() / 2 - 10, l.getY() + 5);
        // The flick from l leftward across two key widths and back to mid-view removes "two " with
        // its space, leaving "one ".
        assertEquals("one ", host.text());

        final Key space = key(' ');
        final int y = space.getY() + space.getHeight() / 2;
        // right sits 2 px inside the space bar's right edge, so the slides start on the bar.
        final int right = space.getX() + space.getWidth() - 2;
        // A step for each half key height slid, once the finger dwelt.
        stroke(view, 150, right, y, right - space.getHeight() / 2, y, right - space.getHeight(), y,
                right - space.getHeight(), y);
        // Two half-height steps left from the end of "one " (offset 4) leave the cursor at 2.
        assertEquals(2, host.field.getSelectionStart());

        // A quick flick along the space bar switches to the next language, here French (AZERTY).
        stroke(view, 20, right, y, right - view.getWidth() / 2, y, right - view.getWidth() / 2, y);
        assertEquals(2, host.field.getSelectionStart());
        // The first top-row key labelled "a" shows the layout changed to the next language.
        assertEquals("a", host.keyboardView().getKeyboard().topKeys.get(0).getLabel());
    }

    @Test
    public void flickDownOnAKeyOpensTheSymbols() {
        // From t, over g and b.
        final Key t = key('t');
        final int x = t.getX() + t.getWidth() / 2;
        // The quick stroke runs straight down from t through the g and b rows.
        stroke(host.keyboardView(), 20, x, t.getY() + 5, x, key('g').getY() + 5, x, key('b').getY() + 5);
        assertEquals("", host.text());
        // g missing and 1 present in the current keyboard shows the symbols layout replaced the
        // letters, while nothing was typed.
        assertNull(key('g'));
        assertNotNull(key('1'));
    }

    @Test
    public void aTapOnTheHighlightedRevertedWordOffersItsCorrections() {
        host.tapKeys("hello teh ");
        // Whatever the typing committed, after this delete the field must read "hello teh " again.
        host.tapIfShown(KeyCodes.DELETE);
        assertEquals("hello teh ", host.text());
        // The user taps inside "teh": the editor moves its cursor there and reports it.
        host.field.setSelection(8);
        // The field holds the new cursor, while the service is told of it through this anchor
        // info, whose selection range matches; the idle then lets it build the suggestions.
        host.ime.onUpdateCursorAnchorInfo(new CursorAnchorInfo.Builder().setSelectionRange(8, 8).build());
        host.idle();
        assertTrue(host.suggestions().toString(), host.suggestions().contains("the"));
    }

}
