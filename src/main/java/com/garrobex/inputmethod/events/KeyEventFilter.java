/*
 * Declares no members of its own; it only extends EventInfo.
 */
package com.garrobex.inputmethod.events;

public interface KeyEventFilter extends EventInfo {
}
