/*
 * Tracks which layout is active (alphabet, VKB or PKB symbols, emoji or menu) and the shift state,
 * and turns key, swipe and editor events into layout switches that it asks its host to carry out
 * through KeyboardCallbacks. The host feeds events in through handleKeyCode, onKeyPressed,
 * handleFunctionKey, handleKeyEvent, onSwitchKeyUp and the swipe and repeat entry points. Each of
 * these updates the shared layout flags, the switchState value and the three modifier key states.
 * startInput must run before any paging, because it sets the page counts used as modulo bases, and
 * it applies at most once the snapshot written by saveKeyboardState. Shift changes go through
 * applyShiftMode and setShiftLatch, which update KeyboardShiftState and call the host only when
 * the visible shift changes outside symbols.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.util.Log;

import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

import java.util.Locale;

public final class KeyboardStateMachine {
    // ── Logging ───────────────────────────────────────────────────────
    private static final String logTag = "ak";

    // ── Modifier key states ───────────────────────────────────────────
    private ShiftKeyState shiftKey = new ShiftKeyState("Shift");
    /**
     * The symbol key and the symbol-paging key are separate SymbolKeyState instances, so each
     * keeps its own press and chording state, read by handleSymbolKey and cycleSymbolPage.
     */
    private SymbolKeyState symbolKey = new SymbolKeyState("Symbol");
    private SymbolKeyState symbolPagingKey = new SymbolKeyState("SymbolPaging");

    // ── Current layout state ──────────────────────────────────────────
    private boolean alphabetActive;
    /**
     * setSymbolsPage, resetToAlphabet and enterEmoji each raise one of these flags and clear the
     * rest; enterMenu raises only menuActive.
     */
    private boolean symbolsActive;
    private boolean emojiActive;
    private boolean menuActive;
    private int symbolPage;
    /**
     * symbolPageMax and pkbSymbolPageMax are the VKB and PKB page counts set in startInput. They
     * serve as modulo bases when paging wraps and as last-page bounds for swipes and edge tests.
     */
    private int symbolPageMax;
    private int pkbSymbolPageMax;

    // ── Momentary switch state ────────────────────────────────────────
    private int switchState = SWITCH_ALPHA;
    /**
     * Values of switchState. handleKeyEvent, onKeyPressed and handleKeyCode move between them,
     * onSwitchKeyUp acts on the momentary ones, and switchStateName turns them into text for
     * toString.
     */
    private static final int SWITCH_ALPHA = 0;
    private static final int SWITCH_SYMBOL_BEGIN = 1;
    private static final int SWITCH_SYMBOL = 2;
    private static final int SWITCH_SYMBOL_AFTER_SPACE = 3;
    private static final int SWITCH_MOMENTARY_ALPHA_SYMBOL = 4;
    private static final int SWITCH_MOMENTARY_SYMBOL_MORE = 5;
    private static final int SWITCH_MOMENTARY_ALPHA_SHIFT = 6;

    // ── Action tracking ───────────────────────────────────────────────
    private int lastActionType = 1;

    // ── Symbols mode flags ────────────────────────────────────────────
    private int symbolsCustomMode = 0;
    /**
     * Custom modes for VKB and PKB symbols, taking the values 0, 1 or 2. They come from
     * getSymbolsType, getPkbDisplayType or the PKB listener, and are compared with the previous
     * modes to compute the restore type.
     */
    private int pkbCustomMode = 0;
    /**
     * Field initializers run in textual order, so these copy the initial 0. After that they change
     * only when a symbols keyboard is shown with showChangeKey true.
     */
    private int vkbPreviousMode = symbolsCustomMode;
    private int pkbPreviousMode = pkbCustomMode;
    /**
     * Records whether the last VKB or PKB symbols keyboard was shown with its change key.
     * handleKeyEvent and the PKB listener redraw page 0 only while these flags hold.
     */
    private boolean vkbCustomSymbols = false;
    private boolean pkbCustomSymbols = false;

    // ── State kept while symbols are shown ────────────────────────────
    private boolean shiftedBeforeSymbols;
    /**
     * setSymbolsPage, enterMenu and enterEmoji clear the live lock, so shiftedBeforeSymbols
     * carries it across the trip and the return path re-latches it. savedSymbolPage is the page to
     * reopen when symbols come back.
     */
    private int savedSymbolPage;

    // ── Keyboard / shift tracking ─────────────────────────────────────
    private KeyboardShiftState shiftState = new KeyboardShiftState();
    /**
     * Fetched once in the constructor; a null source means PKB shift events never reach this
     * machine.
     */
    private KeyEventSource keyEventSource;
    /**
     * Set by handleShiftRelease from hasPendingInput and consumed once by handleShiftKey, which
     * then skips its normal release rules.
     */
    private boolean keyHandled;
    /**
     * Set when handleShiftKey unshifts a short shift release. The next shift press with pending
     * input then latches. Every alphabet shift release clears it first.
     */
    private boolean autoShiftPending;

    // ── Saved state restored on the next input start ──────────────────
    private final SavedState savedState = new SavedState();
    // ── Callback host ─────────────────────────────────────────────────
    private final KeyboardCallbacks callbacks;
    // ── Active key ────────────────────────────────────────────────────
    private int activeKeyCode;
    // ── Package name of the current input target ──────────────────────
    private String currentPackage;

    // ── Analytics ─────────────────────────────────────────────────────
    private KeyboardTelemetry analytics;

    // ── Callback Interface ────────────────────────────────────────────
    /**
     * Callbacks that the state machine invokes on its host.
     */
    public interface KeyboardCallbacks {
        // ── Keyboard view interaction ─────────────────────────────────
        void showVkbSymbolsKeyboard(int page, boolean forItem, boolean restore, int type);
        void showPkbSymbolsKeyboard(int page, boolean forItem, boolean restore, int type);
        void finishKeyboardSwitch();
        void resetShiftState();
        void setShiftLatched(boolean latched);
        void beginKeyboardSwitch();
        /**
         * A true value sends this class down its PKB symbols path instead of the VKB one.
         */
        boolean isKeyboardShown();
        void clearComposition();
        void enterEmojiPalettes();
        boolean isAutoCorrectActive();
        void updateCandidates(int lastKey, int code);
        void hideCandidates();
        void clearKeyboardStateAlt();
        boolean hasPendingInput();

        // ── Menu ──────────────────────────────────────────────────────
        void openUnifiedMenu();

        // ── Capability queries ────────────────────────────────────────
        boolean isVkbPagingEnabled();
        boolean isVkbCyclicEnabled();
        boolean isPkbPagingEnabled();
        boolean isPkbCyclicEnabled();

        // ── PKB state ─────────────────────────────────────────────────
        int getPkbStateCode();
        /**
         * Read only once, in the constructor.
         */
        KeyEventSource getKeyEventSource();

        // ── Actions ───────────────────────────────────────────────────
        void prepareCustomSymbols();
        void notifySymbolsExit();
        void notifyInput();

        // ── Shift state callbacks ─────────────────────────────────────
        void showShiftMode();
        void showCapsLock();
        void enableShiftLock();
        void enableShiftLockAfter();
    }

    // ── Constructor ───────────────────────────────────────────────────
    public KeyboardStateMachine(KeyboardCallbacks callbacks,
                                KeyboardTelemetry analytics) {
        this.callbacks = callbacks;
        // A value of -1 means the editor forces no shift type; isRecapitalizing,
        // handleShiftRelease and handleShiftKey all test for it.
        activeKeyCode = -1;
        this.analytics = analytics;

        // Wire up the PKB shift-mode listener
        keyEventSource = this.callbacks.getKeyEventSource();
        // The listener is attached only when the host supplies a source.
        if (keyEventSource != null) {
            keyEventSource.setKeyEventListener(new KeyEventSource.KeyEventListener() {
                @Override
                public void onShiftLocked() {
                    // Acts only while symbols are shown. It sets PKB mode 2, but redraws page 0
                    // with the change key only if the previously shown mode was 0 and custom
                    // symbols are up, so a repeated lock does not redraw.
                    if (symbolsActive) {
                        setPkbCustomMode(2);
                        if (pkbPreviousMode == 0 && pkbCustomSymbols) {
                            showPkbSymbols(0, true, true);
                        }
                    }
                }

                @Override
                public void onShiftToggled() {
                    if (symbolsActive) {
                        // Toggles between 0 and 1; any non-zero mode, including 2 from a lock,
                        // goes to 0.
                        if (pkbCustomMode == 0) {
                            setPkbCustomMode(1);
                        } else {
                            setPkbCustomMode(0);
                        }
                        // Redraws only if the custom PKB page is showing; otherwise the new mode
                        // waits for the next showPkbSymbols call with the change key.
                        if (pkbCustomSymbols) {
                            showPkbSymbols(0, true, true);
                        }
                    }
                }
            });
        }
    }
    // ── Input session start ───────────────────────────────────────

    /** Begin a new input session for the given package. */
    public void startInput(int autoCapsState, int recapitalizeState,
                           Locale locale, int restoreFlags, String packageName) {
        // Clears held-key and lock state first so nothing from the previous session carries into
        // the restore below.
        shiftState.setShiftLocked(false);
        shiftedBeforeSymbols = false;
        savedSymbolPage = 0;
        shiftKey.onRelease();
        symbolKey.onRelease();
        symbolPagingKey.onRelease();
        lastActionType = 1;

        // Base page count: 3 for a Chinese locale, 2 for any other.
        if (LocaleUtils2.isChinese(locale)) {
            symbolPageMax = 3;
        } else {
            symbolPageMax = 2;
        }

        // pkbSymbolPageMax must be computed before symbolPageMax is bumped, or it would also gain
        // the VKB extra page. Example: a non-Chinese locale with only VKB paging on leaves PKB at
        // 2 and raises VKB to 3.
        pkbSymbolPageMax = hasPkbPages() ? symbolPageMax + 1 : symbolPageMax;
        symbolPageMax = hasVkbPages() ? symbolPageMax + 1 : symbolPageMax;

        // Restore the saved keyboard state if applicable
        restoreKeyboardState(autoCapsState, recapitalizeState, restoreFlags);

        // Read by enterAlphabetMode to choose which reset variant to use.
        currentPackage = packageName;
    }

    // ── Saving and restoring keyboard state ───────────────────────
    public void saveKeyboardState(int lastNonPrintableCode) {
        // The snapshot is read back once by restoreKeyboardState on the next startInput, provided
        // the same code is passed there as restoreFlags.
        SavedState saved = savedState;
        saved.isAlphabet = alphabetActive;
        saved.isEmoji = emojiActive;
        saved.isMenu = menuActive;
        saved.isSymbols = symbolsActive;
        saved.isKeyboardShown = callbacks.isKeyboardShown();
        if (alphabetActive) {
            saved.isShiftLocked = shiftState.isShiftLocked();
            // shiftMode is 2 when automatic, 1 when manually shifted or locked, and 0 otherwise.
            // The lock itself goes into isShiftLocked, which takes priority on restore.
            saved.shiftMode = shiftState.isAutomaticShifted() ? 2
                    : (shiftState.isShiftedOrShiftLocked() ? 1 : 0);
        } else {
            // Outside alphabet the live lock has been cleared, so the lock remembered before
            // symbols is saved instead. shiftMode keeps whatever value it had before in this
            // branch, and symbolPage keeps its old value in the alphabet branch.
            saved.isShiftLocked = shiftedBeforeSymbols;
            saved.symbolPage = symbolPage;
        }

        saved.lastNonPrintableCode = lastNonPrintableCode;
        saved.isValid = true;
    }

    private void restoreKeyboardState(int autoCapsState,
                                      int recapitalizeState,
                                      int restoreFlags) {
        SavedState saved = savedState;
        // A saved state survives only if restoreFlags equals the code passed to saveKeyboardState.
        if (differsFromSavedCode(restoreFlags)) {
            saved.isValid = false;
        }

        // Branch order sets precedence: alphabet first, then emoji, menu and symbols. An invalid
        // snapshot falls back to alphabet.
        if (!saved.isValid || saved.isAlphabet) {
            resetToAlphabet(autoCapsState, recapitalizeState);
        } else if (saved.isEmoji) {
            callbacks.enterEmojiPalettes();
        } else if (saved.isMenu) {
            enterMenu();
        } else if (saved.isSymbols) {
            // isKeyboardShown at save time picks PKB or VKB symbols; the edge test decides whether
            // the change key is shown.
            if (saved.isKeyboardShown) {
                showPkbSymbols(saved.symbolPage, true, isEdgePkbPage(saved.symbolPage));
            } else {
                showVkbSymbols(saved.symbolPage, true, isEdgeVkbPage(saved.symbolPage));
            }
        } else {
            // A valid snapshot with every layout flag false is logged and treated as alphabet.
            Log.e(logTag,
                    "Invalid keyboard state onRestoreKeyboardState: saved="
                            + saved + " " + this);
            resetToAlphabet(autoCapsState, recapitalizeState);
        }

        // Shift is applied only from a valid snapshot and only after the layout is set, because
        // setShiftLatch ignores calls unless alphabetActive is true.
        if (!saved.isValid) {
            return;
        }
        // Invalidated here so a snapshot is applied at most once.
        saved.isValid = false;
        if (saved.isAlphabet) {
            setShiftLatch(saved.isShiftLocked);
            if (!saved.isShiftLocked) {
                // A saved lock wins; only without a lock is the saved 0, 1 or 2 applied again.
                applyShiftMode(saved.shiftMode);
            }
        } else {
            shiftedBeforeSymbols = saved.isShiftLocked;
        }
    }

    /**
     * Target types are 0 unshift, 1 manual, 2 automatic, and 4 manual shift plus
     * enableShiftLockAfter. Any other value changes nothing but still reports the latch. Types 0
     * to 2 notify the host only when the type changes outside symbols; type 4 notifies whenever
     * symbols are not shown.
     */
    private void applyShiftMode(int targetShiftType) {
        // Compute current shift type from state
        int currentShiftType;
        // The first matching check wins, so a plain lock yields 3. Because 3 is never a handled
        // target, a lock always counts as a change for targets 0 to 2.
        if (shiftState.isAutomaticShifted()) {
            currentShiftType = 2;
        } else if (shiftState.isManualShifted()) {
            currentShiftType = 1;
        } else if (shiftState.isShiftLocked()) {
            currentShiftType = 3;
        } else {
            currentShiftType = 0;
        }

        switch (targetShiftType) {
            case 0:
                shiftState.setShifted(false);
                if (targetShiftType != currentShiftType && !symbolsActive) {
                    callbacks.resetShiftState();
                }
                break;
            case 1:
                shiftState.setShifted(true);
                if (targetShiftType != currentShiftType && !symbolsActive) {
                    callbacks.showShiftMode();
                }
                break;
            case 2:
                shiftState.setAutomaticShifted();
                if (targetShiftType != currentShiftType && !symbolsActive) {
                    callbacks.showCapsLock();
                }
                break;
            case 4:
                shiftState.setShifted(true);
                if (!symbolsActive) {
                    callbacks.enableShiftLockAfter();
                }
                break;
            default:
                break;
        }
        // The latch is reported even when no visual callback fired.
        callbacks.setShiftLatched(shiftState.isShiftedOrShiftLocked());
    }

    private void setShiftLatch(boolean latched) {
        // Ignored outside alphabet. This is why callers run resetToAlphabet before re-latching a
        // remembered lock.
        if (!alphabetActive) {
            return;
        }
        // Enables the lock when latching from unlocked or from a lock that is shifted. Example:
        // locked and lock-shifted with latched=true still calls enableShiftLock.
        if (latched && (!shiftState.isShiftLocked() || shiftState.isShiftLockShifted())
                && !symbolsActive) {
            callbacks.enableShiftLock();
        }
        if (!latched && shiftState.isShiftLocked()) {
            if (!symbolsActive) {
                callbacks.resetShiftState();
            }
        }
        shiftState.setShiftLocked(latched);
    }

    /**
     * Toggles between alphabet and VKB symbols. From alphabet it saves the lock, picks the VKB
     * mode from the shift state and reopens savedSymbolPage with forSwipe true. From any other
     * layout it saves the page, resets to alphabet and re-latches a remembered lock.
     * lastActionType becomes 1 either way.
     */
    private void resumeSymbols(int autoCapsState, int recapitalizeState) {
        lastActionType = 1;
        if (alphabetActive) {
            shiftedBeforeSymbols = shiftState.isShiftLocked();
            setVkbSymbolsMode(getSymbolsType());
            int page = savedSymbolPage;
            showVkbSymbols(page, true, isEdgeVkbPage(page));
        } else {
            savedSymbolPage = symbolPage;
            resetToAlphabet(autoCapsState, recapitalizeState);
            if (shiftedBeforeSymbols) {
                setShiftLatch(true);
            }
            shiftedBeforeSymbols = false;
        }
    }

    /**
     * The same toggle as resumeSymbols, except that lastActionType becomes 0, symbols open with
     * forSwipe false, and the return to alphabet uses the reset variant chosen by autocorrect.
     * Because it tests symbolsActive, from emoji or menu it opens symbols instead of returning.
     */
    private void handleSymbolsKeyRelease(int autoCapsState, int recapitalizeState) {
        lastActionType = 0;
        if (symbolsActive) {
            savedSymbolPage = symbolPage;
            if (callbacks.isAutoCorrectActive()) {
                resetToAlphabetAfterSymbols(autoCapsState, recapitalizeState);
            } else {
                resetToAlphabet(autoCapsState, recapitalizeState);
            }
            // Re-latching has to follow the reset, since the reset is what sets alphabetActive for
            // setShiftLatch.
            if (shiftedBeforeSymbols) {
                setShiftLatch(true);
            }
            shiftedBeforeSymbols = false;
        } else {
            shiftedBeforeSymbols = shiftState.isShiftLocked();
            setVkbSymbolsMode(getSymbolsType());
            int page = savedSymbolPage;
            showVkbSymbols(page, false, isEdgeVkbPage(page));
        }
    }

    private void enterAlphabetMode(int autoCapsState, int recapitalizeState) {
        if (alphabetActive) {
            return;
        }
        savedSymbolPage = symbolPage;
        // For one specific target package with autocorrect active, the alternate reset is used;
        // every other case uses resetToAlphabet.
        if ("com.citibanamex.banamexmobile".equals(currentPackage)
                && callbacks.isAutoCorrectActive()) {
            resetToAlphabetAfterSymbols(autoCapsState, recapitalizeState);
        } else {
            resetToAlphabet(autoCapsState, recapitalizeState);
        }
        if (shiftedBeforeSymbols) {
            setShiftLatch(true);
        }
        shiftedBeforeSymbols = false;
    }

    /**
     * Wraps with modulo: with symbolPageMax 3, page 2 goes to 0. symbolPageMax is 0 until
     * startInput runs, and the modulo would then throw ArithmeticException.
     */
    private void nextSymbolPage() {
        int nextPage = (symbolPage + 1) % symbolPageMax;
        showVkbSymbols(nextPage, true, isEdgeVkbPage(nextPage));
    }

    /**
     * Makes alphabet the only active layout, ends any momentary switch and editor-forced shift,
     * and refreshes candidates. Callers pass their autoCaps and recapitalize values as lastKey and
     * code.
     */
    private void resetToAlphabet(int lastKey, int code) {
        callbacks.resetShiftState();
        alphabetActive = true;
        symbolsActive = false;
        emojiActive = false;
        menuActive = false;
        symbolPage = 0;
        activeKeyCode = -1;
        switchState = SWITCH_ALPHA;
        callbacks.updateCandidates(lastKey, code);
        analytics.logViewChanged(KeyboardTelemetry.ViewType.ALPHABET, "");
    }

    /**
     * Changes the same state as resetToAlphabet, but calls clearKeyboardStateAlt instead of
     * resetShiftState.
     */
    private void resetToAlphabetAfterSymbols(int lastKey, int code) {
        callbacks.clearKeyboardStateAlt();
        alphabetActive = true;
        symbolsActive = false;
        emojiActive = false;
        menuActive = false;
        symbolPage = 0;
        activeKeyCode = -1;
        switchState = SWITCH_ALPHA;
        callbacks.updateCandidates(lastKey, code);
        analytics.logViewChanged(KeyboardTelemetry.ViewType.ALPHABET, "");
    }

    /**
     * Only menuActive is raised here. The lock is parked in shiftedBeforeSymbols and cleared, as
     * it is on the way into emoji.
     */
    private void enterMenu() {
        callbacks.openUnifiedMenu();
        menuActive = true;
        activeKeyCode = -1;
        shiftedBeforeSymbols = shiftState.isShiftLocked();
        shiftState.setShiftLocked(false);
        analytics.logViewChanged(KeyboardTelemetry.ViewType.UNIFIED_INPUT_MENU, "");
    }

    private void showPkbSymbols(int page, boolean forSwipe, boolean showChangeKey) {
        Logger2.debug(logTag, "setPKBSymbolsKeyboard " + page);

        int pkbRestoreType = 0;
        if (showChangeKey) {
            // The restore type must be computed before pkbPreviousMode is updated below, because
            // it compares the current mode with the previous one.
            pkbRestoreType = computePkbCustomType();
            pkbCustomSymbols = true;
        } else {
            pkbCustomSymbols = false;
        }

        callbacks.showPkbSymbolsKeyboard(page, forSwipe, showChangeKey, pkbRestoreType);

        if (showChangeKey) {
            // The mode is recorded only when the change key is shown, so the next custom show
            // reports 0 unless the mode has changed since.
            pkbPreviousMode = pkbCustomMode;
        }

        setSymbolsPage(page);
        String viewName = Integer.toString(page) + (showChangeKey ? "-custom" : "");
        analytics.logViewChanged(KeyboardTelemetry.ViewType.PKB_SYMBOLS, viewName);
    }

    /**
     * The VKB counterpart of showPkbSymbols, using symbolsCustomMode and vkbPreviousMode in the
     * same order.
     */
    private void showVkbSymbols(int page, boolean forSwipe, boolean showChangeKey) {
        Logger2.debug(logTag, "setSymbolsKeyboard " + page);

        int restoreType = 0;
        if (showChangeKey) {
            vkbCustomSymbols = true;
            restoreType = computeVkbCustomType();
        } else {
            vkbCustomSymbols = false;
        }

        callbacks.showVkbSymbolsKeyboard(page, forSwipe, showChangeKey, restoreType);

        if (showChangeKey) {
            vkbPreviousMode = symbolsCustomMode;
        }

        setSymbolsPage(page);
        String viewName = Integer.toString(page) + (showChangeKey ? "-custom" : "");
        analytics.logViewChanged(KeyboardTelemetry.ViewType.VKB_SYMBOLS, viewName);
    }

    /**
     * Returns 1 when the mode became non-zero since the last custom show, 2 when it went back to
     * 0, and 0 otherwise. Example: previous 0 and current 2 give 1; previous 1 and current 0 give
     * 2; previous 1 and current 2 give 0.
     */
    private int computeVkbCustomType() {
        if (symbolsCustomMode != 0) {
            return (vkbPreviousMode == 0) ? 1 : 0;
        } else {
            return (vkbPreviousMode != 0) ? 2 : 0;
        }
    }

    /**
     * Applies the same rule to the PKB modes.
     */
    private int computePkbCustomType() {
        if (pkbCustomMode != 0) {
            return (pkbPreviousMode == 0) ? 1 : 0;
        } else {
            return (pkbPreviousMode != 0) ? 2 : 0;
        }
    }

    /**
     * Clears the live lock and starts the switch at SYMBOL_BEGIN. Callers that need the lock save
     * it in shiftedBeforeSymbols before calling this.
     */
    private void setSymbolsPage(int page) {
        alphabetActive = false;
        symbolsActive = true;
        menuActive = false;
        emojiActive = false;
        symbolPage = page;
        shiftState.setShiftLocked(false);
        switchState = SWITCH_SYMBOL_BEGIN;
    }

    /**
     * Calls no host callback and logs nothing. The lock goes into shiftedBeforeSymbols so that a
     * later enterAlphabetMode re-latches it.
     */
    public void enterEmoji() {
        alphabetActive = false;
        symbolsActive = false;
        menuActive = false;
        emojiActive = true;
        activeKeyCode = -1;
        shiftedBeforeSymbols = shiftState.isShiftLocked();
        shiftState.setShiftLocked(false);
    }

    /**
     * Key-down handling: any code except -1 first clears the host's composition. For -1, which
     * handleFunctionKey later routes to handleShiftKey, this method runs handleShiftRelease.
     */
    public void handleKeyCode(int lastNonPrintableCode, boolean isLongPress,
                              int autoCapsState, int recapitalizeState) {
        if (lastNonPrintableCode != -1) {
            callbacks.clearComposition();
        }
        switch (lastNonPrintableCode) {
            case -16:
            case -2:
                break;
            case -15:
                pressSymbolPagingKey();
                break;
            case -9:
            case -8:
                nextSymbolPage();
                break;
            case -3:
                onSymbolPagingAction(autoCapsState, recapitalizeState);
                break;
            case -1:
                handleShiftRelease();
                break;
            default:
                // In SYMBOL_BEGIN, any other code except space (32) or newline (10) makes the
                // switch momentary, so onSwitchKeyUp later toggles the layout back.
                if (switchState == SWITCH_SYMBOL_BEGIN
                        && !isSpaceOrNewline(lastNonPrintableCode)) {
                    switchState = SWITCH_MOMENTARY_ALPHA_SYMBOL;
                }

                shiftKey.onOtherKeyPressed();
                symbolKey.onOtherKeyPressed();
                symbolPagingKey.onOtherKeyPressed();

                // Typing in symbols after a swipe-started action (types 1 or 2) sets the type to
                // 0, which makes isSwitchActive false.
                if (symbolsActive
                        && (lastActionType == 1
                        || lastActionType == 2)) {
                    lastActionType = 0;
                }

                // A one-shot shift (automatic, or manual with the shift key releasing) is dropped
                // after a short key press in alphabet, except when autoCapsState is 4096.
                if (!isLongPress && alphabetActive
                        && autoCapsState != 4096
                        && (shiftState.isAutomaticShifted()
                        || (shiftState.isManualShifted() && shiftKey.isReleasing()))) {
                    callbacks.resetShiftState();
                }
                break;
        }
    }

    public void onKeyPressed(int lastNonPrintableCode,
                             int autoCapsState, int recapitalizeState) {
        switch (lastNonPrintableCode) {
            case 59:
            case 60:
            case 62:
                break;
            case 63:
                // In the momentary state, code 63 returns to alphabet. Otherwise, if the keyboard
                // is shown, it records lastActionType 2.
                if (switchState == SWITCH_MOMENTARY_ALPHA_SYMBOL) {
                    enterAlphabetMode(autoCapsState, recapitalizeState);
                    break;
                }
                if (callbacks.isKeyboardShown()) {
                    lastActionType = 2;
                }
                break;
            case 67:
                if (switchState == SWITCH_SYMBOL_AFTER_SPACE) {
                    switchState = SWITCH_MOMENTARY_ALPHA_SYMBOL;
                }
                break;
            default:
                // For any other code, SYMBOL_BEGIN advances to SYMBOL, MOMENTARY_ALPHA_SYMBOL
                // stays as it is, and every other state, ALPHA included, becomes momentary.
                switch (switchState) {
                    case SWITCH_SYMBOL_BEGIN:
                        switchState = SWITCH_SYMBOL;
                        break;
                    case SWITCH_MOMENTARY_ALPHA_SYMBOL:
                        break;
                    default:
                        switchState = SWITCH_MOMENTARY_ALPHA_SYMBOL;
                        break;
                }
        }
    }

    /**
     * Key-up counterpart of handleKeyCode, dispatching the shift, symbol, paging and space codes.
     */
    public void handleFunctionKey(int lastNonPrintableCode,
                                  boolean isLongPress,
                                  int autoCapsState, int recapitalizeState) {
        switch (lastNonPrintableCode) {
            case -15:
                cycleSymbolPage();
                break;
            case 32:
                handleSpaceKey(isLongPress, autoCapsState, recapitalizeState);
                break;
            case -3:
                handleSymbolKey(isLongPress, autoCapsState, recapitalizeState);
                break;
            case -2:
                // Toggles the lock: not locked gives true, locked but lock-shifted gives true, and
                // a plain lock gives false.
                setShiftLatch(!shiftState.isShiftLocked()
                        || shiftState.isShiftLockShifted());
                break;
            case -1:
                handleShiftKey(isLongPress, autoCapsState, recapitalizeState);
                break;
            default:
                break;
        }
    }

    /**
     * Long presses change nothing. A short space with symbols or emoji open and isKeyboardShown
     * false returns to alphabet, wrapped in begin/finish calls so the host switches views in one
     * step.
     */
    private void handleSpaceKey(boolean isLongPress,
                                int autoCapsState, int recapitalizeState) {
        if (!isLongPress) {
            shiftKey.onOtherKeyPressed();
            symbolKey.onOtherKeyPressed();
            symbolPagingKey.onOtherKeyPressed();
            if ((symbolsActive || emojiActive) && !callbacks.isKeyboardShown()) {
                callbacks.beginKeyboardSwitch();
                resetToAlphabet(autoCapsState, recapitalizeState);
                callbacks.finishKeyboardSwitch();
            }
        }
    }

    /**
     * Marks the symbol key as pressed and sets the SYMBOL state, so handleKeyEvent applies its
     * SYMBOL rule to the next key.
     */
    private void onSymbolPagingAction(int autoCapsState, int recapitalizeState) {
        symbolKey.onPress();
        switchState = SWITCH_SYMBOL;
    }

    private void handleSymbolKey(boolean isLongPress,
                                 int autoCapsState, int recapitalizeState) {
        // A short tap that is not chording resets savedSymbolPage to 0, so symbols open on the
        // first page. Chording or a long press keeps the last page.
        if (symbolKey.isChording()) {
            handleSymbolsKeyRelease(autoCapsState, recapitalizeState);
        } else {
            if (!isLongPress) {
                savedSymbolPage = 0;
            }
            handleSymbolsKeyRelease(autoCapsState, recapitalizeState);
        }
        symbolKey.onRelease();
    }

    public void setActiveKeyCode(int activeKeyCode, int shiftType) {
        this.activeKeyCode = shiftType;
        updateShiftForInput(activeKeyCode, shiftType);
    }

    /**
     * Does nothing when alphabet is already active.
     */
    public void onSwitchTap(int autoCapsState, int recapitalizeState) {
        enterAlphabetMode(autoCapsState, recapitalizeState);
    }

    /**
     * Maps an editor shift type to an applyShiftMode target: 2 becomes automatic, 3 becomes target
     * 4, and anything else, 1 included, unshifts.
     */
    private void applyShiftKey(int keyCode) {
        switch (keyCode) {
            case 2:
                applyShiftMode(2);
                break;
            case 3:
                applyShiftMode(4);
                break;
            default:
                applyShiftMode(0);
                break;
        }
    }

    /**
     * Acts only in alphabet. A recapitalize value other than -1 forces that shift. Otherwise shift
     * changes only while the shift key is releasing and is neither locked nor ignoring: a non-zero
     * autoCaps gives automatic, chording gives manual, and no chording unshifts.
     */
    private void updateShiftForInput(int autoCapsState,
                                     int recapitalizeState) {
        if (!alphabetActive) {
            return;
        }
        if (-1 != recapitalizeState) {
            applyShiftKey(recapitalizeState);
        } else if (shiftKey.isReleasing()) {
            if (shiftState.isShiftLocked()
                    || shiftKey.isIgnoring()) {
                return;
            }
            if (shiftKey.isReleasing() && autoCapsState != 0) {
                applyShiftMode(2);
            } else {
                int targetShiftType = shiftKey.isChording()
                        ? 1 : 0;
                applyShiftMode(targetShiftType);
            }
        }
    }

    /**
     * Runs on code -1 from handleKeyCode unless the editor forces a shift type. With pending input
     * it records keyHandled so handleShiftKey skips its rules once, and latches if shift was
     * manual or an unshift is pending. Without pending input it hides candidates and moves the
     * shift key into a pressed state.
     */
    private void handleShiftRelease() {
        if (-1 != activeKeyCode) {
            return;
        }
        if (alphabetActive) {
            keyHandled = callbacks.hasPendingInput();
            if (!keyHandled) {
                callbacks.hideCandidates();
            }
            if (keyHandled) {
                if (shiftState.isManualShifted()
                        || autoShiftPending) {
                    setShiftLatch(true);
                }
            } else if (shiftState.isShiftLocked()) {
                // For a locked shift, the key is pressed and target 4 applies a manual shift plus
                // enableShiftLockAfter.
                shiftKey.onPress();
                applyShiftMode(4);
            } else if (shiftState.isAutomaticShifted()) {
                // An automatic shift becomes manual before the key is marked pressed.
                applyShiftMode(1);
                shiftKey.onPress();
            } else if (shiftState.isShiftedOrShiftLocked()) {
                // When already shifted, the press is marked as happening on a shifted state;
                // handleShiftKey tests this to unshift on a short release.
                shiftKey.onPressOnShifted();
            } else {
                applyShiftMode(1);
                shiftKey.onPress();
            }
        }
    }

    public boolean isShiftKeyPressing() {
        return shiftKey.isPressing();
    }

    public boolean isShiftKeyPressingOnShifted() {
        return shiftKey.isPressingOnShifted();
    }

    public boolean isShiftKeyReleasing() {
        return shiftKey.isReleasing();
    }

    private void pressSymbolPagingKey() {
        symbolPagingKey.onPress();
    }

    /**
     * Steps to the next page on whichever keyboard is current, wrapping with the matching count,
     * then releases the paging key. Example: PKB shown, pkbSymbolPageMax 3, page 2 goes to 0.
     */
    private void cycleSymbolPage() {
        if (callbacks.isKeyboardShown()) {
            int nextPage = (symbolPage + 1) % pkbSymbolPageMax;
            showPkbSymbols(nextPage, true, isEdgePkbPage(nextPage));
        } else {
            int nextPage = (symbolPage + 1) % symbolPageMax;
            showVkbSymbols(nextPage, true, isEdgeVkbPage(nextPage));
        }
        symbolPagingKey.onRelease();
    }

    /**
     * Release side of shift; an editor-forced type applies directly. In alphabet, the first
     * matching rule decides: chording unshifts; a long press latches a shifted lock or, on a
     * manual shift, starts MOMENTARY_ALPHA_SHIFT; a short release keeps a lock that is not
     * lock-shifted while the key is pressing; other short releases unlatch a lock;
     * shifted-at-press or manual-from-automatic short releases unshift and set autoShiftPending.
     * Outside alphabet, a chording shift pages symbols.
     */
    private void handleShiftKey(boolean isLongPress,
                                int autoCapsState, int recapitalizeState) {
        if (-1 != activeKeyCode) {
            applyShiftKey(activeKeyCode);
        } else if (alphabetActive) {
            boolean wasAlreadyLatched = shiftState.isShiftLocked();
            // Cleared on every alphabet release, so a pending unshift lasts only until the next
            // shift press.
            autoShiftPending = false;
            if (keyHandled) {
                keyHandled = false;
            } else {
                if (shiftKey.isChording()) {
                    applyShiftMode(0);
                    shiftKey.onRelease();
                    callbacks.updateCandidates(autoCapsState, recapitalizeState);
                    // This early return releases the key itself, because the final onRelease below
                    // is skipped.
                    return;
                }
                if (shiftState.isShiftLockShifted() && isLongPress) {
                    setShiftLatch(true);
                } else if (shiftState.isManualShifted() && isLongPress) {
                    switchState = SWITCH_MOMENTARY_ALPHA_SHIFT;
                } else if (wasAlreadyLatched && !shiftState.isShiftLockShifted()
                        && (shiftKey.isPressing() || shiftKey.isPressingOnShifted())
                        && !isLongPress) {
                    // Shift lock stays as it is.
                } else if (wasAlreadyLatched && !shiftKey.isIgnoring()
                        && !isLongPress) {
                    setShiftLatch(false);
                } else if (shiftState.isShiftedOrShiftLocked()
                        && shiftKey.isPressingOnShifted() && !isLongPress) {
                    applyShiftMode(0);
                    autoShiftPending = true;
                } else if (shiftState.isManualShiftedFromAutomaticShifted()
                        && shiftKey.isPressing() && !isLongPress) {
                    applyShiftMode(0);
                    autoShiftPending = true;
                } else {
                    if ((shiftState.isManualShifted()
                            || shiftState.isShiftLocked())
                            && shiftKey.isIgnoring()
                            && !isLongPress) {
                        applyShiftMode(0);
                        autoShiftPending = true;
                    }
                }
            }
        } else {
            if (shiftKey.isChording()) {
                nextSymbolPage();
            }
        }
        shiftKey.onRelease();
    }

    /**
     * When the switch key is released, MOMENTARY_ALPHA_SYMBOL toggles the layout back through
     * resumeSymbols, MOMENTARY_SYMBOL_MORE steps a page, and MOMENTARY_ALPHA_SHIFT returns to
     * alphabet. Any other state leaves the layout unchanged.
     */
    public void onSwitchKeyUp(int autoCapsState, int recapitalizeState) {
        switch (switchState) {
            case SWITCH_MOMENTARY_ALPHA_SYMBOL:
                resumeSymbols(autoCapsState, recapitalizeState);
                break;
            case SWITCH_MOMENTARY_SYMBOL_MORE:
                nextSymbolPage();
                break;
            case SWITCH_MOMENTARY_ALPHA_SHIFT:
                resetToAlphabet(autoCapsState, recapitalizeState);
                break;
            default:
                break;
        }
    }

    /**
     * Called after a key has been handled. It first advances switchState from that key, then acts
     * on printable keys or on layout-changing codes.
     */
    public void handleKeyEvent(int lastNonPrintableCode,
                               int autoCapsState, int recapitalizeState) {
        switch (switchState) {
            case SWITCH_SYMBOL_BEGIN:
                if (emojiActive) {
                    break;
                }
                // In SYMBOL_BEGIN, a printable non-space key or -4 settles into SYMBOL and keeps
                // the symbols layout, while -3 makes the switch momentary. With emoji active the
                // state does not move.
                if (!isSpaceOrNewline(lastNonPrintableCode)
                        && (KeyCodes.isPrintable(lastNonPrintableCode)
                        || lastNonPrintableCode == -4)) {
                    switchState = SWITCH_SYMBOL;
                } else if (lastNonPrintableCode == -3) {
                    switchState = SWITCH_MOMENTARY_ALPHA_SYMBOL;
                }
                break;
            case SWITCH_SYMBOL:
                // After one key in SYMBOL, a space moves to AFTER_SPACE and any other key moves
                // the state to ALPHA without changing the layout.
                if (lastNonPrintableCode == 32) {
                    switchState = SWITCH_SYMBOL_AFTER_SPACE;
                } else {
                    switchState = SWITCH_ALPHA;
                }
                break;
            case SWITCH_SYMBOL_AFTER_SPACE:
                // After a space, a letter typed outside alphabet returns to alphabet and forgets
                // the page. Any other code except -1 makes the switch momentary.
                if (Character.isAlphabetic(lastNonPrintableCode)
                        && !alphabetActive) {
                    resumeSymbols(autoCapsState, recapitalizeState);
                    savedSymbolPage = 0;
                } else if (lastNonPrintableCode != -1) {
                    switchState = SWITCH_MOMENTARY_ALPHA_SYMBOL;
                }
                break;
            case SWITCH_MOMENTARY_ALPHA_SYMBOL:
                if (lastNonPrintableCode == -3) {
                    // In the momentary state, -3 ends it: ALPHA if alphabet is showing, or
                    // SYMBOL_BEGIN if symbols are.
                    switchState = alphabetActive
                            ? SWITCH_ALPHA : SWITCH_SYMBOL_BEGIN;
                } else if (lastNonPrintableCode == 32) {
                    switchState = SWITCH_SYMBOL_AFTER_SPACE;
                }
                break;
            case SWITCH_MOMENTARY_SYMBOL_MORE:
                if (lastNonPrintableCode == -1) {
                    switchState = SWITCH_SYMBOL_BEGIN;
                }
                break;
            default:
                break;
        }

        // Reopen custom symbols after any printable key is handled
        if (KeyCodes.isPrintable(lastNonPrintableCode)) {
            // In symbols, a printable key either reopens custom VKB symbols, or drops PKB custom
            // mode 1 to 0 and redraws. Outside symbols, the shift follows autoCaps and
            // recapitalize.
            if (symbolsActive) {
                if (vkbCustomSymbols) {
                    reopenCustomSymbols();
                } else if (pkbCustomSymbols && pkbCustomMode == 1) {
                    setPkbCustomMode(0);
                    callbacks.prepareCustomSymbols();
                    showPkbSymbols(0, true, true);
                }
            } else {
                updateShiftForInput(autoCapsState, recapitalizeState);
            }
            callbacks.notifyInput();
        } else {
            switch (lastNonPrintableCode) {
                // Beyond the plain alphabet reset that several codes share, -43 also tells the
                // host that symbols were left.
                case -43:
                    resetToAlphabet(autoCapsState, recapitalizeState);
                    callbacks.notifySymbolsExit();
                    break;
                case -40:
                case -39:
                case -37:
                case -25:
                case -24:
                case -14:
                    resetToAlphabet(autoCapsState, recapitalizeState);
                    break;
                case -23:
                    enterMenu();
                    break;
                case -11:
                    callbacks.enterEmojiPalettes();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True for lastActionType values 1, 2 and 3; only typing in symbols or a symbol-key release
     * sets it to 0.
     */
    public boolean isSwitchActive() {
        return lastActionType != 0;
    }

    public void handleSwipeSwitch(int autoCapsState, int recapitalizeState,
                                  boolean isVkbSwipe, boolean isForward) {
        // In symbols, a swipe advances one page and leaves symbols from the last page. Example:
        // PKB with pkbSymbolPageMax 3 exits from page 2 and goes from page 1 to page 2. Leaving
        // the PKB also clears the keyboard override and notifies the host.
        if (symbolsActive) {
            if (callbacks.isKeyboardShown()) {
                if (symbolPage == pkbSymbolPageMax - 1) {
                    KeyboardDetector.setKeyboardOverride(false);
                    resumeSymbols(autoCapsState, recapitalizeState);
                    callbacks.notifySymbolsExit();
                    savedSymbolPage = 0;
                } else {
                    showPkbSymbols(symbolPage + 1, true,
                            isEdgePkbPage(symbolPage + 1));
                }
            } else if (symbolPage == symbolPageMax - 1) {
                resumeSymbols(autoCapsState, recapitalizeState);
                savedSymbolPage = 0;
            } else {
                showVkbSymbols(symbolPage + 1, false,
                        isEdgeVkbPage(symbolPage + 1));
            }
        } else {
            // From any other layout, forward opens PKB page 0 with its mode taken from the PKB
            // state code, and backward opens VKB page 0 with its mode taken from shift. The change
            // key shows only when paging and cycling are both on.
            if (isForward) {
                setPkbCustomMode(getPkbDisplayType());
                showPkbSymbols(0, true, hasPkbPages() && isPkbCyclic());
            } else {
                setVkbSymbolsMode(getSymbolsType());
                showVkbSymbols(0, false, hasVkbPages() && isVkbCyclic());
            }
            // A VKB swipe records 2 for forward and 3 for backward, so onRepeatKey knows to leave
            // symbols.
            if (isVkbSwipe) {
                lastActionType = isForward ? 2 : 3;
            }
        }
    }

    /**
     * Leaves symbols only after a swipe action recorded as 2 or 3, and resets the saved page to 0.
     */
    public void onRepeatKey(int autoCapsState, int recapitalizeState) {
        if ((lastActionType == 2
                || lastActionType == 3)
                && symbolsActive) {
            resumeSymbols(autoCapsState, recapitalizeState);
            savedSymbolPage = 0;
        }
    }

    /**
     * Returns the live object, so changes made by callers act on this machine's shift state.
     */
    public KeyboardShiftState getShiftState() {
        return shiftState;
    }

    public boolean isAlphabetMode() {
        return alphabetActive;
    }

    /** True while the editor set a shift type directly (setActiveKeyCode with a type, not -1). */
    public boolean isRecapitalizing() {
        return activeKeyCode != -1;
    }

    /** True while the alphabet is shifted automatically, at the start of a sentence. */
    public boolean isAutoCapEnabled() {
        return shiftState.isAutomaticShifted();
    }

    /**
     * Mapped mode: symbols shown as a popup over the physical keyboard, whose keys then type the
     * symbols mapped on screen.
     */
    public boolean isMappedMode() {
        return symbolsActive && callbacks.isKeyboardShown();
    }

    /** The physical keyboard's input mode, read from its state code. */
    public Lexicon getLexicon() {
        // A new Lexicon is built on each call from the host's current state code.
        return new Lexicon(callbacks.getPkbStateCode());
    }

    public boolean isPredictiveModeLocked() {
        return getLexicon().isPredictive();
    }

    /**
     * Input mode of the physical keyboard by its state code: 5 classic (a modifier pending),
     * 1 predictive (shift on), 3 numeric (caps lock, alt keys), 7 numeric and locked.
     */
    public static final class Lexicon {
        private final int stateCode;

        Lexicon(int stateCode) {
            this.stateCode = stateCode;
        }

        public boolean isClassic() {
            return stateCode == 5;
        }

        public boolean isPredictive() {
            return stateCode == 1;
        }

        public boolean isNumeric() {
            return stateCode == 3 || stateCode == 7;
        }

        public boolean isNumericLocked() {
            return stateCode == 7;
        }
    }

    /**
     * Returns 1 for a manual or automatic shift, 2 for a plain lock and 0 otherwise. Callers read
     * it before setSymbolsPage clears the lock.
     */
    private int getSymbolsType() {
        if (shiftState.isManualShifted()
                || shiftState.isAutomaticShifted()) {
            return 1;
        }
        return shiftState.isShiftLocked() ? 2 : 0;
    }

    private void setVkbSymbolsMode(int symbolsMode) {
        symbolsCustomMode = symbolsMode;
    }

    public boolean isSymbolsActive() {
        return symbolsActive;
    }

    public boolean isCustomSymbols() {
        return symbolsCustomMode == 1;
    }

    /** The custom page of the touch symbols is shown. */
    public boolean isVkbCustomSymbolsShown() {
        return symbolsActive && vkbCustomSymbols;
    }

    private void setPkbCustomMode(int mode) {
        pkbCustomMode = mode;
    }

    private boolean hasVkbPages() {
        return callbacks.isVkbPagingEnabled();
    }

    private boolean isVkbCyclic() {
        return callbacks.isVkbCyclicEnabled();
    }

    private boolean hasPkbPages() {
        return callbacks.isPkbPagingEnabled();
    }

    private boolean isPkbCyclic() {
        return callbacks.isPkbCyclicEnabled();
    }

    /**
     * The edge page is 0 when cycling, the last page when not, and there is none without paging.
     * Example: with symbolPageMax 3, non-cyclic makes page 2 true and cyclic makes page 0 true.
     */
    public boolean isEdgeVkbPage(int page) {
        return hasVkbPages()
                ? (isVkbCyclic() ? page == 0
                : page == symbolPageMax - 1) : false;
    }

    public boolean isEdgePkbPage(int page) {
        return hasPkbPages()
                ? (isPkbCyclic() ? page == 0
                : page == pkbSymbolPageMax - 1) : false;
    }

    /**
     * PKB state codes 1 and 5 map to mode 1, codes 3 and 7 to mode 2, and any other code to 0.
     */
    private int getPkbDisplayType() {
        int pkbType = callbacks.getPkbStateCode();
        switch (pkbType) {
            case 1:
            case 5:
                return 1;
            case 3:
            case 7:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Acts only in VKB mode 1. It sets mode 0 and reshows page 0 with the change key, so
     * computeVkbCustomType returns 2 if the previously shown mode was non-zero.
     */
    private void reopenCustomSymbols() {
        if (isCustomSymbols()) {
            setVkbSymbolsMode(0);
            showVkbSymbols(0, false, true);
        }
    }

    /**
     * Returns null for any type outside 0 to 2, which string concatenation in SavedState.toString
     * prints as "null".
     */
    static String shiftTypeName(int shiftType) {
        switch (shiftType) {
            case 0:
                return "UNSHIFT";
            case 1:
                return "MANUAL";
            case 2:
                return "AUTOMATIC";
            default:
                return null;
        }
    }

    private static boolean isSpaceOrNewline(int lastKey) {
        return lastKey == 32
                || lastKey == 10;
    }

    /**
     * Returns null for any value that is not one of the switch constants.
     */
    private static String switchStateName(int state) {
        switch (state) {
            case SWITCH_ALPHA:
                return "ALPHA";
            case SWITCH_SYMBOL_BEGIN:
                return "SYMBOL-BEGIN";
            case SWITCH_SYMBOL:
                return "SYMBOL";
            case SWITCH_SYMBOL_AFTER_SPACE:
                return "SYMBOL-AFTER-SPACE";
            case SWITCH_MOMENTARY_ALPHA_SYMBOL:
                return "MOMENTARY-ALPHA-SYMBOL";
            case SWITCH_MOMENTARY_SYMBOL_MORE:
                return "MOMENTARY-SYMBOL-MORE";
            case SWITCH_MOMENTARY_ALPHA_SHIFT:
                return "MOMENTARY-ALPHA_SHIFT";
            default:
                return null;
        }
    }

    // ── SavedState ────────────────────────────────────────────────────
    /** Snapshot of the keyboard state, restored on the next input start. */
    static final class SavedState {
        /**
         * Guards every other field. saveKeyboardState sets it; restoreKeyboardState clears it
         * after use or when the code does not match.
         */
        public boolean isValid;
        public boolean isAlphabet;
        public boolean isShiftLocked;
        public boolean isEmoji;
        public boolean isMenu;
        public boolean isSymbols;
        public boolean isKeyboardShown;
        public int shiftMode;
        public int symbolPage;
        /**
         * Compared with restoreFlags on the next startInput; a snapshot that was never saved holds
         * 0.
         */
        public int lastNonPrintableCode;

        @Override
        public String toString() {
            if (!isValid) {
                return "INVALID";
            }
            if (isAlphabet) {
                return isShiftLocked
                        ? "ALPHABET_SHIFT_LOCKED"
                        : "ALPHABET_"
                        + KeyboardStateMachine.shiftTypeName(shiftMode);
            }
            if (isEmoji) {
                return "EMOJI";
            }
            if (isMenu) {
                return "MENU";
            }
            return "SYMBOLS_" + symbolPage;
        }
    }

    /**
     * Public so a caller can test whether a given code would discard the snapshot.
     */
    public boolean differsFromSavedCode(int lastNonPrintableCode) {
        return lastNonPrintableCode != savedState.lastNonPrintableCode;
    }

    /**
     * Debug text: the shift state in alphabet or the page otherwise, plus the three modifier keys,
     * both page counts and the switch state.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[keyboard=");
        sb.append(alphabetActive
                ? shiftState.toString()
                : "symbolPage=" + symbolPage);
        sb.append(" shift=").append(shiftKey);
        sb.append(" symbol=").append(symbolKey);
        sb.append(" symbolPagingKey=").append(symbolPagingKey);
        sb.append(" symbolPageMax=").append(symbolPageMax);
        sb.append(" pkbSymbolPageMax=").append(pkbSymbolPageMax);
        sb.append(" switch=").append(switchStateName(switchState));
        sb.append("]");
        return sb.toString();
    }
}
