/*
 * Feeds a combining mark and letters to a CompositionBuffer as software key events and checks when
 * it asks to finish composing. In mode 1 the mark waits and combines with the next letter into one
 * precomposed character, and the letter after that ends it; a mark that cannot combine is finished
 * alone, and mode 0 leaves the buffer inactive.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.inputmethod.event.Event;

import org.junit.Test;

public class CompositionBufferTest {
    private final CompositionBuffer buffer = new CompositionBuffer();

    private static Event key(final int code) {
        return Event.createSoftwareKeypressEvent(code, code, null, false, 0);
    }

    @Test
    public void aDeadMarkJoinsTheNextLetterAndTheLetterAfterFinishesIt() {
        assertTrue(buffer.acceptEvent(key(0x0301), 1));
        assertEquals("\u0301", buffer.getText());
        assertFalse(buffer.shouldFinishComposing());

        buffer.acceptEvent(key('e'), 1);
        // The mark U+0301 and e show as the single character U+00E9, é.
        assertEquals("\u00e9", buffer.getDisplayText(""));
        assertFalse(buffer.shouldFinishComposing());

        buffer.acceptEvent(key('x'), 1);
        assertEquals("x", buffer.getText());
        assertTrue(buffer.shouldFinishComposing());
    }

    @Test
    public void aMarkThatCannotJoinIsFinishedAloneAndModeZeroComposesNothing() {
        buffer.acceptEvent(key(0x0301), 1);
        buffer.acceptEvent(key('x'), 1);
        assertEquals("x", buffer.getText());
        assertTrue(buffer.shouldFinishComposing());

        buffer.reset();
        buffer.acceptEvent(key(0x0301), 0);
        assertFalse(buffer.isActive());
    }
}
