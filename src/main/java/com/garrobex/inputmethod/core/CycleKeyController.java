/*
 * Tracks repeated presses of one key so that each further press steps through the alternates the
 * mapper gives for the character the cycle started with. handleKey turns raw key events into the
 * code point to emit, onCycleKey moves the shared cycle state forward, and resetCycle clears that
 * state and tells the owner IME to end the cycle and reset its composing text. An index of -1
 * always stands for the starting character itself.
 */
package com.garrobex.inputmethod.core;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.WeakHandler;
import com.garrobex.inputmethod.events.EventInfo;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.inputmethod.events.KeyProcessor;

/**
 * cycles through alternate characters on repeated presses of a key
 */
public final class CycleKeyController extends WeakHandler<BlackBerryIME> implements KeyProcessor {

    /**
     * Supplies the alternates for a given character string.
     */
    private final KeyCodeMapper cycler;

    /**
     * Set only by refreshEnabled; while false, handleKey returns null for every event.
     */
    private boolean cycleEnabled;

    /**
     * 0 means no key is being cycled, and key code 0 never counts as a repeat in handleKey.
     */
    private int lastKeyCode = 0;

    /**
     * Character the cycle started with; cycleIndex -1 selects it, and 0 up to length minus one
     * select its alternates.
     */
    private String cycleText = null;
    private int cycleIndex = -1;
    /**
     * True from the first flagged onCycleKey until resetCycle runs.
     */
    private boolean cycling = false;


    public CycleKeyController(BlackBerryIME ime, KeyCodeMapper cycler) {
        super(ime);
        this.cycler = cycler;
    }

    /**
     * handle key cycling for various keys
     */
    public void onCycleKey(InputEvent2 event) {
        // An event without this flag ends any running cycle instead of advancing it.
        if (!event.hasFlag10()) {
            cancelCycle();
            return;
        }

        cycling = true;

        final int keyCode = event.x;
        // Same key again steps the index and wraps past the last alternate back to -1; with three
        // alternates, presses give -1, 0, 1, 2, -1.
        if (lastKeyCode == keyCode) {
            cycleIndex++;
            String[] words = cycler.getAlternates(cycleText);
            if (cycleIndex >= words.length) {
                cycleIndex = -1;
            }
        } else {
            // A different key starts a fresh cycle from this event's code point.
            cycleIndex = -1;
            cycleText = String.valueOf(Character.toChars(event.codePoint));
            lastKeyCode = keyCode;
        }

        getOwner().imeHandler.refreshCycle();
    }

    public void cancelCycle() {
        // Guards resetCycle so the IME is only told to end a cycle while one is running.
        if (isCycling()) {
            resetCycle();
        }
    }

    /**
     * The IME handler and composing text are reset before the fields, so the owner sees the cycle
     * end first.
     */
    public void resetCycle() {
        BlackBerryIME ime = getOwner();
        ime.imeHandler.endCycle();
        ime.resetComposing();
        lastKeyCode = 0;
        this.cycleText = null;
        this.cycleIndex = -1;
        cycling = false;

    }

    /**
     * The parameters shadow the fields; an index at or past the end falls back to the starting
     * text.
     */
    private String nextCycleText(String cycleText, int cycleIndex) {
        String[] words = cycler.getAlternates(cycleText);
        if (cycleIndex >= words.length) {
            cycleIndex = -1;
        }
        return cycleIndex == -1 ? cycleText : words[cycleIndex];

    }

    public void refreshEnabled() {
        cycleEnabled = KeyboardDetector.supportsKeyCycling();
    }

    public boolean isCycling() {
        return cycling;
    }

    public boolean isEnabled() {
        return this.cycleEnabled;
    }

    @Override
    public EventInfo.ModifierEvent handleKey(KeyEvent event, int metaState) {
        if (isEnabled() && event.getDeviceId() == 0) {
            int index = -1;
            String unicode = null;
            boolean isAltRequest = false;
            boolean isCycleRequest = false;
            int key_code = event.getKeyCode();
            // A repeat of the cycled key asks for the entry one past the current index, the same
            // one the next onCycleKey will select.
            if (key_code != 0 && lastKeyCode == key_code) {
                isCycleRequest = true;
                unicode = cycleText;
                index = cycleIndex + 1;
            } else {
                int uc = event.getUnicodeChar(metaState);
                // Dead-key accents are left to other processors by returning null.
                if ((uc & KeyCharacterMap.COMBINING_ACCENT) != 0) {
                    return null;
                }
                unicode = String.valueOf(Character.toChars(uc));
                String[] alternates = cycler.getAlternates(unicode);
                // A non-null alternates array marks the character as cyclable; with index -1 the
                // character itself is emitted first.
                if (alternates != null) {
                    isAltRequest = true;
                }
            }
            if (isAltRequest || isCycleRequest) {
                String alternate = nextCycleText(unicode, index);
                int firstCodePoint = alternate.codePointAt(0);
                // Only the first code point of the chosen text is returned; the second argument
                // records whether this press repeats the cycled key.
                return new EventInfo.ModifierEvent(firstCodePoint, isCycleRequest, true);
            }
        }
        return null;
    }

    public KeyProcessor asListener() {
        return this;
    }
}
