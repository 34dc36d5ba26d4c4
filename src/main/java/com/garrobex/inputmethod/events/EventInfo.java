/*
 * Holds the result of a key processor lookup: either a code point with shift and caps-lock flags,
 * or a ready text with code -4 and both flags set. DefaultKeyEventMapper reads code, text and the
 * flag checks to choose between a text event and a key event.
 */
package com.garrobex.inputmethod.events;

public interface EventInfo {
    /** Result of mapping a key: a code or a text together with modifier flags. */
    class ModifierEvent {
        private static final int FLAG_SHIFT = 1;
        private static final int FLAG_CAPS = 2;

        private final int modifierFlags;
        public final int code;
        public final CharSequence text;

        public ModifierEvent(final int code, final boolean isCapsLockActive, final boolean isShiftActive) {
            // Caps and shift are packed into two bits, so caps true and shift true give 3.
            modifierFlags = (isCapsLockActive ? FLAG_CAPS : 0) | (isShiftActive ? FLAG_SHIFT : 0);
            this.code = code;
            this.text = null;
        }

        public ModifierEvent(final int code) {
            modifierFlags = 0;
            this.code = code;
            this.text = null;
        }

        public ModifierEvent(final CharSequence text) {
            // Setting both flags makes hasModifier true, which is how the mapper recognizes a text
            // result.
            modifierFlags = FLAG_CAPS | FLAG_SHIFT;
            code = -4;
            this.text = text;
        }

        public boolean isShifted() {
            return 0 != (modifierFlags & FLAG_SHIFT);
        }

        public boolean isCapsLocked() {
            return 0 != (modifierFlags & FLAG_CAPS);
        }

        public boolean hasModifier() {
            return 0 != (modifierFlags & (FLAG_CAPS | FLAG_SHIFT));
        }
    }
}
