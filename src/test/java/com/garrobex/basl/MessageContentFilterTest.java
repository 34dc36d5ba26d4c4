/*
 * Checks which lines and fragments the message filter strips from message text.
 */
package com.garrobex.basl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageContentFilterTest {

    private final MessageContentFilter filter = new MessageContentFilter();

    @Test
    public void dropsMessagesThatHoldAPassword() {
        // A password line empties the whole message, not just that line.
        assertEquals("", filter.filter("see you soon\nPassword: hunter2"));
    }

    @Test
    public void keepsLinesUpToAQuoteAndDropsPunctuatedLinesLinksAndNumbers() {
        String message = "Lunch at noon, ok?\n"
                + "call 555-1234 or see www.example.com\n"
                + "a <b>bold</b> line\n"
                + "On Monday, bob@example.com wrote:\n"
                + "quoted text";
        // The digits and the link vanish but the rest of their line stays; the markup line and
        // everything from the quote header on are dropped.
        assertEquals("Lunch at noon, ok?\ncall  or see \n", filter.filter(message));
    }
}
