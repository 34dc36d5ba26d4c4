package com.garrobex.inputmethod.core;

import com.garrobex.nuanceshim.NuanceSDK;

import java.util.ArrayList;

/**
 * Base class for text converters that keeps a history of the conversions.
 */
public abstract class BaseTextConverter implements TextConverter {

    /**
     * Indicates whether the text converter records its history.
     */
    public boolean enabled = false;


    /**
     * The history of text produced by the text converter during input.
     */
    protected ArrayList<CharSequence> textHistory = new ArrayList<CharSequence>();

    /**
     * The history of pointers produced by the text converter during input.
     */
    protected ArrayList<PointerSet> pointerHistory = new ArrayList<PointerSet>();

    /**
     * Marks the prefix that conversion left unchanged. For input "ab" and output "ac",
     * codePointCount and length both become 1.
     */
    @Override
    public ConvertResult convert (CharSequence text, PointerSet pointers, NuanceSDK sdk) {
        final ConvertResult result = new ConvertResult();

        // Delegate text transformation to the class subclasses.
        result.text = transform(text, sdk);

        final String input = text.toString();
        final String output = result.text.toString();
        final int length = output.length();
        final int codePointCount = Character.codePointCount(output, 0, length);

        result.codePointCount = codePointCount;
        result.length = length;

        if (!input.equals(output)) {
            final int inputLength = input.length();
            final int pointerSize = pointers.getSize();
            final int[] x = pointers.getX();
            final int[] y = pointers.getY();

            final int[] intentionals = pointers.getIntentionals();

            result.pointers = new PointerSet(codePointCount);

            int inputIndex = 0, outputIndex = 0;
            int inputCodePoint, outputCodePoint;
            boolean wordChanged = false;

            // The loop walks output code points only. Input code points past the output's length
            // get no pointer. Pointer arrays are indexed by code point, not char.
            for (int i = 0; i < codePointCount; i++) {
                int nextInput = inputIndex, xi = -1, yi = -1;
                int inputIntentional = 0;

                if (inputIndex < inputLength) {
                    inputCodePoint = input.codePointAt(inputIndex);
                    nextInput += Character.charCount(inputCodePoint);
                    if(i < pointerSize) {
                        xi = x[i];
                        yi = y[i];

                        inputIntentional = intentionals[i];
                    }
                } else {
                    inputCodePoint = -1;
                }

                if (outputIndex < length) {
                    outputCodePoint = output.codePointAt(outputIndex);
                    outputIndex += Character.charCount(outputCodePoint);
                } else {
                    outputCodePoint = -1;
                }

                // Once any position differs or the input runs out, that position keeps no touch
                // location. Later positions that match again still keep theirs.
                if (inputCodePoint != outputCodePoint || inputCodePoint == -1) {
                    // Character has changed, the text is no more valid.
                    if (!wordChanged) {
                        wordChanged = true;
                        result.codePointCount = i;
                        result.length = inputIndex;
                    }
                    xi = -1;
                    yi = -1;
                    inputIntentional = 0;
                }

                result.pointers.setPointer(i, inputCodePoint, xi, yi, 0, 0,
                        inputIntentional);

                inputIndex = nextInput;
            }
        } else {
            // Simply return an exact copy of the pointers.
            result.pointers = new PointerSet(pointers.getSize());
            result.pointers.copyFrom(pointers);
        }

        // Only record text history if the converter is enabled.
        if (enabled) {
            textHistory.add(result.text);
            pointerHistory.add(result.pointers);
        }

        return result;
    }

    @Override
    public ConvertResult revert (CharSequence text, PointerSet pointers, NuanceSDK sdk) {
        if (!enabled) {
            return null;
        }

        final ConvertResult result = new ConvertResult();

        final int last = textHistory.size() - 1;

        // The oldest entry is never popped, so a single conversion cannot be reverted. Returns
        // null in that case, and also when recording is off.
        if (last > 0) {
            // Revert to the previous history states, but keep a minimum of one if available.
            textHistory.remove(last);
            pointerHistory.remove(last);

            // Returns the stored text and PointerSet themselves, not copies.
            result.text = textHistory.get(last - 1);
            result.pointers = pointerHistory.get(last - 1);
        } else {
            return null;
        }

        return result;
    }

    /**
     * Disables recording and clears history. Revert returns null until enabled is set again.
     */
    @Override
    public void reset() {
        enabled = false;
        textHistory.clear();
        pointerHistory.clear();
    }

    @Override
    public ConverterType getType() {
        return ConverterType.NOT_DEFINED;
    }

    /**
     * Produces the converted text. Returning the input unchanged makes convert copy the pointers
     * as they are.
     */
    abstract CharSequence transform (CharSequence text, NuanceSDK sdk);
}
