/*
 * Drives the keyboard service under Robolectric as the system and a user would. The constructor
 * lists the keyboard as enabled, creates the service, answers its privileged requests and starts
 * input on an EditText; later calls tap keys, swipe, press hardware keys, switch subtypes and read
 * the field or strip. Touches move the main looper's clock, so the keyboard's uptime timers see
 * real durations. Calls share the shown keyboard page, the held meta bits and the hardware down
 * time, and results reach the field and strip only once idle() has run the main thread and the
 * dictionary-loading executor.
 */
package com.garrobex.inputmethod.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.garrobex.inputmethod.core.utils.ExecutorRegistry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.MainKeyboardView;
import com.garrobex.keyboard.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for tests and the start example: starts the real service as Android does,
 * binds an EditText to it and touches the keys of its keyboard view.
 */
public final class ImeHost {
    /** Keys tapped, in this order, to reach a character the shown keyboard lacks. */
    private static final int[] PAGE_KEYS = {KeyCodes.SHIFT, KeyCodes.SHIFT, KeyCodes.SYMBOLS, KeyCodes.NEXT_FIELD,
            KeyCodes.NEXT_FIELD, KeyCodes.SYMBOLS};

    /** The shortest touch of a finger. */
    private static final long TAP_MILLIS = 50;
    /**
     * Main-looper time run after every lift and at the end of every swipe, so each touch starts
     * 250 ms after the previous one ended.
     */
    private static final long PAUSE_MILLIS = 250;
    /** The moves of a finger from one key of a swipe to the next. */
    private static final int SWIPE_STEPS = 10;

    /**
     * Kept so close() destroys the same service this host created.
     */
    private final ServiceController<BlackBerryIME> service;
    /**
     * Down time of the latest hardwareDown, shared by all its repeats and by the following
     * hardwareUp, as one key press's events carry one down time.
     */
    private long hardwareDownTime;
    /**
     * Meta bits of the modifier keys now held: set on their down, cleared on their up, and carried
     * by every hardware event sent meanwhile.
     */
    private int heldMeta;
    public final BlackBerryIME ime;
    public final EditText field;
    /**
     * The interface the system calls on the service; the host uses it for startInput and
     * changeInputMethodSubtype, as the system does.
     */
    private final InputMethod inputMethod;

