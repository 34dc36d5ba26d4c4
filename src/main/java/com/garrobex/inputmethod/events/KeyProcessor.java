/*
 * Defines turning a KeyEvent and key code into a ModifierEvent, plus MetaStateMask, which rewrites
 * meta-state bits.
 */
package com.garrobex.inputmethod.events;

import android.view.KeyEvent;

public interface KeyProcessor extends EventInfo {
    class MetaStateMask {
        public static final MetaStateMask NONE = new MetaStateMask(0, 0);

        private final int addBits;
        private final int clearBits;

        public MetaStateMask(int addBits, int clearBits) {
            this.addBits = addBits;
            this.clearBits = clearBits;
        }

        /**
         * Clears before adding, so a bit in both sets ends up set: meta 0b0011, clear 0b0001, add
         * 0b0100 gives 0b0110.
         */
        public int applyMask(int metaState) {
            return (metaState & ~clearBits) | addBits;
        }
    }

    ModifierEvent handleKey(KeyEvent event, int keyCode);
}
