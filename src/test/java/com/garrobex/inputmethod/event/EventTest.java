/*
 * Checks the Event factories: functional keys, the key-repeat and alt flags, and alternate events.
 * It also checks that an InputTransaction keeps its strongest shift update and reads shift from
 * the event's meta state.
 */
package com.garrobex.inputmethod.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class EventTest {
    @Test
    public void functionalKeysCarryNoTextAndAlternateKeysSkipShiftLock() {
        // A negative code makes it a functional key, which commits empty text. The true argument
        // marks it as a key repeat.
        Event delete = Event.createSoftwareKeypressEvent(KeyEvent.KEYCODE_DEL, -5, null, true, 0);
        assertTrue(delete.isFunctionalKeyEvent());
        assertEquals("", delete.getTextToCommit());
        assertTrue(delete.isKeyRepeat());

        Event letter = Event.createHardwareKeypressEvent('a', 'a', KeyEvent.KEYCODE_A, null,
                KeyEvent.META_ALT_ON, false);
        assertFalse(letter.isFunctionalKeyEvent());
        assertTrue(letter.isAltPressed());
        // The alternate event keeps the hardware origin and the text, and is marked as already
        // shifted.
        Event alternate = Event.createAlternateEvent(letter);
        assertTrue(alternate.isAlreadyShifted());
        assertTrue(alternate.isHardwareEvent());
        assertEquals("a", alternate.getTextToCommit());
    }

    @Test
    public void aTransactionKeepsItsStrongestShiftUpdateAndReadsShiftFromTheKey() {
        Event shifted = Event.createSoftwareKeypressEvent('A', 'A', null, false, KeyEvent.META_SHIFT_ON);
        InputTransaction transaction = new InputTransaction(null, shifted, 0L, 0, 5);
        transaction.requireShiftUpdate(2);
        // A lower request after a higher one is ignored, so 2 remains.
        transaction.requireShiftUpdate(1);
        assertEquals(2, transaction.getRequiredShiftUpdate());
        // Shift is read from the event's META_SHIFT_ON; the event built with meta 0 on the next
        // line reads as not shifted.
        assertTrue(transaction.isShiftPressed());
        assertFalse(new InputTransaction(null, Event.createSoftwareKeypressEvent('a', 'a', null, false, 0), 0L, 0, 5)
                .isShiftPressed());
    }
}
