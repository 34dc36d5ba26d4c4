package com.garrobex.inputmethod.keyboard.auxbar;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.KeyEvent;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.KeyCodeMapper;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.PointerSet;
import com.garrobex.inputmethod.core.settings2.InputLogic;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.inputmethod.tutorial.AccentsTutorial;
import com.garrobex.inputmethod.tutorial.TutorialManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handler for both external and onscreen key presses that are used by
 * the scrolling aux bar when displaying accented variants.
 */
public class AuxBarKeyHandler implements KeyboardView.OnKeyboardActionListener {
    private static final String LOG_TAG = "a";

    private final BlackBerryIME ime;
    private final InputLogic editor;
    private final AuxBarView barView;
    private final KeyCodeMapper accentRepository;

    /**
     * Key code, meta state and down time of the latest first press (repeat count 0). Used to
     * recognise that key's auto-repeat as a long press.
     */
    private long lastDownTime;
    private int lastKeyCode;
    private int lastMetaState;

    private String currentText;
    private String currentUpperText;
    private boolean hasUpperVariant;
    private boolean shifted;
    /**
     * Set when alternates are offered. The next commit outside a composing word then skips its
     * delete, once.
     */
    private boolean skipDelete;
    /**
     * Number of characters the next commit removes before inserting. Starts at 1 for the typed
     * character and afterwards equals the length of the last committed candidate.
     */
    private int pendingDeleteCount = 1;

    public AuxBarKeyHandler(BlackBerryIME ime, InputLogic editor, AuxBarView barView, KeyCodeMapper accentsMapper) {
        this.ime = ime;
        this.editor = editor;
        this.barView = barView;
        accentRepository = accentsMapper;
        skipDelete = false;

        barView.setOnKeyboardActionListener(this);
    }

    public boolean isBarShowing() {
        return barView != null && barView.isBarShowing();
    }

