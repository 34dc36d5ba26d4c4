/*
 * Holds only the ContactsScope choice of whose contacts feed name predictions; the class itself
 * cannot be instantiated.
 */
package com.garrobex.inputmethod.core.dictionary.contacts;

/**
 * The names from the user's contacts that the engine predicts.
 */
public final class ContactsDictionary {
    private ContactsDictionary() {
    }

    /** Whose contacts the names come from. */
    public enum ContactsScope {
        ALL, PERSONAL, WORK
    }
}
