/*
 * Supplies typed names for telemetry counters so callers pick an enum constant instead of writing
 * a string. Each constant in the two enums carries a fixed camelCase label, and that label, not
 * the constant's name, is the text that ends up in counter keys. buildKey joins an EditCounter
 * label with an InputSource label, which lets one edit counter be tallied separately per input
 * source; BackspaceRunTracker, for example, passes such a key to TelemetrySession.addCount.
 */
package com.garrobex.inputmethod.telemetry;

import com.garrobex.inputmethod.core.InputSource;

/**
 * Container for our enums that give us static-typed validation for
 * Telemetry counter names in the keyboard.
 */
public final class CounterKeys {

    /**
     * Returns the counter label, an underscore, then the source label, e.g. BACKSPACE_RUN_COUNT
     * gives "backspaceRunCount_" followed by the source's label. Nothing checks that labels are
     * unique, so two sources sharing a label would share a key. A null counter or source throws
     * NullPointerException when its getLabel is called.
     */
    public static String buildKey(EditCounter counter, InputSource source) {
        return counter.getLabel() + "_" + source.getLabel();
    }

    // Each EditCounter key is built from its label and a suffix that indicates the InputSource.
    public enum EditCounter {
        // Global editing counters
        BACKSPACE_COUNT("backspaceCount"),
        BACKSPACE_DELETE_WORD("backspaceDeleteWordCount"),
        /**
         * BackspaceRunTracker adds 1 to this counter, keyed per InputSource, each time a run ends.
         */
        BACKSPACE_RUN_COUNT("backspaceRunCount"),
        BACKSPACE_UNDO_COUNT("backspaceUndoCount"),
        BATCH_INPUT_DISTANCE("batchInputDistance"),
        COMMIT_FLOW_WORD_COUNT("commitFlowWordCount"),
        COMMIT_PICK_WORD_COUNT("commitPickWordCount"),
        COMMIT_FLOW_THROUGH_SPACE_COUNT("commitFlowThroughSpaceCount"),

        // Commit kinds
        COMMIT_KIND_TYPED_COUNT("commitKindTypedCount"),
        COMMIT_KIND_CORRECTION_COUNT("commitKindCorrectionCount"),
        COMMIT_KIND_COMPLETION_COUNT("commitKindCompletionCount"),
        COMMIT_KIND_WHITELIST_COUNT("commitKindWhitelistCount"),
        COMMIT_KIND_BLACKLIST_COUNT("commitKindBlacklistCount"),
        COMMIT_KIND_HARDCODED_COUNT("commitKindHardcodedCount"),
        COMMIT_KIND_APP_DEFINED_COUNT("commitKindAppDefinedCount"),
        COMMIT_KIND_SHORTCUT_COUNT("commitKindShortcutCount"),
        COMMIT_KIND_PREDICTION_COUNT("commitKindPredictionCount"),
        COMMIT_KIND_RESUMED_COUNT("commitKindResumedCount"),
        COMMIT_KIND_OOV_CORRECTION_COUNT("commitKindOovCorrectionCount"),
        COMMIT_KIND_EMOJI_COUNT("commitKindEmojiCount"),
        
        // Commit kind flags
        COMMIT_KIND_FLAG_POSSIBLY_OFFENSIVE_COUNT("commitKindFlagPossiblyOffensiveCount"),
        COMMIT_KIND_FLAG_EXACT_MATCH_COUNT("commitKindFlagExactMatchCount"),
        COMMIT_KIND_FLAG_DYNAMIC_PREDICTION_COUNT("commitKindFlagDynamicPredictionCount"),
        COMMIT_KIND_FLAG_CONTACTS_PREDICTION_COUNT("commitKindFlagContactsPredictionCount"),

        // Commit types
        COMMIT_TYPE_WORD_COUNT("commitTypeWordCount"),
        COMMIT_TYPE_DECIDED_WORD_COUNT("commitTypeDecidedWordCount"),

        // Currency bar and currency key
        CURRENCY_BAR_COUNT("currencyBarCount"),
        CURRENCY_KEY_PRIMARY_COUNT("currencyKeyPrimaryCount"),
        CURRENCY_KEY_SECONDARY_COUNT("currencyKeySecondaryCount"),

        // Incoming emoji from keyboard press and bar picks
        EMOJI_PREDICTED_COUNT("emojiPredictedCount"),
        EMOJI_TYPED_COUNT("emojiTypedCount"),

