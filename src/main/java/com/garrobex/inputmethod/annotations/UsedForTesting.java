package com.garrobex.inputmethod.annotations;

/**
 * Marks a member that is visible or kept only for tests.
 */
public @interface UsedForTesting {
}
