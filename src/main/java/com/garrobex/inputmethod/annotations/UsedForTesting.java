package com.garrobex.inputmethod.annotations;

/**
 * Marks a member that is kept visible only so that tests can reach it.
 */
public @interface UsedForTesting {
}
