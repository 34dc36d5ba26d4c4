/*
 * Immutable value for one input action: a keypress code point, a text, a picked suggestion or
 * nothing. It also holds position-like ints, a timestamp, flag bits and an optional next link that
 * forms a singly linked chain. Events are built only through static factories that call one
 * private constructor, which requires a suggestion for SUGGESTION_PICKED and rejects one for any
 * other type. Changing an event means building a new one, as copyWithNoCopy, newSuggestionEvent
 * and appendToChain do by copying fields. getText derives the text to insert from the type and the
 * no-copy flag.
 */
package com.garrobex.inputmethod.events;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.utils.StringUtils;

/**
 * Class for describing the complete state of a user key event. Instances must
 * be treated as immutable. Events can be chained through {@link #next}.
 */
public class InputEvent2 {
    // Event types
    public static final int INPUT_NONE = 0;

    public static final int INPUT_KEYPRESS = 1; // normal code point (aka key click)
    public static final int INPUT_CRLF = 2;
    public static final int INPUT_CANCEL = 4;

    public static final int INPUT_SUGGESTION_PICKED = 5; // the word is a selection from the suggestions
    public static final int INPUT_TEXT = 6; // a complete string

    private static final int FLAG_REPEAT = 1 << 1; // true if the event corresponds to an auto-repeat
    private static final int FLAG_NOCOPY = 1 << 2; // true if the event should be returned as "" by getText()
    /**
     * Set by the newKeyEvent variants that take shiftPressed and reported by hasFlag10.
     */
    private static final int FLAG_HAS_FLAG1 = 1 << 4;
    /**
     * Set from the shiftPressed argument and reported by hasFlag20.
     */
    private static final int FLAG_SYMBOL_MODE_KEY_PRESSED = 1 << 5;

    public final CharSequence text;

    public final int codePoint;

    /**
     * Factories that take no coordinates put their keyIndex argument into x and -4 into y and
     * keyIndex; for example, newKeyEvent(codePoint, keyIndex, next) stores keyIndex in x.
     */
    public final int x;
    public final int y;

    public final int keyIndex;

    public final Candidates.SuggestionEntry suggestion;

    private final int flags;

    /**
     * -1 in factories that take no time.
     */
    private final long timestamp;

    /**
     * True only when a factory is given true or the event comes from newSuggestionEvent.
     */
    public final boolean consumed;

    private final int type;

    /** The next link in the chain.
     */
    public final InputEvent2 next;

    // -----------------------------

