/*
 * Holds the on/off switch for inline composition and the language the composition is in. The
 * prepare call is the only place where the switch changes text: it decides whether styled
 * composing text reaches the field with its spans or as a plain string. The language is set per
 * editor and cleared by reset.
 */
package com.garrobex.inputmethod.core.settings2;

import com.garrobex.inputmethod.core.settings.LanguageSettings;

import java.util.Locale;

/**
 * Inline composition for the editor connection: while enabled the composing word is shown in the
 * field with its spans (auto-correction indicator, highlight); while disabled it goes in as plain
 * text. InputLogic turns it on and off per setting and input type.
 */
public final class BatchHandler {
    private final InputLogic inputLogic;
    private boolean enabled;
    private Locale locale;
    private LanguageSettings languageSettings;

    public BatchHandler(final InputLogic inputLogic) {
        this.inputLogic = inputLogic;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The language the composition is in. */
    public void setLanguage(final Locale locale, final LanguageSettings languageSettings) {
        this.locale = locale;
        this.languageSettings = languageSettings;
    }

    /** Drops the language; the next editor sets it again. */
    public void reset() {
        locale = null;
        languageSettings = null;
    }

    /**
     * @return the composing text as the field shows it
     */
    public CharSequence prepare(final CharSequence composingText) {
        // When enabled, the text is returned unchanged and keeps its spans. When disabled,
        // toString drops every span, so a styled "helo" becomes the plain string "helo". Null is
        // returned as null either way.
        return enabled || composingText == null ? composingText : composingText.toString();
    }
}
