package com.garrobex.basl;

/**
 * One word of a sentence that SentenceTextInfoParams carries; nothing in the app reads its parts.
 */
public class SentenceWordItem {
}
