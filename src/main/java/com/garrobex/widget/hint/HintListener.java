/*
 * The single callback HintView makes once a shown hint is dismissed.
 */
package com.garrobex.widget.hint;

/**
 * Told when a hint has been dismissed, so that its owner can remove the hint's window.
 */
public interface HintListener {
    void dismissHint();
}