    // Semi-constructors are factory methods.
    public static InputEvent2 newKeyEvent(final int codePoint, final int keyIndex, final InputEvent2 next) {
        // Passes flag bit 0, which no accessor tests, so isRepeat is false and the timestamp is
        // -1.
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, keyIndex, -4, -4, null, 1, next, -1, false);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int x, final int y, final int keyIndex, final long timestamp,
            final boolean isKeyRepeat) {
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, x, y, keyIndex, null, isKeyRepeat ? FLAG_REPEAT : 0, null, timestamp, false);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int x, final int y, final int keyIndex, final long timestamp,
            final boolean isKeyRepeat, final boolean shiftPressed) {
        // For example, repeat true and shift true give flags 2 | 16 | 32 = 50.
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, x, y, keyIndex, null, (isKeyRepeat ? FLAG_REPEAT : 0) | FLAG_HAS_FLAG1
                | (shiftPressed ? FLAG_SYMBOL_MODE_KEY_PRESSED : 0), null, timestamp, false);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int y, final int keyIndex, final boolean consumed) {
        // x is fixed at 0 and the y argument fills y.
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, 0, y, keyIndex, null, 0, null, -1, consumed);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int keyIndex, final InputEvent2 next,
                                          final boolean isKeyRepeat, final boolean shiftPressed,final long timestamp) {
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, keyIndex, -4, -4, null, FLAG_HAS_FLAG1 | (isKeyRepeat ? FLAG_REPEAT : 0)
                | (shiftPressed ? FLAG_SYMBOL_MODE_KEY_PRESSED : 0), next, timestamp, false);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int keyIndex, final InputEvent2 next,
            final boolean isKeyRepeat, final long timestamp) {
        return newKeyEvent(codePoint, keyIndex, next, isKeyRepeat, timestamp, false);
    }
    public static InputEvent2 newKeyEvent(final int codePoint, final int keyIndex, final InputEvent2 next,
            final boolean isKeyRepeat, final long timestamp, final boolean consumed) {
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, keyIndex, -4, -4, null, isKeyRepeat ? FLAG_REPEAT : 0, next, timestamp, consumed);
    }

    public static InputEvent2 newTextEvent(final int codePoint, final CharSequence text, final int x, final InputEvent2 next,
                                           final boolean isKeyRepeat, final long timestamp, final boolean consumed) {
        // x takes the caller's value, which the mapper passes as the Android key code.
        return new InputEvent2(INPUT_TEXT, text, codePoint, x, -4, -4, null, isKeyRepeat ? FLAG_REPEAT : 0, next, timestamp, consumed);
    }

    public static InputEvent2 newKeyEvent(final int codePoint, final int keyIndex, final long timestamp, final InputEvent2 next) {
        // y and keyIndex are -1 rather than -4, so hasNoProximity is false for these events.
        return new InputEvent2(INPUT_KEYPRESS, null, codePoint, keyIndex, -1, -1, null, 0, next, timestamp, false);
    }

    public static InputEvent2 newTextEvent(final CharSequence text, final int x) {
        // codePoint -1 makes hasNoCodePoint true.
        return new InputEvent2(InputEvent2.INPUT_TEXT, text, -1, x, -1, -1, null, 0, null, -1, false);
    }

    /**
     * Creates a copy of the event whose getText() returns an empty string.
     */
    public static InputEvent2 copyWithNoCopy(final InputEvent2 in) {
        // Keeps every field and flag but resets consumed to false; the added no-copy flag makes
        // getText return an empty string.
        return new InputEvent2(in.type, in.text, in.codePoint, in.x, in.y, in.keyIndex, in.suggestion, in.flags | FLAG_NOCOPY, in.next,
            in.timestamp, false);
    }

    public static InputEvent2 newSuggestionPickedEvent(final Candidates.SuggestionEntry suggestionInfo) {
        // The word also serves as text, so getText returns it; codePoint is -1.
        return new InputEvent2(INPUT_SUGGESTION_PICKED, suggestionInfo.word, -1, 0, -2, -2, suggestionInfo, 0,
            null, -1, false);
    }

    /**
     * Like {@link #newSuggestionPickedEvent(Candidates.SuggestionEntry)}, but uses the first character of the word as code point.
     */
    public static InputEvent2 newSuggestionPickedEventWithCodePoint(final Candidates.SuggestionEntry suggestionInfo) {
        // charAt(0) throws on an empty word, and only the first UTF-16 unit is taken, so a
        // surrogate pair gives just its high half.
        final char codePoint = suggestionInfo.word.charAt(0);
        return new InputEvent2(INPUT_SUGGESTION_PICKED, suggestionInfo.word, codePoint, 0, -2, -2, suggestionInfo, 0,
            null, -1, false);
    }

    private InputEvent2(final int type, final CharSequence text, final int codePoint, final int x, final int y, final int keyIndex,
                        final Candidates.SuggestionEntry suggestion,
                        final int flags, final InputEvent2 next, final long timestamp, final boolean consumed) {
        this.type = type;
        this.text = text;
        this.codePoint = codePoint;
        this.x = x;
        this.y = y;
        this.keyIndex = keyIndex;
        this.timestamp = timestamp;
        this.suggestion = suggestion;
        this.flags = flags;
        this.next = next;
        this.consumed = consumed;
        // The check runs after all fields are set and covers every factory, including the copying
        // ones.
        if (INPUT_SUGGESTION_PICKED == this.type) {
            if (this.suggestion == null) {
                throw new RuntimeException("Wrong event: SUGGESTION_PICKED event must have a non-null SuggestedWordInfo");
            }
        } else if (this.suggestion != null) {
            throw new RuntimeException("Wrong event: only SUGGESTION_PICKED events may have a non-null SuggestedWordInfo");
        }
    }

    public static InputEvent2 newNoneEvent() {
        // Type NONE makes hasKnownType false and getText return an empty string.
        return new InputEvent2(InputEvent2.INPUT_NONE, null, -1, 0, -1, -1, null, 0, null, -1, false);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Append an event to the end of a list
     *
     * @param chain The beginning of the chain we are modifying
     * @param addition The event we are appending, presented as its whole chain
     */
    public static InputEvent2 appendToChain(final InputEvent2 chain, final InputEvent2 addition) {
        // Counts the links after the head, so i is the index of the last element; a single event
        // gives i = 0 and an array of one.
        int i = 0;
        for (InputEvent2 le = chain.next; le != null; le = le.next) {
            ++i;
        }
        final InputEvent2[] array = new InputEvent2[i + 1];
        InputEvent2 le = chain;
        for (int j = 0; j <= i; ++j) {
            array[j] = le;
            le = le.next;
        }
        // Since InputEvent2 is immutable, we need to create a new end
        // and then back up the linkage to each previous element's next
        final InputEvent2 endFrom = array[i];
        // The last element is rebuilt with addition as its next, then each earlier one is rebuilt
        // to point at its rebuilt successor; for example, A->B plus C gives a new A'->B'->C while
        // A and B are unchanged.
        array[i] = new InputEvent2(endFrom.type, endFrom.text, endFrom.codePoint, endFrom.x, endFrom.y,
                endFrom.keyIndex, endFrom.suggestion,
            endFrom.flags, addition, endFrom.timestamp, endFrom.consumed);
        for (int j = i - 1; j >= 0; --j) {
            final InputEvent2 updateFrom = array[j];
            array[j] = new InputEvent2(updateFrom.type, updateFrom.text, updateFrom.codePoint, updateFrom.x, updateFrom.y,
                    updateFrom.keyIndex, updateFrom.suggestion,
                updateFrom.flags, array[j + 1], updateFrom.timestamp, updateFrom.consumed);
        }
        // chain must be non-null; a null addition yields a plain copy of the chain.
        return array[0];
    }

    public boolean hasNoCodePoint() {
        // -1 is the code point used by none, plain text and plain suggestion events.
        return -1 == codePoint;
    }

    public boolean isRepeat() {
        return 0 != (flags & FLAG_REPEAT);
    }

    public boolean isNoCopy() {
        return 0 != (flags & FLAG_NOCOPY);
    }

    public boolean isCancel() {
        return INPUT_CANCEL == type;
    }

    public boolean isKeyPress() {
        return INPUT_KEYPRESS == type;
    }

    public boolean hasFlag10() {
        return 0 != (flags & FLAG_HAS_FLAG1);
    }

    public boolean hasFlag20() {
        return 0 != (flags & FLAG_SYMBOL_MODE_KEY_PRESSED);
    }

    public boolean isSuggestionPicked() {
        return INPUT_SUGGESTION_PICKED == type;
    }

    public boolean hasKnownType() {
        return INPUT_NONE != type;
    }

    public boolean isConsumed() { return consumed;}

    public boolean hasNoProximity() {
        // -4 in y comes from the factories that take no coordinates.
        return -4 == y;
    }

    /**
     * Returns the text this event inputs.
     */
    public CharSequence getText() {
        // The no-copy check comes first, so it overrides every type, text included.
        if (isNoCopy()) {
            return "";
        }
        switch (type) {
            case INPUT_KEYPRESS:
                return StringUtils.newSingleCodePointString(codePoint);
            case INPUT_CANCEL:
            case INPUT_SUGGESTION_PICKED:
            case INPUT_TEXT:
                return text;
            case INPUT_NONE:
            case INPUT_CRLF:
            // Type 3 has no named constant but returns an empty string instead of throwing.
            case 3:
                return "";
            // No factory produces any other type, since copies keep the source type.
            default:
                throw new RuntimeException("Unknown event type: " + type);
        }
    }

    public static InputEvent2 newSuggestionEvent(final InputEvent2 event) {
        // Copies every field and sets consumed to true, whereas copyWithNoCopy clears it.
        return new InputEvent2(event.type, event.text, event.codePoint, event.x, event.y,
                event.keyIndex, event.suggestion, event.flags, event.next, event.timestamp, true);
    }
}
