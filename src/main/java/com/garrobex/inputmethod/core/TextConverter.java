package com.garrobex.inputmethod.core;

import com.garrobex.nuanceshim.NuanceSDK;

/**
 * All text converters must implement this interface.
 */
public interface TextConverter {

    /*
     * Enum to uniquely identify text converters.
     */
    public static enum ConverterType {
        /* The converter type has not been defined. */
        NOT_DEFINED,
        /* The converter is for Vietnamese input. */
        VIETNAMESE_TELEX,
        /* The converter is for inputting Korean. */
        HANGUL,
        /* The converter is for inputting Japanese, romaji. */
        JAPANESE_ROMAJI;
    }

    /**
     * The result of a conversion or a revert.
     */
    class ConvertResult {
        /**
         * The text after conversion.
         */
        public CharSequence text;

        /**
         * The code point count of the text that is unchanged by the conversion.
         */
        public int codePointCount;

        /**
         * The char length of the text that is unchanged by the conversion.
         */
        public int length;

        /**
         * The PointerSet after conversion.
         */
        public PointerSet pointers;
    }

    /**
     * Convert the given composing text to a new text. The input pointers should remain
     * unmodified. This method returns the new text and new pointers.
     */
    ConvertResult convert(CharSequence text, PointerSet pointers, NuanceSDK sdk);

    /**
     * Undo the converted text back to previous state.
     */
    ConvertResult revert(CharSequence text, PointerSet pointers, NuanceSDK sdk);

    /**
     * This method is called during text input, when the text converter is required to perform
     * state change or any bookkeeping, if needed.
     */
    void onCommit(CharSequence text, NuanceSDK sdk);

    /**
     * Reset the internal state before set the text in the composing text buffer to empty.
     */
    void reset();

    /**
     * Identifies the converter. ComposingText sends typed text through onCommit only for HANGUL
     * and VIETNAMESE_TELEX. Every other type, including NOT_DEFINED, sends it to the SDK one
     * character at a time.
     */
    ConverterType getType();
}
