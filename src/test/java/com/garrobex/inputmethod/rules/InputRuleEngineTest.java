/*
 * Tests the rule that turns a second hyphen after a word into an em dash. The first hyphen passes
 * through unchanged and leaves the engine active. The second returns a replacement event to
 * reprocess and resets the pending word. Hyphens after a space, or calls with the last argument
 * true, are left as they are.
 */
package com.garrobex.inputmethod.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garrobex.inputmethod.event.Event;

import org.junit.Test;

public class InputRuleEngineTest {
    private final InputRuleEngine engine = new InputRuleEngine();
    private final Event hyphen = Event.createSoftwareKeypressEvent('-', '-', null, false, 0);

    @Test
    public void aSecondHyphenAfterAWordBecomesAnEmDash() {
        InputRuleEngine.Result first = engine.process("well", hyphen, false, null, false);
        assertSame(hyphen, first.event);
        assertTrue(engine.isActive());

        InputRuleEngine.Result second = engine.process("well-", hyphen, false, null, false);
        assertTrue(second.reprocess);
        assertTrue(second.resetPendingWord);
        assertEquals(-5, second.event.keyCode);
        // The follow-up event carries code point 0x2014, the em dash, and the engine is no longer
        // active.
        assertEquals(0x2014, second.event.nextEvent.codePoint);
        assertFalse(engine.isActive());
    }

    @Test
    public void hyphensAfterASpaceOrReplayedByTheKeyboardStayHyphens() {
        assertFalse(engine.process("a -", hyphen, false, null, false).reprocess);
        assertFalse(engine.isActive());
        // With the last argument true, the keyboard-replay case, even "well-" gets no em dash.
        assertFalse(engine.process("well-", hyphen, false, null, true).reprocess);
    }
}