    public ImeHost() {
        this(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    public ImeHost(final int inputType) {
        // Runs before the service is created, so the shadow InputMethodManager already lists the
        // keyboard with a current subtype by then.
        enableKeyboard();
        // The device has been up for a while, as uptime-based timers of the keyboard expect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        service = Robolectric.buildService(BlackBerryIME.class).create();
        ime = service.get();
        field = new EditText(RuntimeEnvironment.getApplication());
        inputMethod = (InputMethod) ime.onCreateInputMethodInterface();
        // The window token the system hands over with attachToken, which Robolectric cannot attach.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        // Installed before bind, so requests the service makes while the first editor starts and
        // its window shows are already answered.
        serveSystemOperations();
        bind(inputType);
    }

    /**
     * The system's side of the service's own requests (switch keyboard, hide, ...): it answers
     * each, and a switch to the next input method moves to the keyboard's next subtype.
     */
    private void serveSystemOperations() {
        // Every method of the interface returns null; only a switch to the next input method has
        // an effect, posted to the main looper so it runs after the service's call has returned,
        // at the next idle.
        final Object ops = Proxy.newProxyInstance(IInputMethodPrivilegedOperations.class.getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
                    final boolean next = method.getName().equals("switchToNextInputMethod");
                    if (next) {
                        new Handler(Looper.getMainLooper()).post(() -> switchSubtype(subtypeIndex() + 1));
                    }
                    for (Object arg : args == null ? new Object[0] : args) {
                        // Each AndroidFuture argument is completed, TRUE for the switch and null
                        // otherwise, so a service waiting on it gets an answer.
                        if (arg instanceof AndroidFuture) {
                            ((AndroidFuture<Object>) arg).complete(next ? Boolean.TRUE : null);
                        }
                    }
                    return null;
                });
        ((InputMethodPrivilegedOperations) ReflectionHelpers.getField(ime, "mPrivOps"))
                .set((IInputMethodPrivilegedOperations) ops);
    }

    private static InputMethodManager imm() {
        return (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The index of the current subtype among the keyboard's subtypes. */
    private static int subtypeIndex() {
        final InputMethodInfo info = imm().getInputMethodList().get(0);
        int index = 0;
        // Scans from 0 and stops at the first subtype equal to the current one, which is expected
        // to be among the keyboard's.
        while (!info.getSubtypeAt(index).equals(imm().getCurrentInputMethodSubtype())) {
            index++;
        }
        return index;
    }

    /** The system makes the keyboard's subtype at this index (wrapping) the current one and tells the service. */
    public void switchSubtype(final int index) {
        final InputMethodInfo info = imm().getInputMethodList().get(0);
        // The index wraps: with three subtypes, index 3 selects subtype 0, so switching on from
        // the last subtype returns to the first.
        final InputMethodSubtype subtype = info.getSubtypeAt(index % info.getSubtypeCount());
        shadowOf(imm()).setCurrentInputMethodSubtype(subtype);
        // The shadow's current subtype is set before the service is told, so the service sees the
        // new one if it asks the manager during the callback.
        inputMethod.changeInputMethodSubtype(subtype);
        idle();
    }

    /** What the system does once the user enabled the keyboard: it lists it and picks its first subtype. */
    private static void enableKeyboard() {
        final Context app = RuntimeEnvironment.getApplication();
        // The keyboard's own service for the input method interface, fetched with its meta-data,
        // from which InputMethodInfo reads the subtypes.
        final ResolveInfo service = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        final InputMethodInfo info;
        try {
            info = new InputMethodInfo(app, service);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final ShadowInputMethodManager imm = shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard is the only installed and only enabled input method, and its first subtype
        // is current.
        imm.setInputMethodInfoList(Collections.singletonList(info));
        imm.setEnabledInputMethodInfoList(Collections.singletonList(info));
        imm.setCurrentInputMethodSubtype(info.getSubtypeAt(0));
    }

    /** Focuses a (new) editor of this field: startInput, then the keyboard shows. */
    public void bind(final int inputType) {
        // The field gets the same type, since its onCreateInputConnection fills the EditorInfo
        // from it.
        field.setInputType(inputType);
        final EditorInfo info = new EditorInfo();
        info.inputType = inputType;
        info.packageName = "com.example.editor";
        // Each call starts input anew on a fresh connection, as when the user focuses an editor;
        // idle then runs what starting and showing posted.
        inputMethod.startInput(field.onCreateInputConnection(info), info);
        ime.showWindow(true);
        idle();
    }

    /** The user chooses the keyboard's subtype of this locale, as the system does; then an editor starts. */
    public void selectSubtype(final String locale) {
        final InputMethodInfo info = imm().getInputMethodList().get(0);
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            // Matches the locale string exactly, so "zh_CN_pinyin" and "zh_TW_cangjie" are told
            // apart; the first match wins.
            if (info.getSubtypeAt(i).getLocale().equals(locale)) {
                shadowOf(imm()).setCurrentInputMethodSubtype(info.getSubtypeAt(i));
                // Restarts input with the field's own type instead of calling
                // changeInputMethodSubtype as switchSubtype does.
                bind(field.getInputType());
                return;
            }
        }
        throw new IllegalArgumentException("no subtype " + locale);
    }

    /** The system stops the keyboard. */
    public void close() {
        service.destroy();
    }

    /** Time passes, as when the user stops typing. */
    public void pause(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main thread runs what is due; dictionaries that load on their own thread are then in. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The executor is serial, so this empty task finishes only after every load queued
            // before it; a wait past 5 s or a failure ends the test with an IllegalStateException.
            ExecutorRegistry.getSerialExecutor("InitializeBinaryDictionary").submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Runs what the finished loads posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String text() {
        return field.getText().toString();
    }

    public MainKeyboardView keyboardView() {
        return ime.getKeyboardView();
    }

    /** Types the text by touching keys, reaching capitals and symbols through the page keys. */
    public void type(final String text) {
        // Works by code point, so a character outside the basic plane is one key.
        text.codePoints().forEach(this::typeChar);
    }

    private void typeChar(final int codePoint) {
        final int code = codePoint == '\n' ? 10 : codePoint;
        // The shown keyboard is tried first; otherwise each page key is tapped in turn and the
        // character tried again after each one.
        if (tapIfShown(code)) {
            return;
        }
        for (int pageKey : PAGE_KEYS) {
            // A page key the shown keyboard lacks is passed over; nothing taps back afterwards, so
            // the next character starts from the page this one was found on.
            tapIfShown(pageKey);
            if (tapIfShown(code)) {
                return;
            }
        }
        throw new IllegalArgumentException("no key types " + new String(Character.toChars(codePoint)));
    }

    /** Taps, for each character, the shown keyboard's key of that letter in either case. */
    public void tapKeys(final String text) {
        text.codePoints().forEach(codePoint -> {
            // Lower case is tried before upper case, e.g. 'h' then 'H'; no page key is tapped, so
            // a letter missing from the shown keyboard throws.
            if (!tapIfShown(codePoint) && !tapIfShown(Character.toUpperCase(codePoint))) {
                throw new IllegalArgumentException("no key shown for " + new String(Character.toChars(codePoint)));
            }
        });
    }

    /** Taps the key with this code if the shown keyboard has it. */
    public boolean tapIfShown(final int code) {
        // A null key means nothing to tap, reported as false.
        final Key key = keyboardView().getKeyboard().getKeyByCode(code);
        if (key == null) {
            return false;
        }
        tap(key);
        return true;
    }

    public void tap(final Key key) {
        touch(keyboardView(), key, 0);
    }

    /** Touches the key of a keyboard view and holds it for the given time before lifting. */
    public void touch(final View view, final Key key, final long holdMillis) {
        // Touches the key's centre: a key at x 100, 40 wide, is touched at x 120.
        touchAt(view, key.getX() + key.getWidth() / 2f, key.getY() + key.getHeight() / 2f, holdMillis);
    }

    /** Touches the view at x, y and holds it for the given time before lifting. */
    public void touchAt(final View view, final float x, final float y, final long holdMillis) {
        final long down = SystemClock.uptimeMillis();
        // Down and up carry the same downTime, as one gesture's events do; idleFor moves the
        // uptime clock, so up comes the hold later.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Every touch lasts at least TAP_MILLIS: a hold of 0 lasts 50 ms, a hold of 600 lasts 600
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(holdMillis, TAP_MILLIS)));
        final long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // The finger moves on to the next key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PAUSE_MILLIS));
    }

    /**
     * Slides one finger over the keys of these letters (either case), in steps as a finger moves,
     * lifts it and waits, up to a second, for the gesture's word to reach the field.
     */
    public void swipe(final String letters) throws InterruptedException {
        final String before = text();
        final View view = keyboardView();
        final long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < letters.length(); i++) {
            // Each letter is looked up lower case first, then upper case, on the keyboard shown
            // now.
            final Key lower = keyboardView().getKeyboard().getKeyByCode(letters.charAt(i));
            final Key key = lower != null ? lower
                    : keyboardView().getKeyboard().getKeyByCode(Character.toUpperCase(letters.charAt(i)));
            final float toX = key.getX() + key.getWidth() / 2f;
            final float toY = key.getY() + key.getHeight() / 2f;
            // No moves lead to the first letter, where the finger goes down; toward each later key
            // it moves in 10 steps, 10 ms apart, on a straight line from the previous centre, so
            // step 5 is halfway.
            for (int step = 1; step <= SWIPE_STEPS && i > 0; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x + (toX - x) * step / SWIPE_STEPS, y + (toY - y) * step / SWIPE_STEPS, 0));
            }
            if (i == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, toX, toY, 0));
            }
            x = toX;
            y = toY;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The keyboard decodes the path on a thread of its own.
        for (int i = 0; i < 100 && text().equals(before); i++) {
            // Real sleeps give that thread time, which idleFor would not; if no word arrives the
            // loop just ends after 100 rounds, without failing.
            Thread.sleep(10);
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PAUSE_MILLIS));
    }

    /** Touches the strip's cell of this word. */
    public void pick(final String word) {
        final ViewGroup row = wordsRow();
        // The cell's index in the row is the word's index in suggestions(), both read from the
        // same row; idle lets the pick reach the field.
        row.getChildAt(suggestions().indexOf(word)).performClick();
        idle();
    }

    /** The first view of this type in the input view, depth first. */
    public <T extends View> T find(final Class<T> type) {
        // The search starts from the suggestion strip view's grandparent.
        return find((View) ime.getSuggestionStripView().getParent().getParent(), type);
    }

    private static <T extends View> T find(final View view, final Class<T> type) {
        // Only shown views match; a hidden view of the type is passed over but its children are
        // still searched, in child order, and the first match ends the search.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the strip's first suggestions. */
    private ViewGroup wordsRow() {
        // The row is the second child of the strip view's first child.
        return (ViewGroup) ((ViewGroup) ime.getSuggestionStripView().getChildAt(0)).getChildAt(1);
    }

    /** A key of the built-in hardware keyboard goes down (repeating while held) and up. */
    public void pressHardware(final int keyCode, final int repeats) {
        // repeats counts extra down events: 2 sends downs with repeat counts 0, 1 and 2, then one
        // up.
        hardwareDown(keyCode, repeats);
        hardwareUp(keyCode);
    }

    public void hardwareDown(final int keyCode, final int repeats) {
        hardwareDownTime = SystemClock.uptimeMillis();
        // A modifier adds its normalized meta bits before its own down events are built; any other
        // key leaves heldMeta as it is.
        heldMeta |= KeyEvent.isModifierKey(keyCode) ? KeyEvent.normalizeMetaState(metaOf(keyCode)) : 0;
        for (int repeat = 0; repeat <= repeats; repeat++) {
            ime.onKeyDown(keyCode, hardwareEvent(KeyEvent.ACTION_DOWN, keyCode, repeat));
            idle();
        }
    }

    public void hardwareUp(final int keyCode) {
        // A modifier's bits are cleared before its up is built, so its own up no longer carries
        // them; ANDing with ~0 leaves the state unchanged for other keys.
        heldMeta &= KeyEvent.isModifierKey(keyCode) ? ~KeyEvent.normalizeMetaState(metaOf(keyCode)) : ~0;
        ime.onKeyUp(keyCode, hardwareEvent(KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    private KeyEvent hardwareEvent(final int action, final int keyCode, final int repeat) {
        // Events come from the built-in keyboard device with scan code 0 and the meta state now
        // held.
        return new KeyEvent(hardwareDownTime, SystemClock.uptimeMillis(), action, keyCode, repeat, heldMeta,
                KeyCharacterMap.BUILT_IN_KEYBOARD, 0);
    }

    /** The meta state a held modifier key gives the events of the keys typed with it. */
    private static int metaOf(final int keyCode) {
        // Both shift keys give META_SHIFT_ON; every other key gives META_ALT_ON.
        return keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                ? KeyEvent.META_SHIFT_ON : KeyEvent.META_ALT_ON;
    }

    /** The words the suggestion strip shows. */
    public List<String> suggestions() {
        final List<String> words = new ArrayList<>();
        final ViewGroup row = wordsRow();
        for (int i = 0; i < row.getChildCount(); i++) {
            words.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return words;
    }

    /** Lays out the input view as its window does: the screen's width, at most the screen's height. */
    public ViewGroup layOut() {
        // The keyboard view's great-grandparent is measured as the input view.
        final ViewGroup view = (ViewGroup) keyboardView().getParent().getParent().getParent();
        final DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // Width exactly the screen's, height at most the screen's, then placed at the origin with
        // its measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** Draws the input view, laid out as its window does, into a PNG file. */
    public File writePng(final File file) throws IOException {
        final View view = layOut();
        // The bitmap takes the size layOut measured, so the view is laid out before anything is
        // drawn.
        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
