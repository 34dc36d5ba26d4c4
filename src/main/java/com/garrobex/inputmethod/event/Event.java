package com.garrobex.inputmethod.event;

import android.view.KeyEvent;

import com.garrobex.inputmethod.core.Candidates;

/**
 * One input event as InputLogic handles it: a code point typed on a key, a functional key (a
 * negative key code such as -5 for delete), or text picked from the suggestion strip. Events are
 * immutable and may be chained through {@link #nextEvent}.
 */
public final class Event {
    /** The code point of events that carry no character, such as functional keys. */
    public static final int NOT_A_CODE_POINT = -1;

    private static final int FLAG_REPEAT = 1;
    private static final int FLAG_HARDWARE = 1 << 1;
    private static final int FLAG_SUGGESTION_STRIP = 1 << 2;
    private static final int FLAG_ALREADY_SHIFTED = 1 << 3;
    private static final int FLAG_CONSUMED = 1 << 4;
    private static final int FLAG_REQUIRES_BACKSPACE = 1 << 5;

    /** The character this event inputs, or {@link #NOT_A_CODE_POINT}. */
    public final int codePoint;
    /** The keyboard code: the code point for characters, a negative code for functional keys. */
    public final int keyCode;
    /** The Android key code the event came from, or the keyboard code for soft keys. */
    public final int sourceKeyCode;
    /** Data handed on with the event by its maker. */
    public final Object extra;
    /** The next event of the chain, or null. */
    public final Event nextEvent;

    private final CharSequence text;
    private final Candidates.SuggestionEntry suggestion;
    private final int metaState;
    private final int flags;

    private Event(final int codePoint, final int keyCode, final int sourceKeyCode, final Object extra,
            final CharSequence text, final Candidates.SuggestionEntry suggestion, final int metaState,
            final int flags, final Event nextEvent) {
        this.codePoint = codePoint;
        this.keyCode = keyCode;
        this.sourceKeyCode = sourceKeyCode;
        this.extra = extra;
        this.text = text;
        this.suggestion = suggestion;
        this.metaState = metaState;
        this.flags = flags;
        this.nextEvent = nextEvent;
    }

    /**
     * A key typed on a hardware keyboard.
     *
     * @param codePoint the character, or {@link #NOT_A_CODE_POINT}
     * @param keyCode the keyboard code (negative for functional keys)
     * @param sourceKeyCode the Android key code
     * @param extra data handed on with the event
     * @param metaState the meta state of the key event
     * @param isKeyRepeat whether this is an auto-repeat
     */
    public static Event createHardwareKeypressEvent(final int codePoint, final int keyCode, final int sourceKeyCode,
            final Object extra, final int metaState, final boolean isKeyRepeat) {
        return new Event(codePoint, keyCode, sourceKeyCode, extra, null, null, metaState,
                FLAG_HARDWARE | (isKeyRepeat ? FLAG_REPEAT : 0), null);
    }

    /**
     * A key of the soft keyboard. A negative keyCode is a functional key and has no code point.
     *
     * @param sourceKeyCode the Android key code the key stands for
     * @param keyCode the keyboard code: a code point, or a negative functional code
     * @param next the event handled after this one, or null
     * @param isKeyRepeat whether this is an auto-repeat
     * @param metaState the meta state
     */
    public static Event createSoftwareKeypressEvent(final int sourceKeyCode, final int keyCode, final Event next,
            final boolean isKeyRepeat, final int metaState) {
        return new Event(keyCode < 0 ? NOT_A_CODE_POINT : keyCode, keyCode, sourceKeyCode, null, null, null,
                metaState, isKeyRepeat ? FLAG_REPEAT : 0, next);
    }

    /** A one-character pick from the strip, handled as that character typed. */
    public static Event createCharacterEvent(final Candidates.SuggestionEntry entry) {
        final int codePoint = entry.word.codePointAt(0);
        return new Event(codePoint, codePoint, codePoint, null, null, entry, 0, FLAG_SUGGESTION_STRIP, null);
    }

    /** A word picked from the suggestion strip; its text is the word. */
    public static Event createSuggestionPickedEvent(final Candidates.SuggestionEntry entry) {
        return new Event(NOT_A_CODE_POINT, NOT_A_CODE_POINT, NOT_A_CODE_POINT, null, entry.word, entry, 0,
                FLAG_SUGGESTION_STRIP, null);
    }

    /** The same event typed on the alternate layout, where shift lock does not apply. */
    public static Event createAlternateEvent(final Event event) {
        return new Event(event.codePoint, event.keyCode, event.sourceKeyCode, event.extra, event.text,
                event.suggestion, event.metaState, event.flags | FLAG_ALREADY_SHIFTED, event.nextEvent);
    }

    /** @return the text this event commits: its text, its character, or "". */
    public CharSequence getTextToCommit() {
        if (text != null) {
            return text;
        }
        return codePoint < 0 ? "" : new String(Character.toChars(codePoint));
    }

    public int getMetaState() {
        return metaState;
    }

    public boolean isAltPressed() {
        return (metaState & KeyEvent.META_ALT_ON) != 0;
    }

    public boolean isFromSuggestionStrip() {
        return (flags & FLAG_SUGGESTION_STRIP) != 0;
    }

    /** @return true for keys that carry no character and no text, such as delete or shift. */
    public boolean isFunctionalKeyEvent() {
        return codePoint == NOT_A_CODE_POINT && text == null;
    }

    public boolean isHardwareEvent() {
        return (flags & FLAG_HARDWARE) != 0;
    }

    public boolean isKeyRepeat() {
        return (flags & FLAG_REPEAT) != 0;
    }

    /** @return true when the event replaces the character before it. */
    public boolean requiresBackspace() {
        return (flags & FLAG_REQUIRES_BACKSPACE) != 0;
    }

    public boolean isAlreadyShifted() {
        return (flags & FLAG_ALREADY_SHIFTED) != 0;
    }

    /** @return true when the event was used up before reaching the composer (its text may still commit). */
    public boolean isConsumed() {
        return (flags & FLAG_CONSUMED) != 0;
    }
}
