/*
 * Turns an Android KeyEvent plus a modifier meta state and a packed keyboard state into one
 * InputEvent2, sometimes a short chain of them. translate first asks the KeyProcessor for a code
 * or a text. If that returns nothing, it reads digits for numeric layouts in Pinyin, Cangjie or
 * Japanese, applies a few alt symbols for AZERTY and QWERTZ keypads, or falls back to the event's
 * Unicode character. The resolved code point then goes through a series of key-code checks that
 * pick which InputEvent2 factory builds the result. The pendingRelease field carries state across
 * the repeat counts of one hold of the 0 key, so calls for a single hold must arrive in repeat
 * order.
 */
package com.garrobex.inputmethod.events;

import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.utils.InputModeUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;

/**
 * Translates system key events into input events.
 */
public class DefaultKeyEventMapper implements KeyEventMapper {
    /**
     * Consulted first on every translate; a non-null result overrides all other code point logic.
     */
    final private KeyProcessor keyCombiner;

    final int layoutId;
    /**
     * Set on the initial press of the 0 key (repeat count 0) when alt is not held, and read by
     * later repeats of that key to decide whether the hold emits events.
     */
    private boolean pendingRelease = false;

    public DefaultKeyEventMapper(final int layoutId, final KeyProcessor keyProcessor) {
        this.layoutId = layoutId;
        keyCombiner = keyProcessor;
    }

    @Override
    public InputEvent2 translate(final KeyEvent event, final int modifierState, final int keyboardState) {
        int codePoint;
        // Event is shifted
        boolean shifted = false;
        // Event is caps locked
        boolean capsLocked = false;
        // Event has a modifier
        boolean flag20 = false;
        // Text produced by the key processor, if any
        CharSequence modifiedText = null;

        // The processor may return null, in which case the branches below derive the code point
        // from the event itself.
        final EventInfo.ModifierEvent modifiedEvent = keyCombiner.handleKey(event, modifierState);
        if (modifiedEvent != null) {
            codePoint = modifiedEvent.code;
            shifted = modifiedEvent.isShifted();
            capsLocked = modifiedEvent.isCapsLocked();
            // The text constructor of ModifierEvent sets both flags, so a text result always has a
            // modifier and reaches the text-event return below.
            flag20 = modifiedEvent.hasModifier();
            modifiedText = modifiedEvent.text;
        }
        else if (isNumericLayout(keyboardState)
            && (LocaleUtils2.isCurrentPinyin() || LocaleUtils2.isCurrentCangjie() || LocaleUtils2.isCurrentJapanese())) {
            // getNumber gives the digit or symbol the key produces in a numeric context and
            // ignores the modifier state.
            codePoint = event.getNumber();
        }
        else {
            /*
             * Alt combinations that produce symbols on AZERTY and QWERTZ keypads.
             */
            codePoint = 0;
            // The overrides apply only while alt is down or latched; codePoint stays 0 when
            // nothing matches, e.g. alt+A on a qwertz keypad.
            if (isAltOrMetaHeld(event, modifierState)) {
                String keypadLayout = KeyboardDetector.getKeypadLayout();
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_A:
                        if (keypadLayout.equals("azerty")) {
                            codePoint = '#';
                        }
                        break;
                    case KeyEvent.KEYCODE_Q:
                        if (keypadLayout.equals("azerty")) {
                            codePoint = '*';
                        }
                        break;
                    case KeyEvent.KEYCODE_W:
                        if (keypadLayout.equals("azerty")) {
                            codePoint = '7';
                        }
                        break;
                    case KeyEvent.KEYCODE_Y:
                        if (keypadLayout.equals("qwertz")) {
                            codePoint = '7';
                        }
                        break;
                    case KeyEvent.KEYCODE_Z:
                        if (keypadLayout.equals("qwertz")) {
                            codePoint = ')';
                        }
                        else if (keypadLayout.equals("azerty")) {
                            codePoint = '1';
                        }
                        break;
                }
            }
            // getUnicodeChar also returns 0 when a key has no character, so this fallback runs for
            // every key without an override.
            if (0 == codePoint) {
                if (InputModeUtils.isNumericMode(keyboardState) && isAltOrMetaHeld(event, modifierState)
                    && (LocaleUtils2.isCurrentPinyin() || LocaleUtils2.isCurrentCangjie() || LocaleUtils2.isCurrentKorean() || LocaleUtils2
                        .isCurrentJapanese())) {
                    // Numeric mode for Chinese, Korean and Japanese
                    codePoint = event.getNumber();
                    // Keys without a number mapping return 0 from getNumber, so the modifier-aware
                    // Unicode character is used instead.
                    if (0 == codePoint) {
                        codePoint = event.getUnicodeChar(modifierState);
                    }
                }
                else {
                    codePoint = event.getUnicodeChar(modifierState);
                    // In Cangjie mode, this one code point produced by the Z key is replaced by an
                    // apostrophe.
                    if (KeyEvent.KEYCODE_Z == event.getKeyCode() && 0x91cd == codePoint
                        && NuanceSdkHolder.getSdk().isChineseCangjieMode()) {
                        codePoint = '\'';
                    }
                }
            }
        }

