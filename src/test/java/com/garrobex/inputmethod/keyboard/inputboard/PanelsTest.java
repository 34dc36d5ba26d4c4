/*
 * Exercises the input-board bar of a keyboard service run inside ImeHost, tapping its keys and the
 * panel buttons with synthetic touches as a user would. Before each test a speech recogniser is
 * registered with the package manager, the suggestion strip is closed so the bar appears, and the
 * bar view is cached. After each test the host is closed. The helpers share one rule: after each
 * input they idle the host so posted work runs, and before reading panels that are built lazily
 * they measure, lay out and draw the input view. Some tests also attach the editor's field to an
 * activity and route key events and selection updates back to the service, which Robolectric does
 * not do on its own.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPageKeyboardView;
import com.garrobex.keyboard.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The input-board bar's panels, opened from the service as the user does. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * The keyboard service under test together with its editor field, created fresh for each test
     * and closed afterwards.
     */
    private ImeHost host;
    /**
     * The input-board bar, looked up once after the suggestion strip is closed and reused for
     * every tap.
     */
    private SimplifiedKeyboardView bar;

    @Before
    public void start() {
        // The device has a speech recogniser.
        final ResolveInfo recogniser = new ResolveInfo();
        // Registering a resolve entry for the RecognitionService interface lets a query for
        // recognition services find one on the test device.
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.example.speech";
        recogniser.serviceInfo.name = "com.example.speech.Recogniser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        host = new ImeHost();
        // The user closes the suggestion strip with its first cell; the input-board bar takes its place.
        ((ViewGroup) host.ime.getSuggestionStripView().getChildAt(0)).getChildAt(0).performClick();
        // Lets the click's posted work run so the bar is in the view tree before it is looked up.
        host.idle();
        bar = (SimplifiedKeyboardView) inputView().findViewById(R.id.unified_input_menu_bar_view);
    }

    @After
    public void stop() {
        // Closes the host after each test so the next one starts with a fresh service.
        host.close();
    }

    private View inputView() {
        // Three levels above the keyboard view sits the container that holds the bar and every
        // panel; all lookups in this class search from it.
        return (View) host.keyboardView().getParent().getParent().getParent();
    }

    private <T extends View> T find(final int id) {
        // The result type is inferred from the caller, so a wrong id or type fails at the caller's
        // assignment.
        return inputView().findViewById(id);
    }

    /** Taps the bar key with this code. */
    private void tapBar(final int code) {
        // The bar's keyboard is asked for the key with this code, and the tap lands at its centre:
        // a key at x 100 and width 60 is touched at x 130.
        final Key key = bar.getKeyboard().getKeyByCode(code);
        touch(bar, key.getX() + key.getWidth() / 2f, key.getY() + key.getHeight() / 2f);
    }

    private void touch(final View view, final float x, final float y) {
        // Sends a down and an up 50 ms apart at a single point, then idles the host so the
        // handlers' posted work finishes before any assertion.
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    private void press(final int id) {
        final View button = find(id);
        // The coordinates are local to the button, so (1, 1) lands just inside its top-left
        // corner.
        touch(button, 1, 1);
    }

    private void layout() {
        final View view = inputView();
        // Measures at the display's width exactly with no limit on height, so the view takes the
        // height its content needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Drawing into an offscreen bitmap runs draw-time work as well, after which the host is
        // idled.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        host.idle();
    }

    @Test
    public void barKeysOpenAndCloseEachPanel() {
        // Each pair is a bar key code and the id of the panel that key is expected to toggle.
        final int[][] panels = {{-42, R.id.fcc_view}, {-25, R.id.inputboard_clipboard_view},
                {-27, R.id.voice_input_view}, {-11, R.id.emoji_palettes_view}};
        for (int[] panel : panels) {
            tapBar(panel[0]);
            assertEquals(panel[0] + " opens", View.VISIBLE, find(panel[1]).getVisibility());
            tapBar(panel[0]);
            assertEquals(panel[0] + " closes", View.GONE, find(panel[1]).getVisibility());
        }
        // Opening one panel while another is open is expected to close the first.
        tapBar(-42);
        tapBar(-25);
        assertEquals("a panel opened closes the open one", View.GONE, find(R.id.fcc_view).getVisibility());
    }

    private EmojiPageKeyboardView shownEmojiPage() {
        // The view is laid out first so the pager has created its pages.
        layout();
        final ViewPager pager = find(R.id.emoji_keyboard_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View page = pager.getChildAt(i);
            // The page shown on screen is the one whose left edge matches the pager's horizontal
            // scroll.
            if (page instanceof EmojiPageKeyboardView && page.getLeft() == pager.getScrollX()) {
                return (EmojiPageKeyboardView) page;
            }
        }
        throw new AssertionError("no emoji page shown");
    }

    /** Native graphics: the palette lists only the emoji that the fonts can draw. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emojiPaletteCommitsAnEmojiSwitchesCategoriesAndKeepsRecents() {
        tapBar(-11);
        final TabHost tabs = find(R.id.emoji_category_tabhost);
        // Tab 2 picks a category other than tab 0, so the emoji committed below can later be
        // looked for on tab 0.
        tabs.setCurrentTab(2);
        host.idle();
        final EmojiPageKeyboardView page = shownEmojiPage();
        final Key key = page.getKeyboard().getKeys().get(0);
        touch(page, key.getX() + key.getWidth() / 2f, key.getY() + key.getHeight() / 2f);
        // Tapping the page's first key commits that key's output text into the field.
        assertEquals(key.getOutputText(), host.text());

        tabs.setCurrentTab(0);
        host.idle();
        // After a commit, tab 0 is expected to show the emoji just used as its first key.
        assertEquals(key.getOutputText(), shownEmojiPage().getKeyboard().getKeys().get(0).getOutputText());
    }

    private void copy(final String text) {
        ((ClipboardManager) host.ime.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("label", text));
        host.idle();
    }

    private RecyclerView clipList() {
        // Laid out first so the list has bound its row views.
        layout();
        return find(R.id.clipboardView);
    }

    @Test
    public void copiedTextIsPastedFromTheHistoryAndAnEntryIsDeleted() {
        copy("first words");
        copy("second words");
        tapBar(-25);
        RecyclerView list = clipList();
        // Two copies give two history entries.
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 holds the older copy, so the newest entry is listed first.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        row.findViewById(R.id.clipboard_text_container).performClick();
        host.idle();
        assertEquals("first words", host.text());

        // The history is opened again before the next steps.
        tapBar(-25);
        list = clipList();
        // Each click below is followed by a fresh layout, since the rows are rebound after every
        // change.
        list.getChildAt(0).findViewById(R.id.clipboard_image_container).performClick();
        list = clipList();
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        list = clipList();
        // Deleting row 1 leaves "first words", so after the earlier paste that entry is expected
        // in row 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("first words", ((TextView) list.getChildAt(0).findViewById(R.id.clipboard_data_text)).getText().toString());
    }

    /** A finger drags the input menu out from its edge and lifts on the button. */
    private void pickFromInputMenu(final int id) {
        // Laid out first so the button and its parent have positions to aim at.
        layout();
        final View edge = find(R.id.active_edge);
        // The drag runs 5 px below the top of the button's parent.
        final float y = ((View) find(id).getParent()).getY() + 5;
        final long down = SystemClock.uptimeMillis();
        // Down at x 1 on the edge, a move to x 100 300 ms later, then an up 50 ms after that at
        // the same height.
        edge.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 100, y, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(down, down + 350, MotionEvent.ACTION_UP, 100, y, 0));
        host.idle();
    }

    @Test
    public void inputMenuPasteOpensTheClipboardHistoryAndVoiceTheVoiceView() {
        copy("first words");
        copy("second words");
        pickFromInputMenu(R.id.uim_button_paste);
        // Choosing paste from the input menu is expected to open the history with both copies in
        // it.
        assertEquals(2, clipList().getAdapter().getItemCount());
        assertTrue(find(R.id.inputboard_clipboard_view).isShown());

        pickFromInputMenu(R.id.uim_button_voice);
        assertTrue(find(R.id.voice_input_view).isShown());
        // Choosing voice next is expected to replace the clipboard panel.
        assertEquals(View.GONE, find(R.id.inputboard_clipboard_view).getVisibility());
    }

    @Test
    public void urlEntryShowsItsPagesTitleAndImage() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, so the base URL is
        // built from the port actually bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG for the page's og:image to point at.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.createContext("/page", exchange -> {
            // The page carries only og:title and og:image meta tags; the image URL points back at
            // this server.
            final byte[] body = ("<html><head><meta property=\"og:title\" content=\"Local page\">"
                    + "<meta property=\"og:image\" content=\"" + base + "/a.png\"></head></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The response length is the body's byte count, so the stream closes cleanly once it
            // is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        try {
            copy(base + "/page");
            tapBar(-25);
            TextView text = null;
            // Polls up to 100 times, sleeping 50 ms of real time and advancing the looper by 50
            // ms, about 5 seconds at most, because the server answers on its own threads while
            // results land on the main looper.
            for (int i = 0; i < 100 && (text == null || !text.getText().toString().startsWith("Local page")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                text = clipList().getChildAt(0).findViewById(R.id.clipboard_data_text);
            }
            // The first row is expected to show the page's title, a line break, then the copied
            // URL.
            assertEquals("Local page\n" + base + "/page", text.getText().toString());
            assertNotNull(((android.widget.ImageView) clipList().getChildAt(0).findViewById(R.id.clipboard_image)).getDrawable());
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The system's part that Robolectric lacks: key events that the keyboard sends through the
     * editor's connection reach the focused field, Ctrl chords as shortcuts, and the
     * keyboard hears later, as on a device, of the selection that they or setSelection change.
     */
    private void bindDeliveringKeys() {
        final EditorInfo info = new EditorInfo();
        // The EditorInfo takes the field's own input type before the field fills in the rest of
        // it.
        info.inputType = host.field.getInputType();
        // Wrapping the field's own connection keeps its text edits, while key events and selection
        // changes are routed below.
        final InputConnection connection = new InputConnectionWrapper(host.field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(final KeyEvent event) {
                // The selection is read before the event so report can tell whether it moved.
                final int start = host.field.getSelectionStart();
                final int end = host.field.getSelectionEnd();
                // Only a Ctrl key-down goes to the field's shortcut handler, for chords such as
                // cut or paste; every other event is dispatched as an ordinary key.
                final boolean handled = event.isCtrlPressed() && event.getAction() == KeyEvent.ACTION_DOWN
                        ? host.field.onKeyShortcut(event.getKeyCode(), event) : host.field.dispatchKeyEvent(event);
                report(start, end);
                return handled;
            }

            @Override
            public boolean setSelection(final int start, final int end) {
                final int oldStart = host.field.getSelectionStart();
                final int oldEnd = host.field.getSelectionEnd();
                // The old selection is captured before super applies the new one, so report can
                // compare the two.
                final boolean set = super.setSelection(start, end);
                report(oldStart, oldEnd);
                return set;
            }

            private void report(final int start, final int end) {
                final int newStart = host.field.getSelectionStart();
                final int newEnd = host.field.getSelectionEnd();
                // The service is told only when the selection actually changes, and the call is
                // posted to the main looper so it arrives later, as on a device.
                if (start != newStart || end != newEnd) {
                    new Handler(Looper.getMainLooper()).post(
                            () -> host.ime.onUpdateSelection(start, end, newStart, newEnd, -1, -1));
                }
            }
        };
        ((InputMethod) host.ime.onCreateInputMethodInterface()).startInput(connection, info);
        // The editor's app shows the field, so it has a layout that moves its cursor.
        Robolectric.setupActivity(Activity.class).setContentView(host.field);
        host.idle();
    }

    private void assertSelection(final int start, final int end) {
        // Start and end are joined into one string so a failure message shows both at once.
        assertEquals(start + "-" + end, host.field.getSelectionStart() + "-" + host.field.getSelectionEnd());
    }

    @Test
    public void cursorControlMovesSelectsAllAndPastes() {
        copy("copied");
        // Typing "abc" puts the cursor at offset 3.
        host.tapKeys("abc");
        bindDeliveringKeys();
        // The bar's keys come back once the typing pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Tapping -42 opens the panel whose buttons are pressed below.
        tapBar(-42);
        layout();
        press(R.id.left_fcc_caret);
        // One press of the left caret button moves the cursor from 3 to 2.
        assertSelection(2, 2);
        // The panel's own moves keep it open.
        assertEquals(View.VISIBLE, find(R.id.fcc_view).getVisibility());
        press(R.id.more);
        press(R.id.select_all);
        // Select all spans the whole three-character text.
        assertSelection(0, 3);
        press(R.id.paste);
        // Paste replaces the selected text with the clip.
        assertEquals("copied", host.text());
    }

    private String clip() {
        // Reads the text of the first item in the primary clip.
        return ((ClipboardManager) host.ime.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    /** Native graphics: the field's layout finds the offsets beside the cursor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cursorControlSelectsCopiesCutsAndPastes() {
        // The typed text ends up as "Abc", as the cut result below shows, with the cursor at 3.
        host.tapKeys("abc");
        bindDeliveringKeys();
        // The editor cuts its selection only while it has focus.
        host.field.requestFocus();
        // Two seconds of looper time lets the bar's keys come back after the typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tapBar(-42);
        layout();
        // Select mode: shift and the arrows extend the selection, and copy and cut light up.
        press(R.id.select);
        press(R.id.left_fcc_caret);
        // In select mode the left arrow moves only the end, so (2, 3) covers the final character,
        // which copy then puts on the clipboard.
        assertSelection(2, 3);
        press(R.id.copy);
        assertEquals("c", clip());
        assertEquals(View.VISIBLE, find(R.id.fcc_view).getVisibility());
        press(R.id.select);
        press(R.id.left_fcc_caret);
        // After select is pressed again the anchor sits at 2 and the left arrow moves the end to
        // 1, so the start lies after the end and "b" is selected.
        assertSelection(2, 1);
        press(R.id.more);
        press(R.id.cut);
        // Cutting "b" from "Abc" leaves "Ac" and puts "b" on the clipboard.
        assertEquals("Ac", host.text());
        assertEquals("b", clip());
        press(R.id.paste);
        // Pasting at the cursor between "A" and "c" restores "Abc".
        assertEquals("Abc", host.text());
        assertEquals(View.VISIBLE, find(R.id.fcc_view).getVisibility());
    }

    @Test
    public void voiceInputCommitsWhatTheRecogniserReturns() {
        tapBar(-27);
        assertTrue(find(R.id.voice_input_view).isShown());
        // While the voice panel is shown, the flick suggestion view is hidden but keeps its space.
        assertEquals(View.INVISIBLE, find(R.id.flick_suggestion_view).getVisibility());
        press(R.id.voice_input_btn);
        // The shadow of the recogniser created by the mic press lets the test feed it results.
        final ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        final Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there")));
        // The first string of the results list is committed into the field.
        recognizer.triggerOnResults(results);
        host.idle();
        assertEquals("hello there", host.text());

        // The next utterance is spaced from the first.
        press(R.id.voice_input_btn);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("and you")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        host.idle();
        assertEquals("hello there and you", host.text());
    }

    @Test
    public void voiceListensInTheChosenLanguageAndAnErrorCommitsNothing() {
        tapBar(-27);
        press(R.id.voice_input_btn);
        final ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // By default the recogniser is asked for the input language, "en" here.
        assertEquals("en", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A no-match error is expected to commit nothing, leaving the field empty.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        host.idle();
        assertEquals("", host.text());

        // commit writes the preferences synchronously, so the next press reads them: with the
        // input-language option off, the listed "de_DE" is used.
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit()
                .putBoolean("voice_input_use_input_language", false)
                .putString("voice_input_language_list", "de_DE").commit();
        // Past the mic button's debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(R.id.voice_input_btn);
        // The same recogniser receives the new intent, and its language tag uses a hyphen: "de_DE"
        // becomes "de-DE".
        assertEquals("de-DE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }
}
