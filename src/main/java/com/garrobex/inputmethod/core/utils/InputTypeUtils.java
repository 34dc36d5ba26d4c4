/*
 * Classifies Android input type bits with the platform masks. Password and text-class checks test
 * the class bits together with the variation bits, because variation values repeat across classes.
 * getImeAction resolves the enter key action from EditorInfo, with a custom label first, then the
 * no-enter flag, then the action bits. The class implements InputType only to use its constants
 * without qualification.
 */
package com.garrobex.inputmethod.core.utils;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * Classifies an editor's input type: passwords, e-mail, URL and text fields. Methods named
 * "...InputType" take the whole input type; methods named "...Variation" take only its
 * variation bits ({@code inputType & TYPE_MASK_VARIATION}).
 */
public final class InputTypeUtils implements InputType {

    /** The action {@link #getImeAction} gives when the editor names its own action label. */
    public static final int IME_ACTION_CUSTOM_LABEL = EditorInfo.IME_MASK_ACTION + 1;

    private InputTypeUtils() {
    }

    private static int textVariation(final int inputType) {
        // Gives -1 for non-text classes, so that no text variation can match. For example, a
        // number password field's variation bits equal the text URI variation, and without the
        // class test it would pass isUriInputType.
        return (inputType & TYPE_MASK_CLASS) == TYPE_CLASS_TEXT ? inputType & TYPE_MASK_VARIATION : -1;
    }

    public static boolean isTextInputType(final int inputType) {
        return (inputType & TYPE_MASK_CLASS) == TYPE_CLASS_TEXT;
    }

    /** A masked password: text (plain or web) or number. */
    public static boolean isPasswordInputType(final int inputType) {
        // Flag bits such as auto-correct are masked away, so only the class and variation are
        // compared.
        final int classAndVariation = inputType & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION);
        return classAndVariation == (TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD)
                || classAndVariation == (TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || classAndVariation == (TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public static boolean isVisiblePasswordInputType(final int inputType) {
        // A visible password exists only in the text class, through textVariation.
        return textVariation(inputType) == TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }

    public static boolean isVisibleOrMaskedPasswordInputType(final int inputType) {
        return isPasswordInputType(inputType) || isVisiblePasswordInputType(inputType);
    }

    public static boolean isEmailVariation(final int variation) {
        // Takes variation bits only; callers must mask and must check the class themselves.
        return variation == TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }

    public static boolean isUriVariation(final int variation) {
        return variation == TYPE_TEXT_VARIATION_URI;
    }

    public static boolean isFilterVariation(final int variation) {
        return variation == TYPE_TEXT_VARIATION_FILTER;
    }

    public static boolean isPhoneticVariation(final int variation) {
        return variation == TYPE_TEXT_VARIATION_PHONETIC;
    }

    public static boolean isUriInputType(final int inputType) {
        return textVariation(inputType) == TYPE_TEXT_VARIATION_URI;
    }

    public static boolean isEmailSubjectInputType(final int inputType) {
        return textVariation(inputType) == TYPE_TEXT_VARIATION_EMAIL_SUBJECT;
    }

    public static boolean isShortMessageInputType(final int inputType) {
        return textVariation(inputType) == TYPE_TEXT_VARIATION_SHORT_MESSAGE;
    }

    public static boolean isLongMessageInputType(final int inputType) {
        return textVariation(inputType) == TYPE_TEXT_VARIATION_LONG_MESSAGE;
    }

    /** A text field for free text: no password of any kind, filter or phonetic field. */
    public static boolean isFullTextInputType(final int inputType) {
        // The variation is taken unguarded here, but isTextInputType already restricts the check
        // to the text class.
        final int variation = inputType & TYPE_MASK_VARIATION;
        return isTextInputType(inputType) && !isVisibleOrMaskedPasswordInputType(inputType)
                && !isFilterVariation(variation) && !isPhoneticVariation(variation);
    }

    /**
     * The action of the editor's enter key: {@link #IME_ACTION_CUSTOM_LABEL} when it names its
     * own label, none when it asks for no enter action, else its action bits.
     */
    public static int getImeAction(final EditorInfo editorInfo) {
        // A missing editor means no action.
        if (editorInfo == null) {
            return EditorInfo.IME_ACTION_NONE;
        }
        // An action label wins over the no-enter-action flag and over the action bits.
        if (editorInfo.actionLabel != null) {
            return IME_ACTION_CUSTOM_LABEL;
        }
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return EditorInfo.IME_ACTION_NONE;
        }
        // This can still be IME_ACTION_UNSPECIFIED (0) when the editor sets no action.
        return editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
    }
}