        final int keyCode = event.getKeyCode();
        // Repeat count 0 is the initial press; any higher value marks an auto-repeat.
        final boolean isRepeat = 0 != event.getRepeatCount(); // detect repeats

        // A text result from the processor skips all key-code handling; the Android key code goes
        // into the x slot of the text event.
        if (flag20 && modifiedText != null) {
            return InputEvent2.newTextEvent(codePoint, modifiedText, keyCode, null, isRepeat, event.getEventTime(), false);
        }

        // The 0 key is treated as a press-and-hold: repeat 0 records whether alt was absent,
        // repeat 1 fires the hold action, and later repeats are swallowed.
        if (KeyEvent.KEYCODE_0 == keyCode) {
            EnterpriseState e = EnterpriseState.getInstance();

            switch (event.getRepeatCount()) {
                case 0:
                    // normalizeMetaState folds left/right alt into META_ALT_ON
                    pendingRelease = 0 == (KeyEvent.normalizeMetaState(modifierState) & KeyEvent.META_ALT_ON);
                    // When enforced, the initial press is swallowed as a no-copy none event, and
                    // e.active records that the first repeat should emit the bare -23 event.
                    if (pendingRelease && EnterpriseState.isEnforced()) {
                        e.active = true;
                        return InputEvent2.copyWithNoCopy(InputEvent2.newNoneEvent());
                    }
                    // If not enforced or if alt is held, clear active and fall through to the
                    // normal key handling below.
                    e.active = false;
                    break;
                case 1:
                    if (pendingRelease) {
                        // With active set, the first repeat emits the no-copy -23 event once.
                        // Otherwise it emits a -5 event chained to that no-copy -23 event.
                        if (e.active) {
                            e.active = false;
                            return InputEvent2.copyWithNoCopy(InputEvent2.newKeyEvent(-23, 0, null, false, -1L));
                        } else {
                            return InputEvent2.newKeyEvent(-1, -5,
                                    InputEvent2.copyWithNoCopy(InputEvent2.newKeyEvent(-23, 0, null, false, -1L)), false, -1L);
                        }
                    }
                    break;
                default:
                    // Later repeats of a hold that started without alt produce nothing. If alt was
                    // held, they fall through to normal handling.
                    if (pendingRelease) {
                        return InputEvent2.copyWithNoCopy(InputEvent2.newNoneEvent());
                    }
                    break;
            }
        }
        // Only the first auto-repeat of space is handled here; the initial press and later repeats
        // reach the printing-key branch below.
        if (KeyEvent.KEYCODE_SPACE == keyCode && event.getRepeatCount() == 1) {
            // Outside the shifted layouts, the -10 event is chained behind a -5 event; in them,
            // the -10 event is sent alone.
            if (!isShiftedLayout(keyboardState)) {
                return InputEvent2.newKeyEvent(-1, -5,
                        InputEvent2.newKeyEvent(-1, -10, null, false, -1L), false, -1L);
            }
            else {
                return InputEvent2.newKeyEvent(-1, -10, null, false, -1L);
            }
        }
        else if (KeyEvent.KEYCODE_DEL == keyCode) {
            return InputEvent2.newKeyEvent(-1, -5, null, isRepeat, event.getEventTime());
        }
        else if (KeyEvent.KEYCODE_SYM == keyCode && 0 == event.getDeviceId()) {
            return InputEvent2.newKeyEvent(-1, -22, null, isRepeat, event.getEventTime());
        }
        else if ((KeyEvent.KEYCODE_SHIFT_LEFT == keyCode || KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode) && 0 == event.getDeviceId()) {
            return InputEvent2.newKeyEvent(-1, -1, null, isRepeat, event.getEventTime());
        }
        else if ((KeyEvent.KEYCODE_ALT_LEFT == keyCode || KeyEvent.KEYCODE_ALT_RIGHT == keyCode) && 0 == event.getDeviceId()) {
            return InputEvent2.newKeyEvent(-1, -28, null, isRepeat, event.getEventTime());
        }
        else if (event.isPrintingKey() || KeyEvent.KEYCODE_SPACE == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
            // The sign bit is Android's KeyCharacterMap.COMBINING_ACCENT flag from getUnicodeChar.
            // Masking it off keeps the accent character, and this event carries no repeat flag or
            // timestamp.
            if (0 != (0x80000000 & codePoint)) {
                return InputEvent2.newKeyEvent(0x7fffffff & codePoint, keyCode, null);
            }
            else if (KeyEvent.KEYCODE_ENTER == keyCode) {
                // Enter always maps to code point -1 with key index 10, whatever character was
                // resolved.
                return InputEvent2.newKeyEvent(-1, 10, null, isRepeat, event.getEventTime());
            }
            else if (shifted) {
                // Only a shifted processor result reaches this branch; it sets FLAG_HAS_FLAG1 and
                // passes capsLocked as the symbol-mode flag.
                return InputEvent2.newKeyEvent(codePoint, keyCode, null, isRepeat, capsLocked, event.getEventTime());
            }
            else {
                // consumed when alt is held or latched
                final boolean consumed = 0 != (modifierState & (KeyEvent.META_ALT_ON | MetaKeyKeyListener.META_ALT_LOCKED));
                return InputEvent2.newKeyEvent(codePoint, keyCode, null, isRepeat, event.getEventTime(), consumed);
            }
        }
        else {
            // Any remaining key, such as a non-printing one not listed above, yields a none event.
            return InputEvent2.newNoneEvent();
        }
    }

    // true when alt is pressed or latched
    private boolean isAltOrMetaHeld(final KeyEvent event, final int modifierState) {
        // isAltPressed covers alt held physically, while the two modifierState checks cover alt
        // tracked by sticky modifier spans.
        return event.isAltPressed() || (modifierState & KeyEvent.META_ALT_ON) == KeyEvent.META_ALT_ON
            || (modifierState & MetaKeyKeyListener.META_ALT_LOCKED) == MetaKeyKeyListener.META_ALT_LOCKED;
    }

    // the low four bits of the keyboard state hold the main mode
    private boolean isNumericLayout(final int keyboardState) {
        // States 2, 3 and 4 count as numeric; for example, 0x13 & 0xf is 3, so a keyboard state of
        // 0x13 passes.
        final int state = keyboardState & 0xf;
        return (2 == state) || (4 == state)
            || (3 == state);
    }

    private boolean isShiftedLayout(final int keyboardState) {
        final int state = keyboardState & 0xf;
        // State 2 always counts; state 4 counts only when any of bits 4 to 11 is set, so 0x14
        // passes and 0x04 does not.
        return (2 == state)
            || (4 == state && (0xff0 & keyboardState) != 0);

    }
}
