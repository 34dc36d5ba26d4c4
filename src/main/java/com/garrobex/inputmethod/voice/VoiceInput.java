/*
 * Holds only the Mode enum, and the private constructor keeps the class from being instantiated.
 */
package com.garrobex.inputmethod.voice;

/**
 * Voice input states shown by the voice panel.
 */
public final class VoiceInput {
    private VoiceInput() {
    }

    /** What the recogniser is doing: nothing, or taking dictation. */
    public enum Mode {
        NONE,
        DICTATION
    }
}