        // Gestures, keys and other interactions
        GESTURE_FCC_OFF_COUNT("gestureFccOffCount"),
        GESTURE_FCC_ON_COUNT("gestureFccOnCount"),
        GESTURE_SWIPE_DELETE_COUNT("gestureSwipeDeleteCount"),
        GESTURE_SWIPE_PREDICTION_COUNT("gestureSwipePredictionCount"),
        GESTURE_SWIPE_SYMBOL_COUNT("gestureSwipeSymbolCount"),
        /**
         * Labels are the reported names, so renaming a constant leaves its key unchanged, while
         * editing a label string starts a new counter.
         */
        INPUT_BOARD_INVOKE_VIA_ELLIPSIS_LONG_PRESS_COUNT("inputBoardInvokeViaEllipsisLongPressCount"),
        INVOKE_QUICK_SWITCHER_COUNT("invokeQuickSwitcherCount"),
        KEY_BACK_COUNT("keyBackCount"),
        KEY_PRESSED_COUNT("keyPressedCount"),
        /**
         * Labels are written by hand rather than derived from the constant names: this one
         * capitalises "SlideBoard", and the next one uses "Open" where its constant says OPENED,
         * so search by the label when matching reported data.
         */
        KEY_PRESSED_FROM_NUMERIC_SLIDEBOARD_COUNT("keyPressedFromNumericSlideBoardCount"),
        KEY_PRESSED_WHILE_SLIDEBOARD_OPENED_COUNT("keyPressedWhileSlideBoardOpenCount"),
        KEY_REPEAT_COUNT("keyRepeatCount"),
        PICK_SUGGESTION_FROM_BAR_COUNT("pickSuggestionFromBarCount"),
        SCROLL_COUNT("scrollCount"),
        SWITCH_TO_NEXT_SUBTYPE_COUNT("switchToNextSubtypeCount"),
        SYMBOL_COUNT("symbolCount"),
        /**
         * The semicolon closes the constant list; constants added after it will not compile, so
         * new counters go above it.
         */
        SYMBOL_KEY_COUNT("symbolKeyCount");

        /**
         * Set once per constant by the constructor and never changed, so a key built from it stays
         * stable for the life of the process.
         */
        private final String label;

        EditCounter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    };

    /**
     * Unlike EditCounter, no helper in this class appends an InputSource suffix to these labels.
     */
    public enum InputBoardCounter {
        // Telemetry for InputBoard
        INPUT_BOARD_VOICE_MODE_INVOKED_COUNT("inputBoardVoiceModeInvokedCount"),
        INPUT_BOARD_VOICE_MODE_HIDDEN_COUNT("inputBoardVoiceModeHiddenCount"),
        INPUT_BOARD_VOICE_COMMAND_BUTTON_PRESSED_COUNT("inputBoardVoiceCommandButtonPressedCount"),
        INPUT_BOARD_VOICE_DICTATION_BUTTON_PRESSED_COUNT("inputBoardVoiceDictationButtonPressedCount"),
        INPUT_BOARD_VOICE_SEARCH_BUTTON_PRESSED_COUNT("inputBoardVoiceSearchButtonPressedCount"),

        INPUT_BOARD_EMOJI_KEYBOARD_INVOKED_COUNT("inputBoardEmojiKeyboardInvokedCount"),
        INPUT_BOARD_EMOJI_KEYBOARD_HIDDEN_COUNT("inputBoardEmojiKeyboardHiddenCount"),

        INPUT_BOARD_CLIPBOARD_MODE_INVOKED_COUNT("inputBoardClipboardModeInvokedCount"),
        INPUT_BOARD_CLIPBOARD_MODE_HIDDEN_COUNT("inputBoardClipboardModeHiddenCount"),
        INPUT_BOARD_CLIPBOARD_SHARE_BUTTON_PRESSED_COUNT("inputBoardClipboardShareButtonPressedCount"),
        INPUT_BOARD_CLIPBOARD_PASTE_BUTTON_PRESSED_COUNT("inputBoardClipboardPasteButtonPressedCount"),
        INPUT_BOARD_CLIPBOARD_DELETE_BUTTON_PRESSED_COUNT("inputBoardClipboardDeleteButtonPressedCount"),

        INPUT_BOARD_FCC_MODE_INVOKED_COUNT("inputBoardFccModeInvokedCount"),
        INPUT_BOARD_FCC_MODE_HIDDEN_COUNT("inputBoardFccModeHiddenCount"),
        INPUT_BOARD_FCC_ARROW_COUNT("inputBoardFccArrowCount"),
        INPUT_BOARD_FCC_SELECTION_MODE_BUTTON_PRESSED_COUNT("inputBoardFccSelectionModeButtonPressedCount"),
        INPUT_BOARD_FCC_COPY_BUTTON_PRESSED_COUNT("inputBoardFccCopyButtonPressedCount"),
        INPUT_BOARD_FCC_PASTE_BUTTON_PRESSED_COUNT("inputBoardFccPasteButtonPressedCount"),
        INPUT_BOARD_FCC_CUT_BUTTON_PRESSED_COUNT("inputBoardFccCutButtonPressedCount"),
        INPUT_BOARD_FCC_SELECT_ALL_BUTTON_PRESSED_COUNT("inputBoardFccSelectAllButtonPressedCount"),
        /**
         * Here the constant name contains BUTTON but the label does not, another case where a
         * label cannot be rebuilt from its constant name.
         */
        INPUT_BOARD_PASSWORD_KEEPER_BUTTON_INVOKED_COUNT("inputBoardPasswordKeeperInvokedCount"),
        INPUT_BOARD_PASSWORD_KEEPER_BUTTON_HIDDEN_COUNT("inputBoardPasswordKeeperHiddenCount");

        private final String label;

        InputBoardCounter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    };
}