    public int getBarHeight() {
        if (barView != null && barView.isBarShowing()) {
            return barView.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public void onPress(int primaryCode) {
        ime.onPressKey(primaryCode, 0);
    }

    @Override
    public void onRelease(int primaryCode) {
        AccentsTutorial tutorial = ime.getTutorialManager().getAccentsTutorial(ime);
        if (tutorial != null) {
            tutorial.markShown(ime);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            // Commits the first item of the next page, replacing the current candidate.
            case -2:
                // The page key moves on to the next page of the bar
                commitText(barView.switchToNextKeyboard());
                break;
            case 0:
                Log.e(LOG_TAG, "onKey() invoked with null (0) codepoint");
                break;
            default:
                commitCodePoint(primaryCode);
                // A variant was selected, reset
                barView.reset();
                break;
        }
    }

    @Override
    public void onText(CharSequence text) {
        // Note that this text may be a multi character candidate.
        barView.reset();
        commitText(text);
    }

    @Override
    public void swipeLeft() {
        // Do nothing
    }

    @Override
    public void swipeRight() {
        // Do nothing
    }

    @Override
    public void swipeDown() {
        // Do nothing
    }

    @Override
    public void swipeUp() {
        // Do nothing
    }

    public void reset() {
        // Clear out the aux bar if it is showing and reset the key state
        if (isBarShowing()) {
            barView.reset();
        }

        lastKeyCode = 0;
        hasUpperVariant = false;
    }

    /**
     * Builds and shows the candidates and returns the first one to commit. The order is:
     * upper-case form if it differs, completions, alternates, then the base character unless it
     * has an upper-case form or is a currency symbol. With neither completions nor alternates,
     * nothing is shown and the upper-case form is returned.
     */
    private CharSequence buildCandidates() {
        String accentedVariant;
        if (shifted) {
            accentedVariant = currentUpperText;
        } else {
            accentedVariant = currentText;
        }

        String[] completions = accentRepository.getCompletions(accentedVariant);
        String[] alternates = null;

        if (ime.isAlternatesEnabled()) {
            alternates = accentRepository.getAlternates(accentedVariant);
        }

        if (completions == null && alternates == null) {
            // If there are no choices then choose the only one available
            return currentUpperText;
        }

        List<CharSequence> candidates = new ArrayList<CharSequence>();
        if (hasUpperVariant) {
            candidates.add(currentUpperText);
        }

        if (completions != null) {
            candidates.addAll(Arrays.asList(completions));
        }

        if (alternates != null) {
            candidates.addAll(Arrays.asList(alternates));
            skipDelete = true;
        }

        // Currency symbols can't be lowercased
        if (!hasUpperVariant && !isCurrencySymbol(currentText.codePointAt(0))) {
            candidates.add(currentText);
        }

        return barView.showItems(candidates);
    }

    private CharSequence resolveKeyText(KeyEvent event) {
        int state;

        // If we are auto repeating a key, we just played a character.
        // Use the meta state it was played with rather then the current
        // meta state since that may not match if this character was
        // resolved after the user had started a new gesture.
        if (event.getKeyCode() == lastKeyCode) {
            state = lastMetaState;
        } else {
            state = ime.getMetaState();
        }

        // Any meta bit counts as shifted.
        shifted = state != 0;
        currentText = new String(Character.toChars(event.getUnicodeChar(0)));
        currentUpperText = currentText.toUpperCase(ime.getCurrentLocale());
        hasUpperVariant = !currentUpperText.equals(currentText);

        // The key yields its shifted character directly, with no bar, only in one case. Shift must
        // be set without sym, and the character must have no upper-case form and not be a currency
        // symbol.
        if (hasUpperVariant || (state & 5) != 1 || startsWithCurrency(currentText)) {
            return buildCandidates();
        } else {
            int codePoint = event.getUnicodeChar(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
            CharSequence charSequence = new String(Character.toChars(codePoint));
            return charSequence;
        }
    }

    /**
     * Returns true when the event is consumed. A long press is the first auto-repeat (repeat count
     * 1) of the recorded press while the bar is hidden, and it opens the bar. While the bar shows,
     * repeats are swallowed and a new press closes the bar and passes through.
     */
    private boolean handleKeyDown(KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            lastKeyCode = event.getKeyCode();
            lastMetaState = ime.getMetaState();
            lastDownTime = event.getDownTime();
        }

        if (barView.isBarShowing()) {
            if (event.getRepeatCount() != 0) {
                return true;
            }

            barView.reset();
        } else {
            // Later repeats, or repeats that do not match the recorded press, are swallowed.
            if (event.getRepeatCount() > 1
                    || lastDownTime != event.getDownTime()
                    || lastKeyCode != event.getKeyCode()) {
                return true;
            }

            if (event.getRepeatCount() == 1) {
                pendingDeleteCount = 1;

                // If the key has its own text, show its characters as
                // candidates. Otherwise resolve the key's variants.
                CharSequence keyText = accentRepository.getKeyText(event);

                if (keyText != null) {
                    showCharacters(keyText);
                } else {
                    commitText(resolveKeyText(event));
                }

                return true;
            }
        }

        return false;
    }

    public boolean handleKeyEvent(KeyEvent event, int metaState) {
        // Only events from device id 0 with shift or no meta state reach the bar. Anything else
        // closes it and passes through.
        if (!hasAllowedMetaState(metaState) || event.getDeviceId() != 0) {
            reset();
            return false;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
                reset();
                return false;
        }

        if (event.isPrintingKey()) {
            return handleKeyDown(event);
        } else if (isBarShowing()) {
            reset();
        }

        return false;
    }

    public void onActionCode(int actionCode) {
        if (actionCode == Keyboard.KEYCODE_SHIFT) {
            // Handle the shift key as a case change
            toggleCase();
        } else {
            // Any other action closes the bar and lets default handling proceed
            reset();
        }
    }

    /**
     * Shows each character as its own candidate and commits the first. Null or empty text returns
     * false and leaves the bar as it is.
     */
    public boolean showCharacters(CharSequence characters) {
        if (characters == null || characters.length() < 1) {
            return false;
        }

        reset();
        pendingDeleteCount = 1;
        List<CharSequence> candidates = new ArrayList<CharSequence>();

        for (int i = 0; i < characters.length(); i++) {
            candidates.add(characters.subSequence(i, i + 1));
        }

        commitText(barView.showItems(candidates));
        return true;
    }

    public void hoverNext(boolean forward) {
        if (!isBarShowing()) {
            return;
        }

        CharSequence hoveredText = barView.getHoveredText();
        CharSequence nextHoveredText = barView.hoverNext(forward);

        // This is a reference comparison. At either end hoverNext returns the same key's text, so
        // nothing is committed again.
        if (hoveredText != nextHoveredText ) {
            commitText(nextHoveredText);
        }

        // If the accent tutorial is showing, dismiss it.
        AccentsTutorial tutorial = TutorialManager.getInstance().getAccentsTutorial(ime);

        if (tutorial != null) {
            tutorial.markDismissed(ime);
        }
    }

    public void toggleCase() {
        // Only characters with an upper case variant can toggle case
        if (!isBarShowing() || !hasUpperVariant) {
            return;
        }

        // Rebuilds the list in the other case, and the new first candidate replaces the current
        // one.
        shifted = !shifted;
        commitText(buildCandidates());
    }

    private void commitCodePoint(int codePoint) {
        commitText(new String(Character.toChars(codePoint)));
    }

    /**
     * Replaces the last inserted candidate, pendingDeleteCount characters long, with text inside
     * one batch edit. Null is ignored.
     */
    private void commitText(CharSequence text) {
        if (text == null) {
            return;
        }

        // Begin a batch edit
        editor.connection.beginBatchEdit();

        boolean requestTextReplacement;

        // Case 1: If we are composing, then grab the word we are currently
        //         composing and delete off the variant that we typed, then
        //         reinsert the word followed by the selected character
        if (editor.composer.hasText()) {
            requestTextReplacement = false;
            String composing = editor.composer.getText();
            PointerSet pointerSet = editor.composer.getPointers();

            // Clamped so the substring below cannot have a negative end.
            if (pendingDeleteCount > composing.length()) {
                Log.e(LOG_TAG, "replaceAccentedVariant, cannot delete some characters from a "
                               + "composing word");
                pendingDeleteCount = composing.length();
            }

            // If we are deleting back to a single character (which should
            // always be the case for accents), then just request a delete
            if ((composing.length() - pendingDeleteCount) <= 1 && editor.canDelete()) {
                // Sends one delete per pending character through the normal input path.
                for (int i = 0; i < pendingDeleteCount; i++) {
                    ime.onCodeInput(-5, -1, false);
                }

                if (editor.composer.getText().length() == 0) {
                    // Deleting has caused us to leave composing mode so reset the settings
                    editor.composer.reset();
                }
            } else {
                CharSequence replacement;

                // Korean composing goes through the Hangul builder
                if (LocaleUtils2.isCurrentKorean()) {
                    // The Hangul builder drops one symbol, not pendingDeleteCount characters.
                    NuanceSdkHolder.getSdk().clearOneSymbol();
                    replacement = NuanceSdkHolder.getSdk().buildHangul();
                } else {
                    replacement = composing.subSequence(0, composing.length() - pendingDeleteCount);
                }

                if (replacement.length() > 0) {
                    int[] codes = StringUtils.toCodePointArray(replacement);
                    int[] alternatives = ime.getAlternatives(codes);
                    editor.composer.setKeysWithFlags(codes, alternatives, pointerSet.getIntentionals());
                } else {
                    editor.composer.reset();
                }
            }
        } else {
            requestTextReplacement = true;

            // Case 2: Not composing, so delete the committed character that
            //         was typed before inserting the variant
            if (pendingDeleteCount != 1) {
                Log.e(LOG_TAG, "replaceAccentedVariant, tried to delete some committed characters");
            }

            if (!skipDelete){
                ime.onCodeInput(-5, -1, false);
            } else {
                skipDelete = false;
            }
        }

        // At this point we are committed to composing the text
        InputEvent2 textEvent = InputEvent2.newTextEvent(text, -1);
        InputEvent2 suggestionEvent = InputEvent2.newSuggestionEvent(textEvent);

        editor.composer.processKey(suggestionEvent);
        String composing = editor.composer.getText();
        editor.connection.setComposingText(composing, 1);

        // If we were not composing when we entered this code then commit
        // the text that was just composed.
        if (requestTextReplacement) {
            // Outside a composing word, the candidate is committed at once rather than left
            // composing.
            editor.commitTyped(SettingsManager.getInstance().getCurrent(),
                                   "",
                                   InputSource.UNKNOWN);
        }

        // End the batch edit
        editor.connection.endBatchEdit();
        ime.postUpdate(1);
        // The next candidate replaces this one. Committing "ça" makes the next commit remove 2
        // characters.
        pendingDeleteCount = text.length();
        ime.broadcastAction("com.garrobex.inputmethod.TYPED_ALT_CHAR_CKB", null);
    }

    private boolean startsWithCurrency(String text) {
        return isCurrencySymbol(text.codePointAt(0));
    }

    private boolean isCurrencySymbol(int codePoint) {
        return Character.getType(codePoint) == Character.CURRENCY_SYMBOL;
    }

    private boolean hasAllowedMetaState(int metaState) {
        // We are allowing shift (case toggling), or no state (value of 0) through the filter
        metaState &= 0xf;

        return (metaState == KeyEvent.META_SHIFT_ON || metaState == 0);
    }
}
