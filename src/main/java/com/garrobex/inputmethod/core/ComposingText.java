package com.garrobex.inputmethod.core;

import android.inputmethodservice.Keyboard;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.garrobex.inputmethod.core.Suggestion.CommitType;
import com.garrobex.inputmethod.core.Candidates.SuggestionEntry;
import com.garrobex.inputmethod.core.TextConverter.ConvertResult;
import com.garrobex.inputmethod.core.TextConverter.ConverterType;
import com.garrobex.inputmethod.core.utils.IntPairUtils;
import com.garrobex.inputmethod.core.utils.LanguageUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.event.Event;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.nuanceshim.NuanceSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ComposingText {
    public static enum TriState {
        NOT_INITIALIZED,
        FALSE,
        TRUE;
    }

    private SpannableStringBuilder buffer = new SpannableStringBuilder();
    private PointerSet pointers = new PointerSet(48);
    private NuanceSDK nuance;

    private int upperCount;
    private int digitCount;
    private boolean capitalizeNext;
    private int codePointCount;

    private TriState asciiState;
    private TriState upperState;

    private int shiftState;
    /**
     * True if this ComposingText has been set from a batch input word.
     */
    private boolean dirty;
    private boolean batchInput;

    private int cursorIndex;

    private String batchWord;
    private boolean autoPunct;
    private String surroundingText;
    private int cursorPos;
    private SuggestionEntry candidate;
    private int marker;
    private int snapshotPos;
    private String snapshotSpell;
    private String currentSnapshot;
    /** Package of the editor for enterprise composing, or null. */
    private String packageName;
    private String autoCorrection;
    private int autoCorrectionType;
    /** Set when the word was taken back from the field while its commit could still be reverted. */
    private boolean resumed;
    /** The word being learned at learningCursor, and the forms it took there. */
    private List<String> learningSegments;
    private int learningCursor = -1;
    private String learningWord;
    private static final Map<Character, Character> chineseStrokeMap = new HashMap<Character, Character>();
    private static final HashMap<String, Class<? extends TextConverter>> converterClasses = new HashMap<String, Class<? extends TextConverter>>();

    static {
        chineseStrokeMap.put('\u4e00', (char) 0x01);
        chineseStrokeMap.put('\u4e28', (char) 0x02);
        chineseStrokeMap.put('\u4e3f', (char) 0x03);
        chineseStrokeMap.put('\u4e36', '\u0004');
        chineseStrokeMap.put('\u4e5b', '\u0005');
        chineseStrokeMap.put('*', '\u0006');
    }

    private static final Map<Character, Character> cangjieKeyMap = new HashMap<Character, Character>();

    static {
        cangjieKeyMap.put('＇', '\'');
        cangjieKeyMap.put('手', 'Q');
        cangjieKeyMap.put('田', 'W');
        cangjieKeyMap.put('水', 'E');
        cangjieKeyMap.put('口', 'R');
        cangjieKeyMap.put('廿', 'T');
        cangjieKeyMap.put('卜', 'Y');
        cangjieKeyMap.put('山', 'U');
        cangjieKeyMap.put('戈', 'I');
        cangjieKeyMap.put('人', 'O');
        cangjieKeyMap.put('心', 'P');
        cangjieKeyMap.put('日', 'A');
        cangjieKeyMap.put('尸', 'S');
        cangjieKeyMap.put('木', 'D');
        cangjieKeyMap.put('火', 'F');
        cangjieKeyMap.put('土', 'G');
        cangjieKeyMap.put('竹', 'H');
        cangjieKeyMap.put('十', 'J');
        cangjieKeyMap.put('大', 'K');
        cangjieKeyMap.put('中', 'L');
        cangjieKeyMap.put('重', 'Z');
        cangjieKeyMap.put('難', 'X');
        cangjieKeyMap.put('金', 'C');
        cangjieKeyMap.put('女', 'V');
        cangjieKeyMap.put('月', 'B');
        cangjieKeyMap.put('弓', 'N');
        cangjieKeyMap.put('一', 'M');
    }

    private TextConverter converter;
    private String converterName;

    static {
        converterClasses.put("VietnameseTelexConverter", VietnameseTelexConverter.class);
        converterClasses.put("HangulConverter", HangulProcessor.class);
        converterClasses.put("RomajiConverter", RomajiInlineCorrector.class);
    }

    public ComposingText(NuanceSDK nuance) {
        this.nuance = nuance;

        buffer.clear();
        setSurrounding(null, 0);

        dirty = false;
        snapshotPos = -1;

        marker = 0;

        batchInput = false;
        cursorIndex = 0;
        batchWord = null;
        autoPunct = false;

        refreshCounts(false);

        converter = null;
    }

    public synchronized boolean hasConverter() {
        return converter != null;
    }

    public void setConverter(BaseTextConverter converter) {
        this.converter = converter;
    }

    public synchronized ConverterType getConverterType() {
        return converter != null ? converter.getType() : ConverterType.NOT_DEFINED;
    }

    public synchronized void selectConverter(String converterName) {
        if (TextUtils.isEmpty(converterName)) {
            this.converterName = "";

            converter = null;
        } else if (!converterName.equals(this.converterName)) {
            this.converterName = converterName;

            Class<? extends TextConverter> converterClass = converterClasses
                    .get(this.converterName);
            try {
                converter = converterClass.newInstance();
            } catch (final NullPointerException ex) {
                throw new RuntimeException("Converter " + converterName
                        + " is requested, but it is not listed in IME", ex);
            } catch (final InstantiationException ex) {
                throw new RuntimeException("Unable to instantiate converter: " + converterName, ex);
            } catch (final IllegalAccessException ex) {
                throw new RuntimeException("Unable to instantiate converter: " + converterName, ex);
            }
        }
    }

    /**
     * Reset this ComposingText to initial state.
     */

    public synchronized void reset() {
        buffer.clear();

        pointers.reset();

        if (converter != null) {
            converter.reset();
        }

        setSurrounding(null, 0);

        upperCount = 0;
        digitCount = 0;
        capitalizeNext = false;

        dirty = false;
        batchInput = false;
        cursorIndex = 0;
        batchWord = null;
        autoPunct = false;

        candidate = null;
        codePointCount = 0;
        shiftState = 0;
        autoCorrection = null;
        autoCorrectionType = 0;
        resumed = false;

        nuance.setShiftState(0);

        refreshCounts(false);
    }

    public final synchronized void deleteAfterCursor() {
        if (cursorIndex < codePointCount) {
            final int codePointLength = codePointCount;

            final int codePointIndex = cursorIndex;

            // Remove the text from the composing text buffer.
            buffer.delete(Character.offsetByCodePoints(buffer, 0, cursorIndex), buffer.length());

            // Recalculate the composing text counts.
            refreshCounts(true);

            // Remove the pointers.
            pointers.setSize(codePointCount);

        }
    }

    /**
     * Recalculate the counts of the composing text. If forced, always recalculates or otherwise
     * only if the code point length of the prior composing text is greater than the new composing
     * text, such as deleting characters. If the composing text gets larger, the counts are
     * updated incrementally when the pointers are computed.
     *
     * @param force True if force a full recalculation of the counts, false for incremental
     *            calculation.
     */
    private final synchronized void refreshCounts(boolean force) {
        // The previous code point length of the composing text.
        final int prev = codePointCount;

        // Clear the cached ASCII and upper case states.
        upperState = asciiState = TriState.NOT_INITIALIZED;

        final int len = buffer.length();
        codePointCount = Character.codePointCount(buffer, 0, len);

        // If forced or the code point length has decreased, recalculate the counts.
        if (force || prev > codePointCount) {
            int idx = 0; // The current index of the string.
            digitCount = 0;
            upperCount = 0;

            while (idx < len) {
                final int cp = Character.codePointAt(buffer, idx);
                if (Character.isUpperCase(cp)) {
                    ++upperCount;
                } else if (Character.isDigit(cp)) {
                    ++digitCount;
                }

                idx += Character.charCount(cp);
            }
        }
    }

    /**
     * Returns the length of the composing text in code points.
     *
     * @return The length of composing text.
     */
    public synchronized int getCodePointLength() {
        return codePointCount;
    }

    public synchronized boolean hasSingleCodePoint() {
        return getCodePointLength() == 1;
    }

    public synchronized boolean hasText() {
        return getCodePointLength() > 0;
    }

    public synchronized boolean isAllDigits() {
        if (getCodePointLength() > 0) {

            final String input = buffer.toString().replaceAll("\\s+", "");
            return digitCount == input.length();
        } else {
            return false;
        }
    }

    public synchronized PointerSet getPointers() {
        return pointers;
    }

    public synchronized void processKey(InputEvent2 event) {
        processKeyRepeated(event, 0);
    }

    public synchronized void processKeyRepeated(InputEvent2 event, int validNewKeytoReplaceShift) {
        if (event == null) {
            return;
        }

        final int oldCodePointCount = buffer.length();
        final int x = event.x;

        int repeatCount = 0;
        boolean reverted = false;

        // If the key is a delete key, then delete the character before the end of the buffer.
        if (Keyboard.KEYCODE_DELETE == x) {
            // If we have a text converter, try to revert its last conversion.
            if (converter != null) {
                reverted = tryRevertConversion();
            }

            if (!reverted && oldCodePointCount > 0) {
                // Delete the character before the last code point.
                deleteCharBefore(oldCodePointCount);

                // Set repeat to -1 so that we do not compute pointer locations.
                repeatCount = -1;
            }
        } else {
            // Append the event to the text buffer.
            repeatCount = appendSequence(event);
        }

        // Refresh the counts from the newly added text.
        refreshCounts(false);
        cursorIndex = codePointCount;

        if (0 == codePointCount) {
            capitalizeNext = false;
        }

        // Compute the pointer states.
        updatePointers(event, repeatCount, oldCodePointCount);

        // Clear the surrounding text and information.
        setSurrounding(null, 0);

        if (0 == oldCodePointCount) {
            nuance.clear();

            if (1 == repeatCount) {
                setShiftState(validNewKeytoReplaceShift);
            }
        }

        applyInput(!reverted, event, repeatCount);
    }

    /**
     * Delete the code point before pos in the composing text buffer.
     *
     * @param pos The position after the character to delete.
     */
    private void deleteCharBefore(int pos) {
        final String strComposing = buffer.toString();
        final int cp = strComposing.codePointBefore(pos); // Check the code point before the last
                                                          // cursor position.

        if ((1 == pos) && !HangulProcessor.isHangulSyllable(cp)) {
            buffer.clear();
            pointers.setSize(0);
            nuance.clear();
        } else {
            buffer.delete(pos - Character.charCount(cp), pos);
            nuance.clearOneSymbol();

            pointers.setSize(pointers.getSize() - 1);
        }
    }

    private boolean tryRevertConversion() {
        final ConvertResult result = converter.revert(buffer, pointers, nuance);

        if (result != null) {
            buffer = new SpannableStringBuilder(result.text);
            if (!batchInput) {
                pointers = result.pointers;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the contents of the event to the existing ComposingText.
     *
     * @param event The InputEvent2 to be appended.
     * @return The number of code point characters appended.
     */
    private int appendSequence(InputEvent2 event) {
        final CharSequence newText = event.getText();
        // Calculate the code point count of the event at the beginning of the appending process.
        final int repeatCount = Character.codePointCount(newText, 0, newText.length());

        if (!TextUtils.isEmpty(newText)) {
            buffer.append(newText);
        }

        return repeatCount;
    }

    private void updatePointers(InputEvent2 event, int repeatCount, int startIndex) {
        if (repeatCount > 0) {
            boolean capitalized = false;
            if (!batchInput) {
                int index = startIndex;
                final int y = event.y;
                final int keyIndex = event.keyIndex;
                final int intention = event.isConsumed() ? 1 : 0;

                for (int cur = 0; cur < repeatCount && index < buffer.length(); cur++) {
                    final int cp = Character.codePointAt(buffer, index);

                    // Get a flag indicating whether cp is a upper case or not.
                    capitalized = Character.isUpperCase(cp);
                    if (capitalized) {
                        ++upperCount;
                    }

                    if (Character.isDigit(cp)) {
                        ++digitCount;
                    }

                    pointers.addPointer(cp, y, keyIndex, 0, 0, intention);

                    index += Character.charCount(cp);
                }
            }

            if (1 == codePointCount) {
                capitalizeNext = capitalized;
            } else {
                capitalizeNext = !capitalized && capitalizeNext;
            }
        }
    }

    private void applyInput(boolean commitText, InputEvent2 event, int repeatCount) {
        if (repeatCount > 0) {
            // A delete key has no text, so the text is read only for keys that added some.
            final CharSequence newText = event.getText();
            if ((getConverterType() == ConverterType.HANGUL) && (converter != null)) {

                converter.onCommit(newText, nuance);

            } else if ((getConverterType() == ConverterType.VIETNAMESE_TELEX)
                    && (converter != null)) {
                converter.onCommit(newText, nuance);
            } else {
                final int nuanceLanguage = LanguageUtils.getLanguageId(nuance.getPrimaryLanguage());
                for (int i = 0; i < newText.length(); i++) {
                    final char ch = newText.charAt(i);
                    if (nuance.isChineseStrokeMode() && chineseStrokeMap.containsKey(ch)) {
                        nuance.processKeyBySymbol(chineseStrokeMap.get(ch));
                    } else if (cangjieKeyMap.containsKey(ch)) {
                        nuance.processKeyBySymbol(cangjieKeyMap.get(ch));
                    } else if ((nuanceLanguage == 14)
                            && (ch > 0x7F) && (ch != '\u0131')) {
                        nuance.addExplicitSymb(ch);
                    } else {
                        nuance.processKeyBySymbol(ch);
                    }
                }
            }
        }

        updateSnapshot();

        if (null == converter) {
            return;
        }

        if (commitText) {
            final ConvertResult result = converter.convert(buffer, pointers, nuance);
            buffer = new SpannableStringBuilder(result.text);
            refreshCounts(true);
            cursorIndex = codePointCount;
        }
    }

    public synchronized void setCursorIndex(int newIndex) {
        cursorIndex = newIndex;
    }

    public synchronized boolean isCursorInsideWord() {
        return (cursorIndex != codePointCount);
    }

    public synchronized boolean moveCursor(int offset) {
        if (null != converter) {
            converter.reset();
        }
        int pos = cursorIndex;
        final int[] codePoints = StringUtils.toCodePointArray(this.buffer);

        int codePointOffset = 0;

        if (offset >= 0) { // Finds next code point cursor position
            while ((pos < codePointCount) && (codePointOffset < offset)) {
                codePointOffset += Character.charCount(codePoints[pos]);
                ++pos;
            }
        } else { // Finds previous code point cursor position
            if (pos > codePointCount) {
                return false;
            }

            while ((pos > 0) && (codePointOffset > offset)) {
                --pos;
                codePointOffset -= Character.charCount(codePoints[pos]);
            }
        }

        if (codePointOffset != offset) {
            return false;
        }

        cursorIndex = pos;

        if (0 == cursorIndex) {
            return false;
        }

        return true;
    }

    /**
     * Sets the composing text to be in batch input mode.
     */

    public synchronized void startBatchInput() {
        batchInput = true;
        // The engine takes the keys of the word as the keys a gesture passed.
        nuance.startTrace();
        dirty = false;
        autoPunct = false;
    }

    /**
     * Ends the batch input mode of the composing text.
     */
    public synchronized void endBatchInput() {
        dirty = false;
        batchInput = false;
        batchWord = null;
        autoPunct = false;
    }

    public synchronized void setKeysWithFlags(int[] codePoints, int[] xy, int[] intentionals) {
        reset();

        final int cpLength = codePoints.length;

        for (int i = 0, len = intentionals.length; i < cpLength; ++i) {
            processKey(InputEvent2.newKeyEvent(codePoints[i], IntPairUtils.getFirstAt(xy, i),
                    IntPairUtils.getSecondAt(xy, i),
                    (i < len ? ((0 != intentionals[i]) ? true : false) : false)));
        }

        // If the batch input word resulted in actual text.
        if (getText().length() > 0) {
            dirty = true;
        }
    }

    public synchronized void setKeys(int[] codePoints, int[] xy) {
        setKeysWithFlags(codePoints, xy, new int[0]);
    }

    public synchronized String getText() {
        return buffer.toString();
    }

    public synchronized String getTextBeforeCursor() {
        if (cursorIndex >= codePointCount) {
            return getText();
        }

        final int idx = Character.offsetByCodePoints(buffer, 0, cursorIndex);

        return buffer.subSequence(0, idx).toString();
    }

    public synchronized boolean shouldCapitalize() {
        return hasText() ? capitalizeNext : (0 != shiftState);
    }

    public synchronized boolean isAllUpper() {
        if (getCodePointLength() <= 1) {
            return (shiftState == 7)
                    || (shiftState == 3);
        }

        return (upperCount == getCodePointLength()) ? true : false;
    }

    public synchronized boolean isCapsLocked() {
        return (shiftState == 5)
                || (shiftState == 1);
    }

    public synchronized boolean hasMultipleUpper() {
        return (upperCount > 1);
    }

    public synchronized boolean hasDigits() {
        return (digitCount > 0);
    }

    public synchronized void setShiftState(int value) {
        if (shiftState != value) {
            shiftState = value;

            nuance.setShiftState(mapShiftState());
        }
    }

    /**
     * Maps the keyboard shift state to the shift state used by the Nuance SDK.
     */
    private int mapShiftState() {

        switch (shiftState) {
            case 3:
                return 2;
            case 5:
                return 1;
            case 7:
                return 2;
            case 0:
                return 0;
            case 1:
                return 1;
        }

        return 0;
    }

    public synchronized void setShiftStateIfEmpty(int shiftState) {
        if (!hasText()) {
            this.shiftState = shiftState;
        }
    }

    public synchronized void setSurrounding(String text, int cursorPos) {
        this.surroundingText = text;
        this.cursorPos = cursorPos;
    }

    public synchronized String getSurroundingText() {
        return surroundingText;
    }

    public synchronized int getCursorPos() {
        return cursorPos;
    }

    public synchronized void setCandidate(SuggestionEntry suggestionEntry) {
        candidate = suggestionEntry;
    }

    public synchronized SuggestionEntry getCandidate() {
        return candidate;
    }

    public synchronized boolean isAsciiOnly() {
        if (asciiState == TriState.NOT_INITIALIZED) {
            asciiState = StringUtils.isAsciiOnly(buffer) ? TriState.TRUE : TriState.FALSE;
        }

        return (asciiState == TriState.TRUE);
    }

    public synchronized boolean isUpperOnly() {
        if (upperState == TriState.NOT_INITIALIZED) {
            upperState = StringUtils.isUpperOnly(buffer) ? TriState.TRUE : TriState.FALSE;
        }

        return (upperState == TriState.TRUE);
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void resetSnapshot() {
        snapshotPos = -1;
        snapshotSpell = null;
        currentSnapshot = null;
    }

    public synchronized void setSnapshot(int position, String spell) {
        snapshotPos = position;
        snapshotSpell = spell;
    }

    public synchronized void updateSnapshot() {
        if ((snapshotPos != -1) && (snapshotSpell != null) && (snapshotPos == marker)) {
            currentSnapshot = buffer.toString();
        }
    }

    public synchronized boolean isSnapshotChanged() {
        return ((currentSnapshot != null) && !currentSnapshot.equals(snapshotSpell));
    }

    public int getSnapshotPos() {
        return snapshotPos;
    }

    public String getSnapshotSpell() {
        return snapshotSpell;
    }

    public String getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public synchronized Suggestion commitText(final CommitType commitType,
            final CharSequence commitWord, final String nuanceWord, final PrevWordsInfo prevWords) {

        final Suggestion suggestion = new Suggestion(pointers, buffer.toString(), commitWord,
                nuanceWord, prevWords, shiftState, commitType, false);

        if ((commitType != CommitType.DECIDED_WORD) && (commitType != CommitType.MANUAL_PICK)
                && (commitType != CommitType.BATCH_INPUT_WORD)) {
            suggestion.markNotDecided();
        }

        this.reset();

        return suggestion;
    }

    public synchronized Suggestion commitCandidate(final CommitType commitType,
            final SuggestionEntry candidate, final PrevWordsInfo prevWords,
            final StringPairBuffer pairs, boolean nonDecided) {

        Suggestion suggestion;

        String spell;
        if (candidate.wordInfo != null) {
            spell = candidate.wordInfo.spell;
        } else {
            spell = buffer.toString();
        }

        if (LocaleUtils2.isInlineWordEnabled()) {
            final String rest = nuance.getInlineWord();
            if (!TextUtils.isEmpty(rest)) {
                final int len = buffer.toString().length();
                // The spell is the buffer without the inline word.

                final int commitLen = len - rest.length();
                spell = buffer.subSequence(0, commitLen).toString();
            }
        }

        final CharSequence text = candidate.word;

        if (!nonDecided) {
            pairs.clear();
        }
        pairs.addPair(spell, text.toString());

        boolean partial = spell.length() < buffer.length();

        // Find the index of the word in the buffer.
        int index;
        if (partial) {
            final Locale locale = Locale.getDefault();
            if (nuance.isCurrLocaleChinese() && (null != candidate.wordInfo)
                    && !TextUtils.isEmpty(candidate.wordInfo.spell)) {
                index = computeCommitIndex(spell, candidate);
            } else {
                index = buffer.toString().toLowerCase(locale).indexOf(spell.toLowerCase(locale))
                        + spell.length();
            }
        } else {
            index = -1;
        }

        if ((index > -1) && (pointers.getSize() > index)) {
            final PointerSet truncatedPointers = pointers.slice(index);

            // Get the text to be committed from the buffer. This means that it will be the
            // entire buffer until the value of index.
            final String str = buffer.toString();
            final String actual;

            if (str.length() > index) {
                actual = str.substring(0, index);
            } else {
                actual = str;
            }

            suggestion = new Suggestion(truncatedPointers, actual, text, "", prevWords, shiftState,
                    commitType, partial);

            // Remove the committed text from the buffer and shift its pointers.
            pointers.dropFirst(index);
            buffer.delete(0, index);
            refreshCounts(true);

            // Move the cursor to the end of the remaining text.
            cursorIndex = codePointCount;
        } else {
            suggestion = new Suggestion(pointers, buffer.toString(), text, "", prevWords,
                    shiftState, commitType, partial);

            if ((commitType != CommitType.DECIDED_WORD) && (commitType != CommitType.MANUAL_PICK)
                    && (commitType != CommitType.BATCH_INPUT_WORD)) {
                suggestion.markNotDecided();
            }

            this.reset();
        }

        return suggestion;
    }

    /**
     * Computes the commit index.
     */

    private synchronized int computeCommitIndex(String spell, SuggestionEntry candidate) {

        if (nuance.isChineseStrokeMode()) {
            candidate.wordInfo.spell = spell + buffer.toString().charAt(spell.length());
            return spell.length() + 1;
        } else if (nuance.isChineseCangjieMode()) {
            return candidate.wordInfo.spell.length();
        } else if (nuance.isChineseBPMFMode()) {
            final StringBuilder fixedSpellBuilder = new StringBuilder();

            for (final char c : candidate.wordInfo.spell.toCharArray()) {
                if (nuance.isBpmfUpperCaseSymbol(c)) {
                    final char ch = nuance.convertBpmfSymbolToLower(c);
                    fixedSpellBuilder.append(ch);
                } else {
                    fixedSpellBuilder.append(c);
                }
            }

            candidate.wordInfo.spell = fixedSpellBuilder.toString();
            return fixedSpellBuilder.length();
        } else {
            final Locale locale = Locale.getDefault();
            return buffer.toString().toLowerCase(locale).indexOf(spell.toLowerCase(locale))
                    + spell.length();
        }
    }



    public synchronized boolean isBatchInput() {
        return batchInput;
    }

    public synchronized void setBatchWord(String word) {
        batchWord = word;
    }

    public synchronized String getBatchWord() {
        return batchWord;
    }

    public synchronized boolean isAutoPunct() {
        return autoPunct;
    }

    public synchronized void setAutoPunct(boolean autoPunct) {
        this.autoPunct = autoPunct;
    }

    /**
     * Feeds an InputLogic event: delete (-5) removes the character before the end, any other
     * event adds its text.
     */
    public synchronized void processEvent(final Event event) {
        processKeyRepeated(toInputEvent(event), 0);
    }

    /**
     * Adds the event's text; the first character of a word takes the given shift state.
     */
    public synchronized void addEvent(final Event event, final int shiftState) {
        processKeyRepeated(toInputEvent(event), shiftState);
    }

    private static InputEvent2 toInputEvent(final Event event) {
        if (event.keyCode == Keyboard.KEYCODE_DELETE) {
            // A delete key carries its key code where a touch keeps x, as the key mappers build it.
            return InputEvent2.newKeyEvent(-1, Keyboard.KEYCODE_DELETE, null);
        }
        if (event.codePoint >= 0) {
            return InputEvent2.newKeyEvent(event.codePoint, -1, -1, event.isConsumed());
        }
        return InputEvent2.newTextEvent(event.getTextToCommit(), 0);
    }

    public synchronized void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public synchronized boolean hasPackageName() {
        return !TextUtils.isEmpty(packageName);
    }

    public synchronized void setAutoCorrection(final String word, final int type) {
        autoCorrection = word;
        autoCorrectionType = type;
    }

    public synchronized String getAutoCorrection() {
        return autoCorrection;
    }

    /** @return 0 when the typed word stands, else the kind of the auto-correction */
    public synchronized int getAutoCorrectionType() {
        return autoCorrectionType;
    }

    public synchronized void setResumed(final boolean resumed) {
        this.resumed = resumed;
    }

    /** @return true for a word taken back from the field whose commit could still be reverted */
    public synchronized boolean hasRestoredWord() {
        return resumed && hasText();
    }

    /** Rebuilds the word as plain typed text. */
    public synchronized void restoreWord(final String word) {
        reset();
        for (final int codePoint : StringUtils.toCodePointArray(word)) {
            processKey(InputEvent2.newKeyEvent(codePoint, -1, -1, false));
        }
    }

    /** A reverted word is edited as typed text, not as a decided one. */
    public synchronized void clearRevertState() {
        resumed = false;
        dirty = false;
    }

    /**
     * The word now composed starts at this offset of the field; learning starts there unless it
     * already follows a word, which InputLogic then learns first.
     */
    public synchronized void setStartOffset(final int startOffset) {
        if (learningSegments == null) {
            learningSegments = new ArrayList<>();
            learningCursor = startOffset;
        }
    }

    /** @return true when only the first letter is left, whose case follows the shift state */
    public synchronized boolean needsCapsUpdate() {
        return codePointCount == 1;
    }

    /** A gesture is being dispatched: the word is a batch input word. */
    public synchronized void pause() {
        startBatchInput();
    }

    public synchronized void resume() {
        endBatchInput();
    }

    /** The word now at cursor in the field; the forms it took there are kept for learning. */
    public synchronized void updateLearningWord(final int cursor, final String word) {
        if (learningSegments == null) {
            learningSegments = new ArrayList<>();
        }
        learningCursor = cursor;
        learningWord = word;
        if (!TextUtils.isEmpty(word) && !learningSegments.contains(word)) {
            learningSegments.add(word);
        }
    }

    public synchronized boolean isLearningActive() {
        return learningSegments != null;
    }

    public synchronized boolean hasLearningData() {
        return learningSegments != null && !learningSegments.isEmpty() && !TextUtils.isEmpty(learningWord);
    }

    /** @return the forms the word took, or null before the first one */
    public synchronized List<String> getLearningSegments() {
        return learningSegments == null || learningSegments.isEmpty() ? null : learningSegments;
    }

    public synchronized int getLearningCursor() {
        return learningCursor;
    }

    public synchronized String getLearningWord() {
        return learningWord;
    }

    public synchronized void clearLearningState() {
        learningSegments = null;
        learningCursor = -1;
        learningWord = null;
    }
}
