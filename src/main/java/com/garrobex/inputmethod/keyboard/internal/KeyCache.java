package com.garrobex.inputmethod.keyboard.internal;

import com.garrobex.inputmethod.keyboard.Key;

import java.util.HashMap;

/**
 * An interning cache for {@link Key} instances: keys that compare equal
 * resolve to a single shared instance.
 */
public final class KeyCache {

    /**
     * Interning relies on Key's equals and hashCode. Fields that affect them must not change after
     * caching, or the entry can no longer be found. Entries stay referenced until clear.
     */
    private final HashMap<Key, Key> keys = new HashMap<>();

    /** Drop all cached keys. */
    public void clear() {
        keys.clear();
    }

    /**
     * Intern a key: return the already-cached instance that compares equal to
     * {@code key}, or cache and return {@code key} itself.
     */
    public Key intern(Key key) {
        Key cached = keys.get(key);
        if (cached != null) {
            return cached;
        }
        keys.put(key, key);
        return key;
    }
}
