/*
 * Turns text for Hangul input into SDK key events and reads the composed result back from the SDK.
 * onCommit splits committed text into jamo and sends each one to the SDK. transform then returns
 * whatever the SDK has built, so the two calls share the SDK's composing state rather than any
 * state in this class.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.nuanceshim.NuanceSDK;

public class HangulProcessor
        extends BaseTextConverter {

    public HangulProcessor() {}

    @Override
    public CharSequence transform(CharSequence text, NuanceSDK mSdk) {
        return this.composeHangul(text, mSdk);
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset, the converter is switched back on.
        this.enabled = true;
    }

    @Override
    public TextConverter.ConverterType getType() {
        return TextConverter.ConverterType.HANGUL;
    }

    private boolean isHangulSyllable(char ch) {
        return Character.UnicodeBlock.HANGUL_SYLLABLES.equals(Character.UnicodeBlock.of(ch));
    }

    public static boolean isHangulSyllable(int codePoint) {
        return Character.UnicodeBlock.HANGUL_SYLLABLES.equals(Character.UnicodeBlock.of(codePoint));
    }

    private boolean isHangulCompatibilityJamo(char ch) {
        return Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(Character.UnicodeBlock.of(ch));
    }

    @Override
    public void onCommit(CharSequence string, NuanceSDK mSdk) {
        for (int index = 0; index < string.length(); ++index) {
            char mchar = string.charAt(index);
            // Complete syllables are decomposed by the SDK, and each resulting jamo is fed as its
            // own key. Compatibility jamo are mapped first, and any other character is sent
            // unchanged.
            if (this.isHangulSyllable(mchar)) {
                char[] decomposed =
                        mSdk.decodeHangul(Character.toString(mchar), false).toCharArray();
                for (char jamo: decomposed) {
                    mSdk.processKeyBySymbol(jamo);
                }
            } else if (this.isHangulCompatibilityJamo(mchar)) {
                mchar = mSdk.compatibilityJamoToJamoTransform(mchar);
                // A zero result means the SDK has no mapping, so the character is dropped instead
                // of sent.
                if (mchar != 0) {
                    mSdk.processKeyBySymbol(mchar);
                }
            } else {
                mSdk.processKeyBySymbol(mchar);
            }
        }
    }

    @Override
    public TextConverter.ConvertResult revert(CharSequence charSequence,
                                              PointerSet pointerSet,
                                              NuanceSDK mSdk) {
        return null;
    }

    /**
     * The text argument is not read; the result comes only from the SDK's current composition.
     */
    public String composeHangul(CharSequence text, NuanceSDK mSdk) {
        return mSdk.buildHangul();
    }
}
