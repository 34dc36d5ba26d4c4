/*
 * Holds the process-wide language state of the keyboard. getInstance lazily creates the single
 * object under the class lock, and init must run before the subtype queries mean anything. Until
 * then there is no context: the subtype is null, the locale falls back to the default, the extra
 * locales are empty and voice input is reported unavailable. Subtype and locale are read from the
 * input method manager on every call rather than cached, while the cursor anchor is only stored
 * here when the service passes one in.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.utils.InputMethodUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The input session's language state: the current subtype, its locale and extra locales, and the
 * editor's cursor anchor. One per process; {@link #init(Context)} gives it the application context.
 */
public final class CoreSession {

    private static CoreSession instance;

    private Context context;
    private CursorAnchorInfo cursorAnchor;

    private CoreSession() {
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two instances.
     */
    public static synchronized CoreSession getInstance() {
        if (instance == null) {
            instance = new CoreSession();
        }
        return instance;
    }

    public static void init(final Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a shorter-lived context such as an activity.
        getInstance().context = context.getApplicationContext();
    }

    /** The subtype the system has selected for this keyboard, or null before init. */
    public InputMethodSubtype getCurrentSubtype() {
        if (context == null) {
            return null;
        }
        final InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asked anew on each call, so a language switch is seen at once without any listener.
        return imm == null ? null : imm.getCurrentInputMethodSubtype();
    }

    /** The current subtype's primary locale; the default locale when there is no subtype. */
    public Locale getCurrentLocale() {
        final InputMethodSubtype subtype = getCurrentSubtype();
        return subtype == null ? Locale.getDefault() : InputMethodUtils.getSubtypeLocale(subtype);
    }

    public String getCurrentLanguage() {
        return getCurrentLocale().getLanguage();
    }

    /** The extra locales of a multi-language subtype, in their order; empty for others. */
    public Set<Locale> getAdditionalLocales() {
        final InputMethodSubtype subtype = getCurrentSubtype();
        final List<Locale> extra = subtype == null ? null : InputMethodUtils.getExtraLocales(subtype);
        // LinkedHashSet keeps the subtype's order and drops repeated locales. Without extras, the
        // shared immutable empty set is returned, so callers must not add to it.
        return extra == null ? Collections.<Locale>emptySet() : new LinkedHashSet<>(extra);
    }

    public CursorAnchorInfo getCursorAnchor() {
        return cursorAnchor;
    }

    /** Kept by the service from each cursor update, for the keyboard view. */
    public void setCursorAnchor(final CursorAnchorInfo cursorAnchor) {
        this.cursorAnchor = cursorAnchor;
    }

    public boolean isVoiceInputAvailable() {
        // False before init; otherwise it asks the platform whether any speech recognition service
        // is available.
        return context != null && SpeechRecognizer.isRecognitionAvailable(context);
    }
}
