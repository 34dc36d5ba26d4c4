/*
 * Returns the inline word reported by NuanceSDK as the transformed text, but keeps the caller's
 * own text when the two are judged equivalent for the primary language; commit and revert do
 * nothing, and reset turns the converter off.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.nuanceshim.NuanceSDK;

public class RomajiInlineCorrector extends BaseTextConverter {

    @Override
    public CharSequence transform(CharSequence original, NuanceSDK nuanceSDK) {
        return pickInlineWord(original, nuanceSDK);
    }

    @Override
    public void onCommit(CharSequence committed, NuanceSDK nuanceSDK) {

    }

    @Override
    public TextConverter.ConvertResult revert(CharSequence textBeforeBlanks, PointerSet pointers,
            NuanceSDK nuanceSDK) {
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        // Set after the base reset, so a reset converter stays disabled until something enables it
        // again.
        enabled = false;
    }

    @Override
    public TextConverter.ConverterType getType() {
        return TextConverter.ConverterType.JAPANESE_ROMAJI;
    }

    /**
     * Pick the latest ILWs
     *
     * @return the latest ILW
     */
    public String pickInlineWord(CharSequence original, NuanceSDK nuanceSDK) {
        String inlineWord = nuanceSDK.getInlineWord();
        // Both strings must be non-empty to keep the original; otherwise the SDK word is returned,
        // even if it is empty.
        if (StringUtils.isNotEmpty(original.toString())
                && StringUtils.isNotEmpty(inlineWord) && StringUtils
                .isEquivalent(original.toString(),
                        inlineWord, nuanceSDK.getPrimaryLanguage())) {
            return original.toString();
        } else {
            return inlineWord;
        }
    }


}
