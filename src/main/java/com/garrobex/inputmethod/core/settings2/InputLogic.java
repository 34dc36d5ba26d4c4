package com.garrobex.inputmethod.core.settings2;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.SuggestionSpan;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;

import com.garrobex.basl.BlackBerryTokenizer;
import com.garrobex.inputmethod.clipboard.ClipboardReader;
import com.garrobex.inputmethod.compat.CursorAnchorInfoCompatWrapper;
import com.garrobex.inputmethod.compat.SuggestionSpanCompat;
import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.ComposingText;
import com.garrobex.inputmethod.core.CompositionBuffer;
import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.Dictionary;
import com.garrobex.inputmethod.core.DictionaryManager;
import com.garrobex.inputmethod.core.EditorConnection;
import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.PrevWordsInfo;
import com.garrobex.inputmethod.core.StringPairBuffer;
import com.garrobex.inputmethod.core.Suggestion;
import com.garrobex.inputmethod.core.SuggestionFetcher;
import com.garrobex.inputmethod.core.enterprise.EnterpriseUtils;
import com.garrobex.inputmethod.core.settings.LanguageSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SuggestionOptions;
import com.garrobex.inputmethod.core.suggestions.SuggestionStripView;
import com.garrobex.inputmethod.core.utils.AsyncResultHolder;
import com.garrobex.inputmethod.core.utils.EmojiUtils;
import com.garrobex.inputmethod.core.utils.GraphemeUtils;
import com.garrobex.inputmethod.core.utils.InputModeUtils;
import com.garrobex.inputmethod.core.utils.InputTypeUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LanguageUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.core.utils.TextLevelState;
import com.garrobex.inputmethod.core.utils.WordRange;
import com.garrobex.inputmethod.event.Event;
import com.garrobex.inputmethod.event.InputTransaction;
import com.garrobex.inputmethod.keyboard.arrowbar.ArrowKeyListener;
import com.garrobex.inputmethod.keyboard.CommitHighlighter;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.MainKeyboardView;
import com.garrobex.inputmethod.rules.InputRuleEngine;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.tutorial.CustomSymbolsTutorial;
import com.garrobex.inputmethod.tutorial.DeleteWordTutorial;
import com.garrobex.inputmethod.tutorial.DeleteWordTutorial2;
import com.garrobex.inputmethod.tutorial.WordCompletionKeyTutorial;
import com.garrobex.nuanceshim.NuanceSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class InputLogic implements NuanceSDK.AutoCommitCallbackHandler, ArrowKeyListener {
  /**
   * Tag passed to every Log and Logger2 call in this class.
   */
  private static final String TAG = "a";
  /**
   * Code point of the space character; it is compared with event code points, with the character
   * before the cursor and with the separator handling in handleSeparatorEvent.
   */
  private static final int SPACE_KEY = 32;

  /** The current batch input and suggestion state. */
  private CurrentState currentState = CurrentState.EMPTY;
  /** The current suggestion strip. */
  public Candidates currentSuggestions = Candidates.EMPTY;
  /** The last list of suggestions presented */
  public Candidates lastSuggestions = Candidates.EMPTY;
  /**
   * Draws the highlight over a reverted word; the constructor gives it a listener that forwards
   * taps on the highlighted text to the IME. It is reset whenever the cursor moves or input
   * restarts, so a stale highlight does not survive an edit.
   */
  private final CommitHighlighter commitHighlighter;
  /** An InputAPI wrapper class */
  public final EditorConnection connection;
  /** The last committed word, kept so that it can be reverted */
  public Suggestion pendingWordInfo = Suggestion.EMPTY;
  /**
   * Decision state handed to composer.commitCandidate on every candidate commit; commitCandidate
   * clears it unless the committed selection was auto-inserted, so it only builds up across a run
   * of auto-inserted candidates.
   */
  public StringPairBuffer decisionState = new StringPairBuffer();
  /** An IME object */
  private final BlackBerryIME ime;
  /**
   * Recapitalization tracker; onStartInput invalidates it, and getCurrentRecapitalizeState reads
   * its level only while it is valid and its range matches the current selection.
   */
  private final TextLevelState wordTracker = new TextLevelState();
  /**
   * The composing word. Whether it has text decides most branches below: characters extend it,
   * separators commit it, and backspace edits it before touching the field.
   */
  public final ComposingText composer;
  /** true = shift key pending; false = shift key not pending */
  private boolean shiftPending = false;
  /** true while backspace is held down; false otherwise */
  private boolean backspaceHeld = false;
  /**
   * keyHash values of hardware keys recorded as down and not yet released, used to tell a repeat
   * of a key pressed here from a repeat of a key this class never saw go down.
   */
  private final TreeSet<Long> pressedKeys = new TreeSet<>();
  private final SuggestionStripView suggestionsView;
  /** Set after a picked word has been committed together with its separator. */
  private boolean pickedWordWithSpace = false;
  /** Set when the separator after a picked word is already in the text. */
  private boolean separatorAlreadyPresent = false;
  /**
   * Given to the connection in onStartInput; updateInlineCompositionMode turns it on or off
   * according to the setting and the field's input type.
   */
  private final BatchHandler batchHandler = new BatchHandler(this);
  /**
   * Used only in email fields with smart space: a hardware backspace sets it when the character
   * left before the cursor is '@' or '.', a hardware space then passes through unconverted, and
   * any other event that is not a space clears it.
   */
  private boolean autoSpaceState = false;
  /**
   * Must be set through setTelemetry before events arrive, because emoji, symbol, backspace and
   * commit counts are recorded through it without a null check.
   */
  private KeyboardTelemetry telemetry;
  private final DictionaryManager dictionaryManager;
  /** Set to true when user manually picks a suggestion and a separator follows it. */
  private boolean isManualPick;
  /** Set to true while the composing text shows the auto-correction indicator. */
  private boolean isAutoCorrectionIndicatorOn;
  /**
   * Setting flag and input type seen at the last reconfiguration in updateInlineCompositionMode;
   * the batch handler and composition observer are reconfigured only when either value changes.
   */
  boolean cachedDisplayFlag = false;
  int cachedInputType = -2;
  /**
   * Null until onStartInput creates it; commitChosenWord and commitCandidate reset it without a
   * null check, so words must not be committed before onStartInput.
   */
  private InputRuleEngine inputRuleEngine;
  /**
   * Text committed by onTextInput; a backspace deletes it whole while the text before the cursor
   * still ends with it, and any event that is not keycode -5 clears it.
   */
  private String lastCommittedWord;
  /**
   * Copied from nuanceConvertsPreviousWord in onTextInput; when true, backspace does not delete
   * lastCommittedWord as a block.
   */
  private boolean isBatchCommit;
  /**
   * Space and punctuation state carried to the next event as InputTransaction.spaceState: 0 after
   * most input, 1 after a double-space period, 2 after a punctuation swap with the space, 3 after
   * a space or a picked word, and 4 when batch input starts after a word or after punctuation that
   * is usually followed by a space.
   */
  private int lastActionType;
  /**
   * Timestamp at which the double-space window opened; cancelDoubleSpacePeriodTimer sets it to 0.
   */
  private long lastInputTime;
  /**
   * Caps-mode tracker value captured on the first backspace of a run (keysSinceReset 0 or 1), then
   * compared with the current value by shouldHandleBackspace for each repeat.
   */
  private int keyTracker = 0;
  /**
   * Timestamp of the previous onEvent, used to end a backspace run when more than 200 ms pass
   * between keys.
   */
  private long lastKeyTime;
  /**
   * Number of whole words deleted so far by the current held backspace in handleRepeatedBackspace.
   */
  private int swipeCounter;
  /**
   * Value of keysSinceReset at which handleRepeatedBackspace next deletes a whole word; 0 means
   * the run has not started.
   */
  private int swipeThreshold;
  /**
   * Backspaces counted in the current run, from hardware or software sources only; onEvent sets it
   * back to 0 on any other key or a pause of more than 200 ms.
   */
  private int keysSinceReset;
  public final SuggestionFetcher suggestionFetcher;
  public final CompositionBuffer compositionBuffer;

  public InputLogic(final BlackBerryIME ime, final SuggestionStripView suggestionsView,
      final DictionaryManager dictionaryManager) {
    this.ime = ime;
    // The tap listener first lets the IME handle the tapped decorator text and then refreshes its
    // state, in that order.
    commitHighlighter = new CommitHighlighter(new CommitHighlighter.Listener() {
      @Override
      public void onTextTapped(final String text) {
        InputLogic.this.ime.onDecoratorTapped(text);
        InputLogic.this.ime.refreshAfterDecoratorTap();
      }
    });
    // Registers this instance so that text the SDK auto-commits reaches onAutoCommit and is
    // written straight to the field.
    NuanceSdkHolder.getSdk().setAutoCommitCallbackHandler(this);
    this.suggestionsView = suggestionsView;

    // The composer shares the same SDK instance that onStartInput and resetEntireInputState clear.
    composer = new ComposingText(NuanceSdkHolder.getSdk());
    compositionBuffer = new CompositionBuffer();

    connection = new EditorConnection(ime);
    currentState = CurrentState.EMPTY;

    suggestionFetcher = new SuggestionFetcher(dictionaryManager);
    this.dictionaryManager = dictionaryManager;

    inputRuleEngine = null;
    isManualPick = false;
    isBatchCommit = false;
  }

  /**
   * Prepare logic object for a new input.
   * <p>
   * This should be called when starting to edit a new text field.
   *
   * @param enterprisePackageName the package name handed to the composer
   * @param settings the settings of the IME
   */
  public void onStartInput(final String enterprisePackageName, final KeyboardSettings settings) {
    // Clears the state of the previous field in order: composition buffer and keyboard state
    // first, then the composer with its package name, then the SDK and all backspace and space
    // counters, so nothing from the old field leaks into the new one.
    lastCommittedWord = null;
    resetCompositionBuffer(true);

    composer.setPackageName(enterprisePackageName);
    resetComposingState(true);

    NuanceSdkHolder.getSdk().clear();
    keysSinceReset = 0;
    keyTracker = 0;
    swipeCounter = 0;
    swipeThreshold = 0;
    lastActionType = 0;
    wordTracker.invalidate();
    currentSuggestions = Candidates.EMPTY;
    lastSuggestions = Candidates.EMPTY;
    connection.setBatchHandler(batchHandler);
    connection.reloadTextCache();
    cancelDoubleSpacePeriodTimer();

    // CurrentState.EMPTY is a shared sentinel: on the first start, or after stopInput swapped it
    // back in, a fresh state is created; otherwise the existing one is reset in place.
    final CurrentState empty = CurrentState.EMPTY;
    final CurrentState state = currentState;
    if (empty == state) {
      currentState = new CurrentState(ime, this);
    } else {
      state.reset();
    }

    // Cursor updates feed onUpdateCursorAnchorInfo, which positions the commit highlighter.
    connection.requestCursorUpdates(true, true);
    commitHighlighter.reset();
    // A new rule engine is created per field, so rule state from the previous field is dropped.
    inputRuleEngine = new InputRuleEngine();
    isManualPick = false;
  }

  public void restartInput(final String enterprisePackageName, final KeyboardSettings settings) {
    // Runs finishInput first so that composing text is finished in place before the new start
    // clears the composer.
    finishInput();
    onStartInput(enterprisePackageName, settings);
  }

  public void finishComposing(final KeyboardSettings settings) {
    // A composing word is committed as typed with an empty separator inside one batch edit; with
    // no composing word, only a pending composition buffer is flushed.
    if (composer.hasText()) {
      connection.beginBatchEdit();
      commitTyped(settings, "", InputSource.INTERNAL);
      connection.endBatchEdit();
    } else {
      flushCompositionBuffer();
    }
  }

  /**
   * Called on the editor to tell it that it has lost focus so it can clean up.
   */
  public void finishInput() {
    // Finishing the composing text before the resets leaves the typed text in the field instead of
    // discarding it.
    if (composer.hasText() || compositionBuffer.isActive()) {
      connection.finishComposingText();
      compositionBuffer.reset();
      composer.reset();
    }

    resetComposingState(true);
    connection.clearCache();
    currentState.reset();
    currentSuggestions = Candidates.EMPTY;
    resetBatchHandler();
  }

  /**
   * Called on the editor to tell it that its input view is no longer associated to the logic.
   */
  public void stopInput() {
    // The field is switched to the sentinel before the old state is destroyed, so later calls see
    // EMPTY and the next onStartInput builds a new state.
    final CurrentState state = currentState;
    currentState = CurrentState.EMPTY;

    state.destroy();
    dictionaryManager.releaseDictionaries();
  }

  /**
   * Commits the text of an event as a whole.
   */
  public InputTransaction onTextInput(final KeyboardSettings settings, final Event event, final int composition,
      final boolean nuanceConvertsPreviousWord, final BlackBerryIME.UiHandler listener) {
    // Commits any composing word with its auto-correction, drops a leading period that would
    // repeat one already before the cursor, adds an automatic space when the last action asked for
    // one, then commits the text in the same batch edit.
    isManualPick = false;
    final String text = event.getTextToCommit().toString();
    final InputTransaction transaction = new InputTransaction(settings, event, SystemClock.uptimeMillis(),
        lastActionType, getActualCapsMode(settings, composition));
    connection.beginBatchEdit();

    // A composing word is committed with its auto-correction. The incoming text is committed after
    // it below.
    if (composer.hasText()) {
      commitCurrentAutoCorrection(settings, "", listener, InputSource.INTERNAL);
    } else {
      resetComposingState(true);
    }

    listener.postUpdateSuggestionStrip(1);

    // For example, text ".com" typed right after "example." is committed as "com".
    final String processedWord = removeDuplicatePeriod(text);

    // lastActionType 4 is set when batch input started after a word, so the incoming text gets a
    // space in front of it.
    if (4 == lastActionType) {
      insertAutomaticSpaceIfAllowed(settings, InputSource.INTERNAL);
    }

    connection.commitText(processedWord, 1);
    connection.endBatchEdit();

    lastActionType = 0;
    lastCommittedWord = processedWord;
    // Remembered so that a backspace right after this commit can delete the text as a block unless
    // the SDK converts the previous word.
    isBatchCommit = nuanceConvertsPreviousWord;
    transaction.markContentsAffected();
    transaction.requireShiftUpdate(1);

    return transaction;
  }

  /**
   * Suggests adding the word to the dictionary only for entries of kind 0 or 10 that the
   * dictionary manager does not accept as valid words.
   */
  private boolean isAddToDictionaryCandidate(final Candidates.SuggestionEntry candidateInfo) {
    return (candidateInfo.isKindOf(0) || candidateInfo.isKindOf(10))
        && !dictionaryManager.isValidWord(candidateInfo.word, true);
  }

  /**
   * The picked word has its markers stripped (which may delete a character before the cursor),
   * single punctuation from a punctuation strip is treated as a typed key, and kind 6 entries are
   * committed as editor completions. Other picks are committed with the dictionary's separator,
   * and the state is then set so that a following space or punctuation pick behaves as after a
   * picked word.
   */
  public InputTransaction onPickSuggestion(final KeyboardSettings settings, final Candidates.SuggestionEntry candidateInfo,
      final BlackBerryIME.InputState dimensions, final int composition, final BlackBerryIME.UiHandler listener,
      final InputSource inputSource) {
    final Candidates suggestions = currentSuggestions;

    final String sourceWord = stripCorrectionMarkers(candidateInfo.word);

    cancelDoubleSpacePeriodTimer();

    // A one-character pick from the punctuation strip is replayed through onEvent as if the key
    // had been typed, so separators and spacing follow the typed-key rules.
    if (sourceWord.length() == 1 && suggestions.isPunctuation()) {
      return onEvent(settings, Event.createCharacterEvent(candidateInfo), dimensions, InputSource.UNKNOWN,
          composition, listener);
    }

    if (EmojiUtils.isEmoji(sourceWord)) {
      telemetry.getSessionTracker().recordEmojiPredicted(inputSource);
    }

    final Event event = Event.createSuggestionPickedEvent(candidateInfo);
    final InputTransaction transaction = new InputTransaction(settings, event, SystemClock.uptimeMillis(),
        lastActionType, dimensions.getCapsMode());
    transaction.markContentsAffected();

    connection.beginBatchEdit();

    // Kind 6 entries carry a CompletionInfo from the editor; they clear both suggestion lists and
    // the strip and go through commitCompletion instead of the word commit path.
    if (candidateInfo.isKindOf(6)) {
      currentSuggestions = Candidates.EMPTY;
      lastSuggestions = Candidates.EMPTY;
      suggestionsView.clear();

      transaction.requireShiftUpdate(1);
      resetComposingState(true);
      connection.commitCompletion(candidateInfo.completionInfo);
      connection.endBatchEdit();

      return transaction;
    }

    final String separator;

    // The separator comes from the main dictionary's suffix for the preceding text plus the word;
    // before the dictionary is ready a single space is used.
    if (dictionaryManager.isMainDictionaryReady()) {
      separator = dictionaryManager.getMainDictionary().getSuffixString(connection.getPrecedingText() + sourceWord);
    } else {
      separator = " ";
    }

    final boolean offerAddToDictionary = isAddToDictionaryCandidate(candidateInfo);
    // When the field already holds the separator right after the cursor, commitChosenWord skips
    // writing it and commits the word with cursor position 2, which puts the cursor one character
    // past the inserted text.
    separatorAlreadyPresent = connection.isFollowedBy(separator);

    final boolean shouldUpdateSuggestions;

    // Locales that use candidate commits go through commitCandidate, whose result decides whether
    // the strip is refreshed; the word path always refreshes it.
    if (InputModeUtils.usesCandidateCommit(CoreSession.getInstance().getCurrentLocale())) {
      shouldUpdateSuggestions = commitCandidate(settings, candidateInfo, Suggestion.CommitType.MANUAL_PICK,
          inputSource, transaction, listener, separator);
    } else {
      commitChosenWord(settings, sourceWord, Suggestion.CommitType.MANUAL_PICK, separator, inputSource);
      shouldUpdateSuggestions = true;
    }

    // Lets tryPerformDoubleSpacePeriod remove two spaces when the picked word's space is followed
    // by another typed space.
    pickedWordWithSpace = true;
    connection.endBatchEdit();

    pendingWordInfo.deactivate();
    // The commit ended on its separator's space: punctuation picked next swaps with it.
    lastActionType = 3;
    transaction.requireShiftUpdate(1);

    // The add-to-dictionary hint takes the strip's place, so no suggestion update is posted in
    // that case.
    if (offerAddToDictionary) {
      suggestionsView.showAddToDictionaryHint(sourceWord);
    } else if (shouldUpdateSuggestions) {
      listener.postUpdateSuggestionStrip(0);
    }

    return transaction;
  }

  /**
   * Returns false without changes for the update echoing an edit this class made itself.
   * Otherwise, with no selection and suggestions on, the composition is kept when the cursor did
   * not move while composing or the composer accepts the move (for example moving from 5 to 3
   * inside "hello" passes -2); any other move resets the whole input state.
   */
  public boolean onUpdateSelection(final int oldSelStart, final int oldSelEnd, final int newSelStart,
      final int newSelEnd, final KeyboardSettings settings) {
    if (connection.isBelatedExpectedUpdate(oldSelStart, newSelStart, oldSelEnd, newSelEnd)) {
      return false;
    }

    isManualPick = false;
    lastActionType = 0;

    final boolean unchangedWhileComposing = oldSelStart == newSelStart && oldSelEnd == newSelEnd
        && composer.hasText();
    final boolean noSelection = oldSelStart == oldSelEnd && newSelStart == newSelEnd;

    if (noSelection && settings.suggestionsEnabled
        && (unchangedWhileComposing || composer.moveCursor(newSelStart - oldSelStart))) {
      updateInlineCompositionMode();
      connection.resetCachesUponCursorMove(newSelStart, newSelEnd, false);
      flushCompositionBuffer();
    } else {
      resetEntireInputState(newSelStart, newSelEnd, false);
    }

    commitHighlighter.reset();
    connection.refreshCursorState();
    ime.uiHandler.postResumeSuggestions(true, true);

    return true;
  }

  /**
   * Helper method to generate a hash value to record keypresses
   *
   * @param keyEvent The key event
   * @return The hash value to record, built from the device id and the key code.
   */
  private long keyHash(final KeyEvent keyEvent) {
    // Puts the device id in the upper 32 bits and adds the key code, so the same key on two
    // devices hashes apart: device 3 with key code 67 gives 3 * 2^32 + 67.
    return ((long) keyEvent.getDeviceId() << 32) + keyEvent.getKeyCode();
  }

  /**
   * Was this keypress sent by hardware key repeat for a key that was recorded as pressed
   *
   * @param keyEvent The key event
   * @return <code>true</code> if this keypress was a repeat of a recorded key, false otherwise
   */
  public boolean isRepeatOfPressedKey(final KeyEvent keyEvent) {
    // True only for hardware auto-repeats (repeat count above 0) of a key whose down event was
    // recorded by markKeyPressed.
    return keyEvent.getRepeatCount() > 0 && pressedKeys.contains(keyHash(keyEvent));
  }

  /**
   * Was this a repeated keypress for a key that was not recorded as pressed
   *
   * @param keyEvent The key event
   * @return <code>true</code> if this is a repeat of an unrecorded key, false otherwise
   */
  public boolean isRepeatOfUnrecordedKey(final KeyEvent keyEvent) {
    // True for auto-repeats of a key whose initial down was not recorded here.
    return keyEvent.getRepeatCount() > 0 && !pressedKeys.contains(keyHash(keyEvent));
  }

  /**
   * Given the hash generated from the keyEvent, determine if that key has been logged as pressed (and not yet
   * released)
   *
   * @param keyEvent The key event that was released
   * @return <code>true</code> if the key was originally pressed, false otherwise
   */
  public boolean isKeyPressed(final KeyEvent keyEvent) {
    return pressedKeys.contains(keyHash(keyEvent));
  }

  /**
   * Record the key as pressed.
   *
   * @param keyEvent The key event
   */
  public void markKeyPressed(final KeyEvent keyEvent) {
    pressedKeys.add(keyHash(keyEvent));
  }

  /**
   * Remove the key from the pressed keys.
   *
   * @param keyEvent The key event
   * @return <code>true</code> if the key was recorded as pressed, false otherwise
   */
  public boolean markKeyReleased(final KeyEvent keyEvent) {
    return pressedKeys.remove(keyHash(keyEvent));
  }

  /** Inform this instance that a key has been pressed. */
  public void onCodePressed(final int code) {
    // Code -1 sets the pending shift; code -5 leaves the flag as it is, so a shift press followed
    // by that key still counts as shifted in handleBackspaceEvent; any other code clears it.
    if (code == -1) {
      shiftPending = true;
    } else if (code != -5) {
      shiftPending = false;
    }
  }

  /**
   * Clear the shift pending state unless the released code is backspace.
   *
   * @param code the released code
   */
  public void onCodeReleased(final int code) {
    // Keeping the flag on release of code -5 lets one shift press apply to a series of -5 presses.
    if (code != -5) {
      shiftPending = false;
    }
  }

  /**
   * Set shift to pending based on key event.
   *
   * @param keyEvent The key event that is pending
   */
  public void onHardwareKeyDown(final KeyEvent keyEvent) {
    // Only the first down of a press counts: repeats leave both flags unchanged.
    final int code = keyEvent.getKeyCode();

    if (keyEvent.getRepeatCount() == 0) {
      // Shift sets the pending flag and DEL leaves it, so shift then DEL reaches
      // handleBackspaceEvent as a shifted backspace, which deletes forward when there is text
      // after the cursor.
      if (code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT) {
        shiftPending = true;
      } else if (code != KeyEvent.KEYCODE_DEL) {
        shiftPending = false;
      }

      if (code == KeyEvent.KEYCODE_DEL) {
        // While this flag is set, setSuggestedWords does not toggle the auto-correction indicator.
        backspaceHeld = true;
      }
    }
  }

  /**
   * Clear the shift pending state on release, or the backspace held state when backspace is released.
   *
   * @param keyEvent The key event that was released
   */
  public void onHardwareKeyUp(final KeyEvent keyEvent) {
    // Releasing DEL only ends the held state; releasing any other key clears the pending shift.
    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_DEL) {
      shiftPending = false;
    } else {
      backspaceHeld = false;
    }
  }

  /**
   * Handle a key that has been pressed.
   *
   * @param settings The settings to use.
   * @param event The event of the key
   * @param dimensions The caps mode and keyboard type of the input
   * @param inputSource Where did this input come from.
   * @param requiredShiftState Shift state info to place in the pending word
   * @param listener To update the UI
   * @return The transaction recorded (useful for testing)
   */
  public InputTransaction onEvent(final KeyboardSettings settings, final Event event,
      final BlackBerryIME.InputState dimensions, final InputSource inputSource, final int requiredShiftState,
      final BlackBerryIME.UiHandler listener) {
    // Records emoji or symbol statistics, rewrites the event for alternate or custom symbol
    // layouts, email fields and caps lock, then walks the chain of events through nextEvent. Each
    // event is consumed, functional or a character; characters may first pass through the input
    // rules. Afterwards the manual-pick flag, pendingWordInfo and lastCommittedWord are updated
    // for the next event.
    Event processedEvent = event;
    final int code = event.codePoint;

    // Handle any statistics resulting from the keypress
    if (code >= 0 && EmojiUtils.isEmoji(StringUtils.newSingleCodePointString(code))) {
      telemetry.getSessionTracker().recordEmojiTyped(inputSource);
    } else if (StringUtils.isSymbol(code)) {
      telemetry.getSessionTracker().recordSymbolCount(inputSource);
    }

    final KeyboardController controller = ime.getKeyboardController();

    // The controller can be null; then the event is used unchanged and no symbol statistics or
    // tutorial updates happen.
    if (controller != null) {
      if (controller.isAlternateLayout() || controller.isCustomSymbolsLayout()) {
        processedEvent = Event.createAlternateEvent(event);
      }

      if (controller.isCustomSymbolsLayout()) {
        final boolean notSoftware = inputSource != InputSource.SOFTWARE;
        telemetry.getSessionTracker().recordSymbol(code, notSoftware);

        // Any custom-symbols key except code -1 updates the custom symbols tutorial with the
        // current layout id.
        if (code != -1) {
          final CustomSymbolsTutorial tutorial = ime.getTutorials().getCustomSymbolsTutorial(ime);

          if (tutorial != null) {
            final Keyboard2 keyboard = controller.getKeyboard();

            if (keyboard != null) {
              tutorial.onSymbolChanged(ime, keyboard.layoutInfo.layoutId);
            }
          }
        }
      }
    }

    // The caps mode is resolved through getActualCapsMode, so an alternate layout always gets 0
    // and mode 5 is replaced by the auto-caps state.
    final InputTransaction processingEvent = new InputTransaction(settings, processedEvent,
        SystemClock.uptimeMillis(), lastActionType, getActualCapsMode(settings, dimensions.getCapsMode()));
    processingEvent.setKeyboardType(dimensions.getKeyboardType());
    processingEvent.setInputSource(inputSource);

    // A run of backspaces continues only while each key has code -5 and arrives within 200 ms of
    // the previous one; for example presses 150 ms apart keep the counters, while a 250 ms pause
    // or any other key resets them.
    if (processedEvent.keyCode != -5 || processingEvent.timestamp > lastKeyTime + 200L) {
      keysSinceReset = 0;
      swipeCounter = 0;
      swipeThreshold = 0;
    }

    // A revert flag left from an earlier backspace revert is cleared before new input is fetched.
    suggestionFetcher.setRevertInProgress(false);
    lastKeyTime = processingEvent.timestamp;

    connection.beginBatchEdit();

    // Without a composing word there is nothing to show the indicator on, so the flag is cleared.
    if (!composer.hasText()) {
      isAutoCorrectionIndicatorOn = false;
    }

    Event currentEvent;

    // Email fields without input type flags may turn a hardware space into '@' or '.' before any
    // other processing.
    if (isEmailField()) {
      currentEvent = convertSpaceInEmailField(processedEvent);
    } else {
      currentEvent = processedEvent;
    }

    // Caps lock upper-casing is applied only when auto-caps is on and the event has not already
    // been shifted.
    if (settings.autoCapEnabled && !currentEvent.isAlreadyShifted()) {
      currentEvent = applyShiftLock(currentEvent, processingEvent);
    }

    // Any non-space key cancels the double-space window and the picked-word space flag, so only
    // two spaces in a row can become a period.
    if (currentEvent.codePoint != SPACE_KEY) {
      cancelDoubleSpacePeriodTimer();
      pickedWordWithSpace = false;
    }

    boolean isCommitOfSpace = false;
    boolean committedToComposer = false;
    boolean rulesApplied = false;
    boolean reprocessed = false;

    // Events are processed in chain order; the loop ends when nextEvent is null.
    while (currentEvent != null) {
      // Consumed events carry ready text; they also end the manual-pick state because the text did
      // not come from a pick.
      if (currentEvent.isConsumed()) {
        isManualPick = false;
        handleConsumedEvent(currentEvent, processingEvent);
      } else if (currentEvent.isFunctionalKeyEvent()) {
        handleFunctionalEvent(currentEvent, settings, processingEvent, requiredShiftState);
      } else {
        final InputRuleEngine ruleEngine = inputRuleEngine;
        if (ruleEngine != null) {
          // An active rule ends at a space, and the fetcher is told so that suggestions stop
          // treating the rule as active.
          if (ruleEngine.isActive() && currentEvent.codePoint == SPACE_KEY) {
            inputRuleEngine.reset();
            suggestionFetcher.setRuleActive(false);
          }

          // Rules run at most once per onEvent call; their result may replace the event.
          if (isRuleEngineField() && !rulesApplied) {
            final InputRuleEngine.Result result = runInputRules(currentEvent, processingEvent);
            committedToComposer = result.committedToComposer;
            currentEvent = result.event;

            // When the rule asks for reprocessing, the replacement event goes through the loop
            // again as internal input without advancing to nextEvent, and rulesApplied stops the
            // rules from running on it a second time.
            if (result.reprocess && !InputModeUtils.isCandidateMode()) {
              processingEvent.setInputSource(InputSource.INTERNAL);
              rulesApplied = true;
              reprocessed = true;
              continue;
            }
            rulesApplied = true;
          }
        }

        handleNonFunctionalEvent(currentEvent, settings, processingEvent, requiredShiftState, listener, reprocessed);
        // Remembered for the manual-pick decision after the loop.
        isCommitOfSpace = currentEvent.codePoint == SPACE_KEY;
      }
      currentEvent = currentEvent.nextEvent;
    }

    // isManualPick is recomputed only when the transaction has a pending update: true after an
    // auto-correcting space, or when the rules committed to the composer.
    if (processingEvent.hasPendingUpdate()) {
      isManualPick = processingEvent.didAutoCorrect() && isCommitOfSpace || committedToComposer;
    }

    // pendingWordInfo stays revertible after an auto-correction, after keycodes -1, -2 and -3,
    // after a separator, and after keycode -5 with no composing word; any other event deactivates
    // it so a later backspace deletes instead of reverting.
    if (!processingEvent.didAutoCorrect() && processedEvent.keyCode != -1 && processedEvent.keyCode != -2
        && processedEvent.keyCode != -3 && !shouldInsertSeparator(processingEvent.settings, code)
        && (composer.hasText() || processedEvent.keyCode != -5)) {
      pendingWordInfo.deactivate();
    }

    // Only a directly following backspace can delete lastCommittedWord as a block.
    if (-5 != processedEvent.keyCode) {
      lastCommittedWord = null;
    }

    connection.endBatchEdit();

    return processingEvent;
  }

  /**
   * Collapses the selection to its end and deletes the selected text.
   */
  private void deleteSelection() {
    // The selection collapses to its end before deleting, so the sign of diff picks the direction:
    // start 4, end 10 gives diff 6 and deletes 6 before the cursor; a reversed selection with
    // start 10, end 4 gives -6, puts the cursor at 4 and deletes 6 after it.
    final int diff = connection.getExpectedSelectionEnd() - connection.getExpectedSelectionStart();
    connection.setSelection(connection.getExpectedSelectionEnd(), connection.getExpectedSelectionEnd());

    if (diff > 0) {
      connection.deleteSurroundingText(diff, 0);
    } else {
      connection.deleteSurroundingText(0, diff * -1);
    }
  }

  /**
   * @return true if there is a selection or text before the cursor.
   */
  public boolean canDelete() {
    // Nothing can be deleted at position 0 without a selection; a negative selection start also
    // returns false.
    return connection.hasSelection() || connection.getExpectedSelectionStart() > 0;
  }

  /**
   * Used for ideographic input: a composing word or buffer is finished in place and then deleted
   * by its length; otherwise a newline before the cursor is deleted alone, or else one code point.
   * Returns false with a warning when nothing was found to delete.
   */
  private boolean deleteCharacterOnSwipe(final KeyboardSettings settings, final int expectedMinimumDeletion) {
    final int deleteBeforeCursor;

    if (!composer.hasText() && !compositionBuffer.isActive()) {
      deleteBeforeCursor = 0;
    } else {
      if (composer.hasText()) {
        deleteBeforeCursor = composer.getCodePointLength();
      } else {
        deleteBeforeCursor = compositionBuffer.length();
      }

      connection.finishComposingText();
      compositionBuffer.reset();
      composer.reset();
    }

    resetComposingState(true);

    // Up to 1024 characters are read; the deletion never reaches further back than that.
    final CharSequence chars = connection.getTextBeforeCursor(1024, 0);

    final int charsCount = chars == null ? 0 : chars.length();

    // With no composing text the count falls back to the text read from the field, so an empty
    // field gives 0 and the method returns false.
    if ((deleteBeforeCursor > 0 ? deleteBeforeCursor : charsCount) == 0) {
      Logger2.warning(TAG, "Failed to get text before cursor despite expected selection start of "
          + expectedMinimumDeletion);
      return false;
    }

    final int codePointBefore = Character.codePointBefore(chars, charsCount);
    int i;
    if (codePointBefore == 10) {
      i = charsCount - 1;
    } else if (charsCount > 0) {
      if (deleteBeforeCursor <= 0) {
        // A supplementary code point takes two chars, so with 10 chars ending in an emoji i
        // becomes 9 and then 8, deleting both halves.
        i = Character.isSupplementaryCodePoint(codePointBefore) ? charsCount - 1 : charsCount;
        // Skip 1 character.
        i--;
      } else {
        // For example a two-character composition with 10 characters read sets i to 8 and deletes
        // those 2 characters.
        i = charsCount - deleteBeforeCursor;
      }
    } else {
      i = charsCount;
    }

    final int totalNumberDeletedChars = charsCount - i;
    if (totalNumberDeletedChars > 0) {
      Logger2.debug(TAG, totalNumberDeletedChars + " chars deleted on swipe.");
      connection.deleteSurroundingText(totalNumberDeletedChars, 0);
      return true;
    }
    Logger2.warning(TAG, "Failed to delete anything on delete gesture despite text before cursor");
    return false;
  }

  /**
   * Finishes any composition in place, then deletes back to the start of the last word before the
   * cursor. A newline directly before the cursor is deleted alone; otherwise whitespace before the
   * cursor is skipped, then one ideographic character or a run of non-whitespace characters is
   * removed, bounded by the tokenizer's last word and by word separators.
   */
  private boolean deleteWordOnSwipe(final KeyboardSettings settings, final int expectedMinimumDeletion) {
    if (composer.hasText() || compositionBuffer.isActive()) {
      connection.finishComposingText();
      compositionBuffer.reset();
      composer.reset();
    }

    resetComposingState(true);

    final CharSequence chars = connection.getTextBeforeCursor(1024, 0);

    final int charsCount = chars == null ? 0 : chars.length();

    int sizeOfTextBeforeCursor;
    if (charsCount > 0) {
      final NuanceSDK sdk = NuanceSdkHolder.getSdk();
      // The tokenizer for the SDK's primary language splits the text; the length of its last token
      // bounds how far back the word loop may go.
      final List<String> words = BlackBerryTokenizer.toSequence(new BlackBerryTokenizer(sdk.getPrimaryLanguage())
          .split(chars.toString()));
      final int wordsCounter = words.size();
      if (wordsCounter > 0) {
        sizeOfTextBeforeCursor = words.get(wordsCounter - 1).length();
        // An empty last token, or no tokens, falls back to the whole text length, which removes
        // that bound.
        if (sizeOfTextBeforeCursor <= 0) {
          sizeOfTextBeforeCursor = charsCount;
        }
      } else {
        sizeOfTextBeforeCursor = charsCount;
      }
    } else {
      sizeOfTextBeforeCursor = charsCount;
    }

    // Zero here means no text was read before the cursor, so nothing is deleted and false is
    // returned.
    if (sizeOfTextBeforeCursor == 0) {
      Logger2.warning(TAG, "Failed to get text before cursor despite expected selection start of "
          + expectedMinimumDeletion);
      return false;
    }

    int codePointBefore = Character.codePointBefore(chars, charsCount);
    int i;
    // Code point 10 is a newline: exactly one character is deleted and the word before it stays.
    if (codePointBefore == 10) {
      i = charsCount - 1;
    } else {
      i = charsCount;
      int skippedSpaces = 0;
      // Skip the whitespace directly before the cursor.
      while (i > 0 && Character.isWhitespace(codePointBefore) && codePointBefore != 10) {
        if (Character.isSupplementaryCodePoint(codePointBefore)) {
          i--;
        }
        if (--i > 0) {
          codePointBefore = Character.codePointBefore(chars, i);
          skippedSpaces++;
        }
      }

      // Lowest index the word loop may reach: the text length minus the last token's length and
      // the skipped whitespace.
      final int acceptedWordSize = charsCount - sizeOfTextBeforeCursor - skippedSpaces;

      if (i > 0) {
        // An ideographic character counts as a word by itself, so only that one character (two
        // chars if supplementary) is added to the deletion.
        if (Character.isIdeographic(codePointBefore)) {
          i = (Character.isSupplementaryCodePoint(codePointBefore) ? i - 1 : i) - 1;
        } else {
          // The loop walks back over non-whitespace until the bound; a word separator stops it
          // unless it is within the last character of the text, so a trailing separator is removed
          // together with the word.
          while (i > 0 && !Character.isWhitespace(codePointBefore) && i > acceptedWordSize
              && (i >= charsCount - 1 || !settings.languageSettings.isWordSeparator(codePointBefore))) {
            if (Character.isSupplementaryCodePoint(codePointBefore)) {
              i--;
            }
            if (--i > 0) {
              codePointBefore = Character.codePointBefore(chars, i);
            }
          }
        }
      }
    }

    // Everything from index i to the end of the text read is deleted in a single
    // deleteSurroundingText call.
    final int delChars = charsCount - i;

    if (delChars > 0) {
      Logger2.debug(TAG, delChars + " chars deleted on swipe.");
      connection.deleteSurroundingText(delChars, 0);
      return true;
    }
    Logger2.warning(TAG, "Failed to delete anything on delete gesture despite text before cursor");
    return false;
  }

  /** Handle a delete swipe */
  public boolean onDeleteSwipe(final KeyboardSettings settings) {
    // A delete swipe is not a pick, so a following separator must not count as one.
    isManualPick = false;

    if (connection.hasSelection()) {
      deleteSelection();
      return true;
    }

    // The selection start doubles as the number of characters before the cursor; at 0, or when
    // unknown and negative, there is nothing to delete.
    final int expectedMinimumDeletion = connection.getExpectedSelectionStart();
    if (expectedMinimumDeletion <= 0) {
      return false;
    }

    // In password fields the whole text before the cursor goes: with the cursor at 8, eight
    // characters are deleted.
    if (isPasswordField()) {
      abortComposition();
      connection.deleteSurroundingText(expectedMinimumDeletion, 0);
      return true;
    }

    if (isIdeographicInput()) {
      return deleteCharacterOnSwipe(settings, expectedMinimumDeletion);
    }
    return deleteWordOnSwipe(settings, expectedMinimumDeletion);
  }

  private boolean deleteWordAndRecord(final InputTransaction transaction) {
    // Telemetry and the tutorials are updated only when the swipe deletion deleted something.
    if (onDeleteSwipe(transaction.settings)) {
      telemetry.getSessionTracker().recordBackspaceWord(transaction.getInputSource());
      // A word deleted by a held backspace: the delete-word tutorial shows the swipe that does it.
      if (transaction.getInputSource() == InputSource.HARDWARE) {
        // The tutorial objects may be null, in which case nothing is shown.
        final DeleteWordTutorial tutorial = ime.getTutorials().getWordCompletionTutorial(ime);
        if (tutorial != null) {
          tutorial.onSwipe(ime, ime.isRtl());
        }
      } else {
        final DeleteWordTutorial2 tutorial = ime.getTutorials().getDeleteWordTutorial(ime);
        if (tutorial != null) {
          tutorial.showSwipeHint(ime, ime.isRtl());
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Saves the current suggestions as the last ones, empties the strip and cancels pending updates,
   * then prepares the field: with no composing word the cursor is refreshed and the buffer
   * flushed, and a composing word with the cursor inside it is reset. After a letter, digit or
   * punctuation usually followed by a space, lastActionType becomes 4 so the gesture word gets a
   * space before it.
   */
  public void onStartBatchInput(final KeyboardSettings settings, final int delay,
      final BlackBerryIME.UiHandler listener) {
    lastSuggestions = currentSuggestions;
    currentState.onStartBatchInput();
    listener.showSuggestions(Candidates.EMPTY);
    listener.cancelUpdateSuggestionStrip();

    connection.beginBatchEdit();

    if (!composer.hasText()) {
      connection.refreshCursorState();
      flushCompositionBuffer();
    } else if (composer.isCursorInsideWord()) {
      resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
    }

    final int codePointBeforeCursor = connection.getCodePointBeforeCursor();
    if (Character.isLetterOrDigit(codePointBeforeCursor) || settings.isUsuallyFollowedBySpace(codePointBeforeCursor)) {
      // The shift state is refreshed only when the caps mode passed in equals the current
      // auto-caps state.
      final boolean matchesAutoCaps = delay == getCurrentAutoCapsState(settings);

      lastActionType = 4;
      if (matchesAutoCaps) {
        ime.updateShiftState();
      }
    }

    connection.endBatchEdit();

    // Runs after the batch edit so the composer's shift state reflects the resolved caps mode for
    // the gesture word.
    composer.setShiftState(getActualCapsMode(settings, delay));
  }

  public void onUpdateBatchInput(final KeyboardSettings settings) {
    // The -1 passed here and in onEndBatchInput is handed unchanged to CurrentState.
    currentState.onUpdateBatchInput(-1);
  }

  public void onEndBatchInput(final InputSource inputSource) {
    currentState.onEndBatchInput(-1, inputSource);
  }

  public void onCancelBatchInput(final BlackBerryIME.UiHandler listener) {
    // Cancelling drops the gesture's suggestions from the strip as well.
    currentState.onCancelBatchInput();
    listener.showSuggestions(Candidates.EMPTY);
  }

  /**
   * Apply the received suggestions to the current state.
   *
   * @param suggestions The suggestions to work on.
   * @param settings The settings which can be used to find some update information.
   * @param listener The UI handler.
   */
  public void setSuggestedWords(final Candidates suggestions, final KeyboardSettings settings,
      final BlackBerryIME.UiHandler listener) {
    // The composer stores the word a separator would commit: the entry at the auto-correction
    // index with its position when the list will auto-correct, otherwise the typed word at
    // position 0.
    if (Candidates.EMPTY != suggestions) {
      final String key;
      final int updatePos;

      if (suggestions.willAutoCorrect) {
        key = suggestions.getWord(Candidates.getAutoCorrectionIndex());
        updatePos = suggestions.getEntry(Candidates.getAutoCorrectionIndex()).getPosition();
      } else {
        key = suggestions.typedWord;
        updatePos = 0;
      }

      composer.setAutoCorrection(key, updatePos);

      // The candidate is stored only when the list has an entry at the auto-correction index.
      if (suggestions.size() > Candidates.getAutoCorrectionIndex()) {
        composer.setCandidate(suggestions.getEntry(Candidates.getAutoCorrectionIndex()));
      }
    }

    // Stored even when EMPTY, so the next pick or commit sees the latest list.
    currentSuggestions = suggestions;

    final boolean curAutoCorrect = suggestions.willAutoCorrect;
    // The indicator changes only when its state differs, a word is being composed, the input is
    // neither ideographic nor in candidate mode, and backspace is not held; it is forced off when
    // a word character follows the cursor, and the composing text is rewritten to add or drop the
    // span.
    if (isAutoCorrectionIndicatorOn != curAutoCorrect && composer.hasText() && !isIdeographicInput()
        && !InputModeUtils.isCandidateMode() && !backspaceHeld) {
      isAutoCorrectionIndicatorOn = curAutoCorrect;

      if (connection.isCursorFollowedByWordCharacter(settings.languageSettings)) {
        isAutoCorrectionIndicatorOn = false;
      }

      setComposingTextInternal(getTextWithIndicator(composer.getText()), 1);
    }
  }

  /**
   * Commits the event's text if it has any, then writes the composing word back so the composing
   * region survives the commit, and asks for a suggestion update.
   */
  private void handleConsumedEvent(final Event event, final InputTransaction transaction) {
    final CharSequence text = event.getTextToCommit();
    if (!TextUtils.isEmpty(text)) {
      connection.commitText(text, 1);
      transaction.markContentsAffected();
    }

    if (composer.hasText()) {
      setComposingTextInternal(composer.getText(), 1);
      transaction.markContentsAffected();
      transaction.setRequiresUpdateSuggestions();
    }
  }

  /**
   * Performs a single functional event.
   */
  private void handleFunctionalEvent(final Event event, final KeyboardSettings settings,
      final InputTransaction transaction, final int settingsViewState) {
    // Codes listed without an action are accepted and ignored; an unlisted code throws, so callers
    // may only pass the codes handled here.
    switch (event.keyCode) {
      case -43:
        KeyboardDetector.setCapsLock(false);
        break;
      case -37:
      case -34:
        break;
      case -41:
        ime.onAlternateKey(InputSource.SOFTWARE);
        break;
      case -40:
      case -39:
      case -29:
      case -28:
      case -27:
      case -25:
      case -24:
      case -23:
        break;
      case -26:
        InputActions.performAction(ime);
        break;
      case -22:
        toggleShift(event.isKeyRepeat());
        break;
      case -16:
      case -15:
      case -14:
      case -13:
      case -11:
      case -7:
        break;
      case -10:
        switchLanguage();
        break;
      case -9:
        performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
        break;
      case -8:
        performEditorAction(EditorInfo.IME_ACTION_NEXT);
        break;
      case -6:
        showSettings();
        break;
      case -5: {
        // A hardware backspace with no composing word and nothing to revert first turns the word
        // at the cursor back into a composing word, so the backspace edits it through the
        // composer.
        if (transaction.getInputSource() == InputSource.HARDWARE && !composer.hasText()
            && !pendingWordInfo.canRevert()) {
          restartSuggestionsOnWordTouchedByCursor(settings, true, settingsViewState);
        }

        // The tracker value is 1 while caps mode is off and 0 while it is on; it is stored into
        // keyTracker only for the first backspaces of a run (keysSinceReset 0 or 1) and then
        // compared for each repeat.
        final int trackerState = !connection.isCapsModeSet() ? 1 : 0;
        if (shouldHandleBackspace(event, trackerState, keyTracker, connection)) {
          handleBackspaceEvent(event, transaction, settings, settingsViewState);
          transaction.markContentsAffected();
        }

        if (keysSinceReset != 0 && keysSinceReset != 1) {
          break;
        }
        keyTracker = trackerState;
        break;
      }
      case -3:
      case -2:
      case 0:
        break;
      case -1:
        // Shift needs a shift update and, while predictions show and nothing is selected, a
        // suggestion refresh; with a hardware keyboard attached the key is marked as handled.
        transaction.requireShiftUpdate(1);

        if (currentSuggestions.isPrediction() && !connection.hasSelection()) {
          transaction.setRequiresUpdateSuggestions();
        }

        if (KeyboardDetector.hasHardwareKeyboard()) {
          transaction.setKeyHandled(true);
        }
        break;
      case 10:
      case -12:
        // Enter and code -12 share handleEnter, which may run an editor action instead of
        // inserting a newline.
        handleEnter(transaction);
        transaction.markContentsAffected();
        break;
      default:
        throw new RuntimeException("Unknown key code : " + event.keyCode);
    }
  }

  /**
   * Determine if a backspace event should be handled.
   */
  public boolean shouldHandleBackspace(final Event currentEvent, final int currentCapsState,
      final int originalCapsState, final EditorConnection connection) {
    // A backspace is handled unless it is a repeat with caps mode off now while the run started
    // with caps mode on (tracker values 1 and 0); caps mode on, a first press, or matching values
    // all let it through.
    return connection.isCapsModeSet() || !currentEvent.isKeyRepeat()
        || currentEvent.isKeyRepeat() && originalCapsState == currentCapsState;
  }

  /**
   * Commit the clipboard text.
   */
  public void commitClipboardText() {
    // Goes through commitText, so any composition is finished before the clipboard text is
    // inserted.
    commitText(ClipboardReader.getText(ime));
  }

  public void commitText(final CharSequence charSequence) {
    if (charSequence != null) {
      connection.beginBatchEdit();

      // The composition is finished in the field first, so the inserted text goes after the
      // composed word instead of replacing it.
      if (composer.hasText() || compositionBuffer.isActive()) {
        connection.finishComposingText();
        compositionBuffer.reset();
        composer.reset();
      }

      connection.commitText(charSequence, 1);
      composer.reset();

      connection.endBatchEdit();

      // Candidate mode refreshes the candidate strip; other modes refresh the suggestion strip.
      if (InputModeUtils.isCandidateMode()) {
        ime.uiHandler.postUpdateCandidateStrip(1);
      } else {
        ime.uiHandler.postUpdateSuggestionStrip(1);
      }
    }
  }

  private void handleNonFunctionalEvent(final Event event, final KeyboardSettings settings,
      final InputTransaction transaction, final int settingsViewState, final BlackBerryIME.UiHandler listener,
      final boolean reprocessed) {
    transaction.markContentsAffected();

    // Code point 10 is a newline and is handled as enter.
    if (event.codePoint == 10) {
      handleEnter(transaction);
    } else {
      // Hardware characters typed with no composing word resume the word at the cursor first,
      // except in phonetic mode.
      if (transaction.getInputSource() == InputSource.HARDWARE && !composer.hasText()
          && !InputModeUtils.isPhoneticMode()) {
        restartSuggestionsOnWordTouchedByCursor(settings, true, settingsViewState);
      }
      handleNonSpecialCharacterEvent(event, transaction, listener, reprocessed);
    }
  }

  private void handleNonSpecialCharacterEvent(final Event event, final InputTransaction transaction,
      final BlackBerryIME.UiHandler listener, final boolean reprocessed) {
    // At the start of a new word the cursor cache is refreshed and an expanded suggestion list is
    // closed with its highlight.
    if (!composer.hasText()) {
      connection.refreshCursorState();
      if (suggestionsView.isShowingMoreSuggestions()) {
        suggestionsView.dismissMoreSuggestions();
        commitHighlighter.reset();
      }
    }

    final int code = event.codePoint;
    lastActionType = 0;

    // Separators commit the current word; other characters extend or start one.
    if (shouldInsertSeparator(transaction.settings, code)) {
      handleSeparatorEvent(event, transaction, listener);
    } else {
      // Space state 4 means an automatic space is pending: a composing word with the cursor inside
      // it is reset, and otherwise the typed word is committed so handleNonSeparatorEvent starts
      // clean.
      if (4 == transaction.spaceState) {
        if (composer.isCursorInsideWord()) {
          resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
        } else {
          commitTyped(transaction.settings, "", transaction.getInputSource());
        }
      }

      handleNonSeparatorEvent(event, transaction.settings, transaction, reprocessed);
    }
  }

  private void handleNonSeparatorEvent(final Event event, final KeyboardSettings settings,
      final InputTransaction transaction, final boolean reprocessed) {
    final int primary = event.codePoint;
    boolean isComposing = composer.hasText();
    // Precondition: the caller has already committed or reset any composing word in space state 4,
    // so composing here throws; word connectors get no automatic space before them.
    if (4 == transaction.spaceState && !settings.isWordConnector(primary)) {
      if (isComposing) {
        throw new RuntimeException("Should not be composing here");
      }
      insertAutomaticSpaceIfAllowed(settings, transaction.getInputSource());
    }

    // With the cursor inside the composing word, the composer cursor moves to the end and its keys
    // and coordinates are rebuilt from the text, so the new character is appended at the end.
    if (composer.isCursorInsideWord() && isComposing) {
      composer.setCursorIndex(composer.getCodePointLength());

      final int[] codePoints = StringUtils.toCodePointArray((CharSequence) composer.getText());
      final int[] coordinates = ime.getCoordinates(codePoints);
      composer.setKeys(codePoints, coordinates);
      connection.resyncComposingText();
    }

    final boolean composeInField;
    // With a package name set, the field composes even with suggestions off unless it is a short
    // message, long message or email subject field; a null EditorInfo also allows composing.
    if (composer.hasPackageName()) {
      final EditorInfo editorInfo = getCurrentInputEditorInfo();
      composeInField = editorInfo == null || !InputTypeUtils.isShortMessageInputType(editorInfo.inputType)
          && !InputTypeUtils.isLongMessageInputType(editorInfo.inputType)
          && !InputTypeUtils.isEmailSubjectInputType(editorInfo.inputType);
    } else {
      composeInField = false;
    }

    // A new word starts only on a word code point, with suggestions or field composing on, and not
    // in a URI field in candidate mode; a word connector does not start composing on its own.
    if (!isComposing && settings.isWordCodePoint(primary) && (settings.suggestionsEnabled || composeInField)
        && (!InputModeUtils.isCandidateMode() || !isUriField())) {
      isComposing = !settings.languageSettings.isWordConnector(primary);
      resetComposingState(false);
    }

    // The buffer can swallow the event for the current composition mode, in which case nothing
    // else happens.
    if (!compositionBuffer.acceptEvent(event, settings.compositionMode)) {
      return;
    }

    if (isComposing) {
      // Events that replace the previous character first feed a delete to the composer, so it
      // drops the old character before the new one is added.
      if (event.requiresBackspace()) {
        composer.processEvent(Event.createSoftwareKeypressEvent(KeyEvent.KEYCODE_DEL, -5, null, false,
            event.getMetaState()));
      }

      // An event replayed by the rules commits the current auto-correction with the event's text
      // forced in as separator, instead of adding the text to the word.
      if (reprocessed && composer.getText().length() > 0) {
        commitCurrentAutoCorrection(ime.getCurrentSettings(), event.getTextToCommit().toString(), ime.uiHandler,
            InputSource.SOFTWARE, reprocessed);
        transaction.setDidAutoCorrect();
        transaction.setRequiresUpdateSuggestions();
        return;
      }

      // The event is added with the transaction's shift state and the composing text is redrawn
      // with the indicator.
      composer.addEvent(event, transaction.shiftState);
      setComposingTextInternal(getTextWithIndicator(composer.getText()), 1);
      transaction.setRequiresUpdateSuggestions();
    } else if (compositionBuffer.isActive()) {
      // The buffer path may finish the composing text before showing the buffer's display text.
      if (compositionBuffer.shouldFinishComposing()) {
        connection.finishComposingText();
      }
      setComposingTextInternal(getTextWithIndicator(""), 1);
    } else if (tryStripSpace(event, transaction) && swapSpaceAndText(event, transaction)) {
      lastActionType = 3;
    } else {
      sendKeyCodePoint(settings, primary, transaction.getInputSource());
    }
  }

  /**
   * Commits the composing word with its auto-correction, as typed, or as the first prediction,
   * then inserts the separator with the spacing rules: an automatic space before it, a
   * double-space period, a swap with the space before the cursor, or a plain commit.
   * lastActionType records which path ran so the next key and a backspace revert can follow it.
   */
  private void handleSeparatorEvent(final Event event, final InputTransaction transaction,
      final BlackBerryIME.UiHandler listener) {
    final int primary = event.codePoint;
    final KeyboardSettings settings = transaction.settings;
    final boolean wasComposing = composer.hasText();
    boolean insertSpace = false;
    // In languages without spaces, a space after a composing word commits the word with an empty
    // separator and sends no space.
    final boolean spaceWithoutSeparator = SPACE_KEY == primary
        && !settings.languageSettings.currentLanguageHasSpaces && wasComposing;

    if (composer.isCursorInsideWord()) {
      resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
    }

    final boolean committedWord;
    if (composer.hasText()) {
      refreshPendingSuggestions(settings, listener);
      final String separator;
      if (spaceWithoutSeparator) {
        separator = "";
      } else {
        separator = StringUtils.newSingleCodePointString(primary);
      }
      if (!isIdeographicInput() && !InputModeUtils.isCandidateMode()) {
        // Auto-correction applies for correction type 7 even with the setting off, and for any
        // non-zero type when the setting is on; otherwise the word is committed as typed.
        final int correctionType = composer.getAutoCorrectionType();
        if (composer.getAutoCorrection() != null
            && (correctionType == 7 || settings.autoCorrectionEnabled && correctionType != 0)) {
          commitCurrentAutoCorrection(settings, separator, listener, transaction.getInputSource());
          transaction.setDidAutoCorrect();
        } else {
          commitTyped(settings, separator, transaction.getInputSource());
        }
      } else {
        // Ideographic and candidate modes commit the first prediction instead.
        commitFirstPrediction(settings, transaction, listener, separator);
      }
      committedWord = true;
      // A word completed by a key of the keyboard: the tutorial shows the swipe up that picks it.
      final WordCompletionKeyTutorial tutorial = ime.getTutorials().getWordCompletionKeyTutorial(ime);
      // The tutorial object can be null, and it is shown only for software input.
      if (tutorial != null && transaction.getInputSource() == InputSource.SOFTWARE) {
        tutorial.show(ime);
      }
    } else {
      flushCompositionBuffer();
      committedWord = false;
    }

    // Must run after the commit so it sees the separator state left by a previous pick.
    final boolean swapWeakSpace = tryStripSpace(event, transaction);
    final boolean isInsideDoubleQuote = 34 == primary && connection.isInsideDoubleQuote();

    // Space state 4: a double quote gets a space before it unless it closes a quote; other
    // characters get one when usually preceded by a space, except when both the character and the
    // one before the cursor are swap punctuation.
    if (4 == transaction.spaceState) {
      if (34 == primary) {
        insertSpace = !isInsideDoubleQuote;
      } else if (!settings.languageSettings.isSwapPunctuation(primary)
          || !settings.languageSettings.isSwapPunctuation(connection.getCodePointBeforeCursor())) {
        insertSpace = settings.isUsuallyPrecededBySpace(primary);
      }
    }

    if (insertSpace) {
      insertAutomaticSpaceIfAllowed(settings, transaction.getInputSource());
    }

    // The paths are tried in order and the first that applies sets lastActionType: 1 for a
    // double-space period, 2 for a swap, 3 for a space, and 4 for punctuation usually followed by
    // a space in state 4 or a closing double quote.
    if (tryPerformDoubleSpacePeriod(event, transaction)) {
      lastActionType = 1;
      transaction.setRequiresUpdateSuggestions();
    } else if (swapWeakSpace && swapSpaceAndText(event, transaction)) {
      lastActionType = 2;
      suggestionsView.clear();
    } else if (SPACE_KEY == primary) {
      // A space keeps state 0 while the strip shows punctuation, so a punctuation pick then does
      // not swap with the space.
      if (!currentSuggestions.isPunctuation()) {
        lastActionType = 3;
      }
      startDoubleSpacePeriodTimer(transaction);
      // A committed word, an empty strip or a pending update needs a refresh so predictions for
      // the next word appear.
      if (committedWord || currentSuggestions.isEmpty() || transaction.hasPendingUpdate()) {
        transaction.setRequiresUpdateSuggestions();
      }
      // When a word was committed the space went in as its separator, so it is only sent here when
      // no word was committed.
      if (!spaceWithoutSeparator && !committedWord) {
        sendKeyCodePoint(settings, primary, transaction.getInputSource());
      }
    } else {
      if (4 == transaction.spaceState && settings.isUsuallyFollowedBySpace(primary)
          || 34 == primary && isInsideDoubleQuote) {
        lastActionType = 4;
      }
      // Same rule: the separator was already written by the word commit.
      if (!committedWord) {
        sendKeyCodePoint(settings, primary, transaction.getInputSource());
      }
      suggestionsView.clear();
    }

    transaction.requireShiftUpdate(1);
  }

  private boolean tryPerformEditorAction() {
    // A custom label runs the editor's own action id; any other action than IME_ACTION_NONE is run
    // directly; with neither, false lets handleEnter fall back to a newline.
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    final int action = InputTypeUtils.getImeAction(editorInfo);
    if (InputTypeUtils.IME_ACTION_CUSTOM_LABEL == action) {
      performEditorAction(editorInfo.actionId);
      return true;
    }

    if (EditorInfo.IME_ACTION_NONE != action) {
      performEditorAction(action);
      return true;
    }
    return false;
  }

  public void commitTypedWordOrFinish(final KeyboardSettings settings, final InputSource inputSource) {
    // A cursor inside the composing word resets the state instead of committing, so the word is
    // left in the field as it stands.
    if (composer.hasText()) {
      if (composer.isCursorInsideWord()) {
        resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
      } else {
        commitTyped(settings, "", inputSource);
      }
    } else {
      flushCompositionBuffer();
    }
  }

  private boolean isSingleLineField() {
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    // True when neither multi-line flag is set in the field's input type.
    return (editorInfo.inputType & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) == 0
        && (editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
  }

  /**
   * Process an enter key press.
   * Performs the editor action where one applies, otherwise commits the composition and sends a new line.
   */
  private void handleEnter(final InputTransaction transaction) {
    // Outside ideographic and candidate mode, or with no composing word, enter either runs the
    // editor action or commits the word and sends a newline; otherwise the composing word is
    // committed as typed.
    if (!isIdeographicInput() && !InputModeUtils.isCandidateMode() || !composer.hasText()) {
      final boolean shiftOnce = transaction.shiftState == 1;
      final boolean noShift = transaction.shiftState == 0 && !ime.getKeyboardState().getShiftState().isShiftLocked();
      final boolean tryEditorAction;
      final boolean commitTypedWord;
      final boolean sendNewline;

      // With a hardware keyboard, hardware enter never runs the editor action, skips committing
      // while the IME's hardware keyboard is used without symbols, and marks the key handled
      // instead of sending a newline in single-line fields or under other shift states.
      if (KeyboardDetector.hasHardwareKeyboard()) {
        final boolean fromHardware = transaction.getInputSource() == InputSource.HARDWARE;
        tryEditorAction = !fromHardware && (isSingleLineField() || !shiftOnce);
        commitTypedWord = !(fromHardware && ime.hasHardwareKeyboard() && !ime.getKeyboardState().isSymbolsActive());
        sendNewline = !(fromHardware && (isSingleLineField() || !shiftOnce && !noShift));
      } else {
        // Without a hardware keyboard, the editor action is tried in single-line fields, or when
        // the shift state is neither 1 nor 0 without lock; for example shift state 0 with no lock
        // in a multi-line field sends a newline.
        tryEditorAction = isSingleLineField() || !shiftOnce && !noShift;
        sendNewline = true;
        commitTypedWord = true;
      }

      if (!tryEditorAction || !tryPerformEditorAction()) {
        if (commitTypedWord) {
          commitTypedWordOrFinish(transaction.settings, transaction.getInputSource());
        }
        transaction.requireShiftUpdate(1);
        transaction.setRequiresUpdateSuggestions();
        if (sendNewline) {
          sendKeyCodePoint(transaction.settings, 10, transaction.getInputSource());
        } else {
          transaction.setKeyHandled(true);
        }
      }
    } else {
      final String word = composer.getText();
      commitTypedWordOrFinish(transaction.settings, transaction.getInputSource());
      transaction.requireShiftUpdate(1);
      transaction.setRequiresUpdateSuggestions();
      // Only words of ASCII letters get a trailing space: composing "abc" becomes "abc ", while
      // other text gets none.
      if (word.length() > 0 && word.matches("[A-Za-z]+")) {
        sendKeyCodePoint(transaction.settings, SPACE_KEY, transaction.getInputSource());
      }
    }
  }

  /**
   * Handles a repeated backspace that deletes forward or, once enough repeats happened, whole words.
   */
  private void handleRepeatedBackspace(final boolean shifted, final InputTransaction transaction,
      final int settingsViewState) {
    // Forward deletes one code point (two chars if supplementary) when there is text after the
    // cursor and shift is held or nothing is before it. Otherwise only whole words are deleted, at
    // rising thresholds: the first repeat sets the threshold to 2, and then words go at counts 2,
    // 11, 19, 26, 32, 37, 41, 44 and every 2 after that.
    final int codePointBeforeCursor = connection.getCodePointBeforeCursor();
    final int codePointAfterCursor = connection.getCodePointAfterCursor();

    if (codePointAfterCursor != -1 && (shifted || codePointBeforeCursor == -1)) {
      final int charCount = !Character.isSupplementaryCodePoint(codePointAfterCursor) ? 1 : 2;
      connection.deleteSurroundingText(0, charCount);
    } else {
      // With no composing word and nothing readable before the cursor, one char is deleted without
      // any word logic.
      if (!composer.hasText() && codePointBeforeCursor == -1) {
        connection.deleteSurroundingText(1, 0);
        return;
      }

      final boolean deletedWord;
      if (swipeCounter == 0 && swipeThreshold == 0) {
        swipeThreshold = 2;
        deletedWord = false;
      } else if (keysSinceReset == swipeThreshold) {
        deleteWordAndRecord(transaction);
        swipeCounter++;
        // From 44 keys on the gap stays at 2; before that it shrinks by one per deleted word, from
        // 9 after the first.
        if (keysSinceReset >= 44) {
          swipeThreshold += 2;
        } else {
          swipeThreshold += 10 - swipeCounter;
        }
        deletedWord = true;
      } else {
        deletedWord = false;
      }

      // After a word deletion the word left at the cursor is resumed for re-correction when the
      // setting is on, the language uses spaces and no word character follows the cursor.
      if (deletedWord && transaction.settings.backspaceRecorrectionEnabled
          && transaction.settings.languageSettings.currentLanguageHasSpaces
          && !connection.isCursorFollowedByWordCharacter(transaction.settings.languageSettings)) {
        composer.setResumed(false);
        restartSuggestionsOnWordTouchedByCursor(transaction.settings, true, settingsViewState);
      }
    }
  }

  /**
   * Process a backspace.
   *
   * @param event The backspace event
   * @param transaction The transaction for this keypress
   * @param settings The settings in use
   * @param settingsViewState The state passed on when suggestions are restarted
   */
  private void handleBackspaceEvent(final Event event, final InputTransaction transaction,
      final KeyboardSettings settings, final int settingsViewState) {
    // Password fields and gesture words are discarded as a whole on backspace, not shortened one
    // character at a time.
    if (composer.hasText() && (isPasswordField() || composer.isBatchInput())) {
      abortComposition();
    }

    lastActionType = 0;

    // Internal and unknown sources do not extend the backspace run.
    if (transaction.getInputSource() != InputSource.INTERNAL && transaction.getInputSource() != InputSource.UNKNOWN) {
      keysSinceReset++;
    }

    // Shift counts from the pending shift of an earlier key or from the transaction itself.
    final boolean shifted = shiftPending || transaction.isShiftPressed();
    final boolean isRepeat = event.isKeyRepeat();

    // Passes 2 for a repeat with text before the cursor and 1 otherwise.
    transaction.requireShiftUpdate(isRepeat && connection.getExpectedSelectionStart() > 0 ? 2 : 1);

    // A shifted backspace drops the composition, so it deletes from the field rather than from the
    // word.
    if (shifted && composer.hasText()) {
      resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
    }

    // The composer cursor is moved to the end of the word and its keys rebuilt, so the backspace
    // removes the last character.
    if (composer.isCursorInsideWord() && composer.hasText()) {
      composer.setCursorIndex(composer.getCodePointLength());

      final int[] codePoints = StringUtils.toCodePointArray((CharSequence) composer.getText());
      final int[] coordinates = ime.getCoordinates(codePoints);
      composer.setKeys(codePoints, coordinates);
      connection.resyncComposingText();
    }

    final boolean altPressed = event.isAltPressed();
    // Repeats handled as forward delete, chosen by the Alt state and the IME's two settings, go to
    // handleRepeatedBackspace.
    if (event.isKeyRepeat() && (ime.isAltForwardDelete() && altPressed || ime.isForwardDelete() && !altPressed)) {
      handleRepeatedBackspace(shifted, transaction, settingsViewState);
    } else if (composer.hasText() && !composer.isDirty()) {
      if (composer.hasRestoredWord()) {
        final String stringBackup = composer.getText();
        composer.reset();
        composer.restoreWord(stringBackup);
        if (!TextUtils.isEmpty(stringBackup)) {
          dictionaryManager.onWordRestored(stringBackup);
        }
      } else {
        composer.processEvent(event);
      }

      if (composer.hasText()) {
        setComposingTextInternal(getTextWithIndicator(composer.getText()), 1);
      } else {
        connection.commitText("", 1);
        composer.clearLearningState();
        telemetry.getSessionTracker().recordBackspace(transaction.getInputSource());
      }
      transaction.setRequiresUpdateSuggestions();
    } else {
      // A dirty composing word is committed as typed first, so the deletion below acts on the
      // field text.
      if (composer.hasText() && composer.isDirty()) {
        final String stringBackup = composer.getText();
        commitChosenWord(transaction.settings, stringBackup, Suggestion.CommitType.DECIDED_WORD, "",
            InputSource.UNKNOWN);
      }

      final int lastCodePointBeforeCursor = connection.getCodePointBeforeCursor();
      final boolean isSeparator = shouldInsertSeparator(transaction.settings, lastCodePointBeforeCursor);
      final boolean followedBySpace = settings.isUsuallyFollowedBySpace(lastCodePointBeforeCursor);

      // A revertible commit is undone when the character before the cursor is neither a separator
      // nor usually followed by a space, or when the event came from key code -5.
      if (pendingWordInfo.canRevert() && (!isSeparator && !followedBySpace || event.sourceKeyCode == -5)) {
        revertCommit(transaction, transaction.settings);
        telemetry.getSessionTracker().recordBackspaceUndo(transaction.getInputSource());
        return;
      }

      final String committed = lastCommittedWord;
      // Text from onTextInput is deleted as a block while the field still ends with it: "hello"
      // deletes 5 chars, and an emoji deletes the grapheme before the cursor.
      if (committed != null && !isBatchCommit && connection.textBeforeCursorEndsWith((CharSequence) committed)) {
        final int totalDelFromCommit = EmojiUtils.isEmoji(lastCommittedWord)
            ? GraphemeUtils.charCountBefore(connection.getTextBeforeCursor(48, 0),
                connection.getCodePointBeforeCursor())
            : lastCommittedWord.length();
        connection.deleteSurroundingText(totalDelFromCommit, 0);
        lastCommittedWord = null;
        return;
      }

      // State 1 undoes a double-space period and resets the shift state; state 2 undoes a
      // punctuation swap; either one ends the backspace when it succeeded.
      if (1 == transaction.spaceState) {
        cancelDoubleSpacePeriodTimer();
        if (connection.revertDoubleSpacePeriod()) {
          transaction.setRequiresUpdateSuggestions();
          composer.setShiftState(0);
          return;
        }
      } else if (2 == transaction.spaceState && connection.revertSwapPunctuation()) {
        return;
      }

      if (connection.hasSelection()) {
        deleteSelection();
      } else {
        // An unknown selection end only logs here and then falls through to sending key events
        // below.
        if (-1 == connection.getExpectedSelectionEnd()) {
          Log.e(TAG, "Backspace when we don't know the selection position");
        }

        // Text is deleted directly unless the fallback setting is on, the position is unknown, or
        // the field is empty around a cursor at 0; those cases send DEL key events instead.
        if (!transaction.settings.isBackspaceFallback() && -1 != connection.getExpectedSelectionEnd()
            && (connection.getExpectedSelectionEnd() != 0 || connection.getCodePointAfterCursor() != -1
                || connection.getCodePointBeforeCursor() != -1)) {
          final int codePointBeforeCursor = connection.getCodePointBeforeCursor();
          final int codePointAfterCursor = connection.getCodePointAfterCursor();

          // Forward delete removes the grapheme after the cursor when shift is held or nothing
          // precedes the cursor.
          if (codePointAfterCursor != -1 && (shifted || codePointBeforeCursor == -1)) {
            final int numberOfForwardDeletes = GraphemeUtils.charCountAfter(connection.getTextAfterCursor(48, 0),
                codePointAfterCursor);
            connection.deleteSurroundingText(0, numberOfForwardDeletes);
          } else {
            if (codePointBeforeCursor == -1) {
              connection.deleteSurroundingText(1, 0);
              return;
            }

            // From the 40th key of a run, only every sixth one deletes, and it deletes a whole
            // word: at counts 40, 46, 52 and so on; the keys between delete nothing.
            final int backspaceCount = this.keysSinceReset;
            if (backspaceCount >= 40) {
              // Delete whole words on every sixth repeat once the repeat count is high
              if ((backspaceCount - 40) % 6 == 0) {
                deleteWordAndRecord(transaction);
              }
            } else {
              // One grapheme before the cursor is deleted; the backspace counts in telemetry only
              // when it removed something other than punctuation and did not end at a word
              // boundary.
              final int totalDelFromCursor = GraphemeUtils.charCountBefore(connection.getTextBeforeCursor(48, 0),
                  codePointBeforeCursor);
              connection.deleteSurroundingText(totalDelFromCursor, 0);
              final boolean isPunctuation = settings.languageSettings.isPunctuation(codePointBeforeCursor);
              final boolean atWordBoundary = connection.isCursorAtWordBoundary(settings.languageSettings);
              if (!isPunctuation && !atWordBoundary) {
                telemetry.getSessionTracker().recordBackspace(transaction.getInputSource());
              }
              // Beyond 20 keys in a run, each backspace also removes one more code point, so the
              // 25th key deletes a grapheme and one more character.
              if (this.keysSinceReset > 20) {
                final int nextCodePointBeforeCursor = connection.getCodePointBeforeCursor();
                if (nextCodePointBeforeCursor != -1) {
                  final int charCount = !Character.isSupplementaryCodePoint(nextCodePointBeforeCursor) ? 1 : 2;
                  connection.deleteSurroundingText(charCount, 0);
                  final boolean isPunctuationAgain = settings.languageSettings.isPunctuation(nextCodePointBeforeCursor);
                  final boolean atWordBoundaryAgain = connection.isCursorAtWordBoundary(settings.languageSettings);
                  if (!isPunctuationAgain && !atWordBoundaryAgain) {
                    telemetry.getSessionTracker().recordBackspace(transaction.getInputSource());
                  }
                }
              }
            }
          }
        } else {
          // The fallback also doubles the deletion beyond 20 keys, with a second DEL event.
          sendDownUpKeyEvent(KeyEvent.KEYCODE_DEL);
          if (this.keysSinceReset > 20) {
            sendDownUpKeyEvent(KeyEvent.KEYCODE_DEL);
          }
        }
      }

      // Re-correction resumes the word now at the cursor when the setting is on, the language uses
      // spaces and the source is not internal, unless a revert was possible and the character
      // before the cursor was a separator or usually followed by a space.
      if (transaction.settings.backspaceRecorrectionEnabled
          && transaction.settings.languageSettings.currentLanguageHasSpaces
          && (!pendingWordInfo.canRevert() || !isSeparator && !followedBySpace)
          && transaction.getInputSource() != InputSource.INTERNAL) {
        restartSuggestionsOnWordTouchedByCursor(transaction.settings, true, settingsViewState);
        // The composer counts as resumed only while the pending word is active and the composer is
        // not dirty.
        composer.setResumed(pendingWordInfo.isActive() && !composer.isDirty());
      }
    }

    // Deleting into a composing word ends any active input rule.
    final InputRuleEngine ruleEngine = inputRuleEngine;
    if (ruleEngine != null && ruleEngine.isActive() && composer.hasText()) {
      inputRuleEngine.reset();
    }

    // The shift state is updated only when the composer asks for it after the deletion.
    if (composer.hasText() && composer.needsCapsUpdate()) {
      composer.setShiftState(transaction.shiftState);
    }
  }

  private void switchLanguage() {
    ime.switchLanguage(InputSource.HARDWARE);
  }

  private void toggleShift(final boolean isRepeat) {
    ime.toggleShift(isRepeat);
  }

  /**
   * Replaces the space before the cursor with the event's text followed by a space.
   *
   * @param event The key event
   * @param transaction The transaction
   * @return <code>true</code> if the swap was done.
   */
  private boolean swapSpaceAndText(final Event event, final InputTransaction transaction) {
    // Only a space right before the cursor is swapped: with "word " and a comma, the space is
    // deleted and ", " committed, giving "word, ".
    if (SPACE_KEY != connection.getCodePointBeforeCursor()) {
      return false;
    }

    connection.deleteSurroundingText(1, 0);

    final String textToInject = event.getTextToCommit() + " ";

    connection.commitText(textToInject, 1);
    transaction.requireShiftUpdate(1);

    return true;
  }

  /**
   * A newline in state 2 removes a trailing space and returns false. In states 3 and 2, for events
   * from the suggestion strip, characters usually preceded by a space keep it, characters usually
   * followed by a space return true so the caller swaps them with the space, and other characters
   * remove the trailing space.
   */
  private boolean tryStripSpace(final Event event, final InputTransaction transaction) {
    final int primary = event.codePoint;
    final boolean fromSuggestionStrip = event.isFromSuggestionStrip();
    if (10 == primary && 2 == transaction.spaceState) {
      connection.removeTrailingSpace();
      return false;
    }
    if ((3 == transaction.spaceState || 2 == transaction.spaceState) && fromSuggestionStrip) {
      if (transaction.settings.isUsuallyPrecededBySpace(primary)) {
        return false;
      }
      if (transaction.settings.isUsuallyFollowedBySpace(primary)) {
        return true;
      }
      connection.removeTrailingSpace();
    }
    return false;
  }

  /**
   * Starts the period for a double space to become a period.
   *
   * @param transaction The transaction whose time starts the period
   */
  public void startDoubleSpacePeriodTimer(final InputTransaction transaction) {
    lastInputTime = transaction.timestamp;
  }

  /**
   * Ends the period for a double space to become a period.
   */
  public void cancelDoubleSpacePeriodTimer() {
    lastInputTime = 0L;
  }

  public boolean isDoubleSpacePeriodTimerActive(final InputTransaction transaction) {
    // Active while the time since the window opened is below the timeout: a first space at 1000
    // and a second at 1200 with a timeout of 300 gives 200, so it is active.
    return transaction.timestamp - lastInputTime < transaction.settings.doubleSpacePeriodTimeout;
  }

  /**
   * Replaces a double space with the sentence separator when the settings allow it.
   *
   * @param event The event to process
   * @param transaction The transaction.
   * @return <code>true</code> if we handled the event.
   */
  private boolean tryPerformDoubleSpacePeriod(final Event event, final InputTransaction transaction) {
    // Needs the setting, a space key, an open window and a language that supports it; then the
    // text before the cursor must end with a space after at least one other character.
    if (transaction.settings.doubleSpacePeriodEnabled && SPACE_KEY == event.codePoint
        && isDoubleSpacePeriodTimerActive(transaction)
        && transaction.settings.languageSettings.supportsDoubleSpacePeriod) {
      final CharSequence beforeCursor = connection.getTextBeforeCursor(3, 0);
      if (beforeCursor == null) {
        return false;
      }

      final int length = beforeCursor.length();
      if (length < 2) {
        return false;
      }

      if (beforeCursor.charAt(length - 1) != ' ') {
        return false;
      }

      final int spaceCountToDelete;
      // After a picked word with its space, a second space before the cursor means both spaces are
      // replaced.
      if (pickedWordWithSpace && beforeCursor.charAt(length - 2) == ' ') {
        spaceCountToDelete = 2;
      } else {
        spaceCountToDelete = 1;
      }

      // The character checked is the one before the spaces being replaced: for "lo " it is 'o';
      // for "a  " with two spaces to delete it is 'a' via codePointAt; a surrogate pair at the
      // start of the three chars is read as one code point.
      final int codeToCheck = !Character.isSurrogatePair(beforeCursor.charAt(0), beforeCursor.charAt(1))
          && (spaceCountToDelete != 2 || beforeCursor.length() != 3)
          ? (int) beforeCursor.charAt(length - 2)
          : Character.codePointAt(beforeCursor, length - 3);

      // On success, the spaces are replaced by the language's sentence separator and space, and
      // the window is closed so a third space does not repeat it.
      if (canBeFollowedByDoubleSpacePeriod(codeToCheck, transaction)) {
        cancelDoubleSpacePeriodTimer();
        connection.deleteSurroundingText(spaceCountToDelete, 0);
        final String textToInject = transaction.settings.languageSettings.getSentenceSeparatorAndSpace();
        connection.commitText(textToInject, 1);
        transaction.requireShiftUpdate(1);
        transaction.setRequiresUpdateSuggestions();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Checks whether the character before a double space allows it to become a period.
   *
   * @param c The character code to check
   * @param transaction The current transaction
   * @return <code>true</code> if this is the case
   */
  private static boolean canBeFollowedByDoubleSpacePeriod(final int c, final InputTransaction transaction) {
    // Thai never converts a double space; otherwise letters, digits, closing quotes and brackets,
    // '+', '%', other symbols and combining marks allow the conversion.
    final Locale loc = transaction.settings.locale;
    final String code = loc != null ? loc.getLanguage() : "";
    if (code.equals("th")) {
      return false;
    }

    final int type = Character.getType(c);

    return Character.isLetterOrDigit(c) || c == '\'' || c == '"' || c == ')' || c == ']' || c == '}' || c == '>'
        || c == '+' || c == '%' || type == Character.OTHER_SYMBOL || type == Character.NON_SPACING_MARK
        || type == Character.COMBINING_SPACING_MARK;
  }

  /**
   * Blocks for up to 1000 ms waiting for the suggestions. With suggestions off the strip is
   * emptied; with no composing word and predictions off it is cleared.
   */
  public void performUpdateSuggestionStripSync(final KeyboardSettings settings, final int settingsViewState) {
    if (!settings.suggestionsEnabled) {
      if (composer.hasText()) {
        Log.w(TAG, "Called updateSuggestionsOrPredictions but suggestions were not requested!");
      }
      suggestionsView.setSuggestions(Candidates.EMPTY);
      return;
    }

    if (!composer.hasText() && !settings.predictionEnabled) {
      suggestionsView.clear();
      return;
    }

    final AsyncResultHolder<Candidates> holder = new AsyncResultHolder<>();
    currentState.getSuggestedWords(settingsViewState, -1, new SuggestionFetcher.Callback() {
      @Override
      public void onSuggestions(final Candidates suggestions) {
        final String typedWord = composer.getText();
        // When at most one suggestion comes back for a typed word longer than one character, the
        // previous list is reused with the typed word in front, except for Chinese where the new
        // result is kept.
        if (suggestions.size() <= 1 && typedWord.length() > 1) {
          if (NuanceSdkHolder.getSdk().isCurrLocaleChinese()) {
            holder.set(suggestions);
          } else {
            holder.set(getOlderSuggestions(typedWord, currentSuggestions));
          }
        } else {
          holder.set(suggestions);
        }
      }
    });

    // A null result leaves the strip as it was.
    final Candidates result = holder.get(null, 1000L);
    if (result != null) {
      suggestionsView.setSuggestions(result);
    }
  }

  /**
   * Ask the engine for suggestions and show them when they arrive.
   *
   * @param settings The settings to get the current configuration
   * @param settingsViewState passed on to the suggestion request
   */
  public void performUpdateSuggestionStrip(final KeyboardSettings settings, final int settingsViewState) {
    // Same checks as the synchronous version, but the result is shown when the callback runs and
    // the Chinese exception does not apply.
    if (!settings.suggestionsEnabled) {
      if (composer.hasText()) {
        Log.w(TAG, "Called updateSuggestionsOrPredictions but suggestions were not requested!");
      }
      suggestionsView.setSuggestions(Candidates.EMPTY);
      return;
    }

    if (!composer.hasText() && !settings.predictionEnabled) {
      suggestionsView.clear();
      return;
    }

    currentState.getSuggestedWords(settingsViewState, -1, new SuggestionFetcher.Callback() {
      @Override
      public void onSuggestions(final Candidates suggestions) {
        final String typedWord = composer.getText();
        if (suggestions.size() <= 1 && typedWord.length() > 1) {
          ime.uiHandler.showSuggestionsNow(getOlderSuggestions(typedWord, currentSuggestions));
        } else {
          ime.uiHandler.showSuggestionsNow(suggestions);
        }
      }
    });
  }

  /**
   * Turns the word touching the cursor back into a composing word and shows suggestions for it,
   * built from the word's SuggestionSpans or fetched from the engine. The separator skip flag from
   * a pick is consumed here once. With no word at the cursor, only the shift state, suggestion
   * strip and learning state are updated.
   */
  public void restartSuggestionsOnWordTouchedByCursor(final KeyboardSettings settings, final boolean autocommit,
      final int settingsViewState) {
    final boolean skipRestart = separatorAlreadyPresent;
    separatorAlreadyPresent = false;

    if (ime.isInputViewHidden()) {
      return;
    }

    // Resuming needs the restart setting on, suggestions on, no batch input, no selection and a
    // known cursor.
    if (!settings.isCursorRestartDisabled() && settings.suggestionsEnabled && !currentState.isBatchInputActive()
        && !connection.hasSelection() && connection.getExpectedSelectionStart() >= 0) {
      final int cursorBefore = connection.getExpectedSelectionStart();

      if (!skipRestart && connection.isCursorTouchingWord(settings.languageSettings)
          && (!InputModeUtils.isIdeographicMode() || InputModeUtils.isPhoneticMode())
          && !InputModeUtils.isCandidateMode()) {
        final WordRange range;
        // An active pending word is looked up by its typed text; otherwise the word at the cursor
        // is used.
        if (pendingWordInfo.isActive()) {
          range = connection.getWordRangeForText(pendingWordInfo.typedWord, settings.languageSettings,
              settingsViewState);
        } else {
          range = connection.getWordRangeAtCursor(settings.languageSettings, settingsViewState);
        }

        if (range == null) {
          return;
        }

        if (range.length() <= 0) {
          ime.clearSuggestions();
          return;
        }

        // Words carrying URL spans are not resumed.
        if (range.hasUrlSpans) {
          return;
        }

        final int numCharsBeforeCursor = range.getNumberOfCharsBeforeCursor();
        // A range starting before the start of the field cannot be used.
        if (numCharsBeforeCursor > cursorBefore) {
          return;
        }

        final ArrayList<Candidates.SuggestionEntry> predictions = new ArrayList<>();
        final String correction = range.word.toString();
        // With autocommit the word itself leads the list with a score above any engine score.
        if (autocommit) {
          predictions.add(new Candidates.SuggestionEntry(correction, Candidates.getMaxScore() + 1, 0,
              Dictionary.TYPE_TYPED, -1, -1, null));
        }

        if (InputModeUtils.isPhoneticMode() && !isResumableWordStart(settings, correction)) {
          this.composer.setShiftState(0);
          ime.uiHandler.postUpdateSuggestionStrip(5);
          return;
        }

        if (!isResumableWord(settings, correction)) {
          suggestionsView.clear();
          return;
        }

        final SuggestionSpan[] suggestionSpans = range.getSuggestionSpans();
        int index = 0;
        // Every span suggestion takes the next lower score while the counter also advances for
        // skipped ones: spans ["cat", "cot"] on the word "cat" skip "cat" and give "cot" max - 2.
        for (final SuggestionSpan span : suggestionSpans) {
          for (final String suggestion : span.getSuggestions()) {
            index++;
            if (!TextUtils.equals(suggestion, correction)) {
              predictions.add(new Candidates.SuggestionEntry(suggestion, Candidates.getMaxScore() - index, 9,
                  Dictionary.TYPE_RESUMED, -1, -1, null));
            }
          }
        }

        final int[] codePoints = StringUtils.toCodePointArray((CharSequence) correction);
        getPrevWordsInfo(settings.languageSettings, numCharsBeforeCursor == 0 ? 1 : 2);
        // The composer takes the word's start offset, its keys with coordinates and the cursor
        // index in code points, and the composing region covers the whole word, including
        // characters after the cursor.
        final int startOfWord = cursorBefore - numCharsBeforeCursor;
        this.composer.setStartOffset(startOfWord);
        this.composer.setKeys(codePoints, ime.getCoordinates(codePoints));
        this.composer.setCursorIndex(correction.codePointCount(0, numCharsBeforeCursor));
        connection.setComposingRegion(startOfWord, cursorBefore + range.getNumberOfCharsAfterCursor());
        updateLearningState(connection.getPrecedingText() + " " + correction, startOfWord, correction);

        // Only the typed entry, or none, means there were no span suggestions, so the engine is
        // asked; more than one result without autocommit outside candidate mode drops the typed
        // word.
        if (predictions.size() <= (autocommit ? 1 : 0)) {
          currentState.getSuggestedWords(0, -1, new SuggestionFetcher.Callback() {
            @Override
            public void onSuggestions(final Candidates result) {
              final Candidates suggestions = result.size() > 1 && !autocommit && !InputModeUtils.isCandidateMode()
                  ? result.withoutTypedWord() : result;
              isAutoCorrectionIndicatorOn = false;
              ime.uiHandler.showSuggestionsNow(suggestions);
            }
          });
        } else {
          final Candidates suggestions = new Candidates(predictions, null, correction, false, false, false, 5, -1);
          isAutoCorrectionIndicatorOn = false;
          ime.uiHandler.showSuggestionsNow(suggestions);
        }
        return;
      }

      // No word to resume: the caps mode is set and a strip update posted for predictions.
      this.composer.setShiftState(getActualCapsMode(settings, ime.getCurrentInputState().getCapsMode()));
      ime.uiHandler.postUpdateSuggestionStrip(5);
      updateLearningState(connection.getPrecedingText(), this.composer.getLearningCursor(),
          this.composer.getLearningWord());
      return;
    }

    suggestionsView.clear();
  }

  /**
   * Reverts the last committed word to the text that was typed.
   *
   * @param transaction The transaction
   * @param settings The settings in use
   */
  private void revertCommit(final InputTransaction transaction, final KeyboardSettings settings) {
    // Deletes the pendingWordInfo.typedWord length plus the whitespace, newlines and punctuation
    // directly before the cursor, then writes pendingWordInfo.committedWord. Its separator is kept
    // only when the field still ends with it exactly; then the text is committed, otherwise it
    // becomes the composing word. The commit can then be highlighted and offered for the
    // dictionary.
    final CharSequence chosenAutoText = pendingWordInfo.committedWord;
    final String autocommittedWord = chosenAutoText != null ? chosenAutoText.toString() : "";
    final boolean wordEndsWithPunctuation = autocommittedWord.length() > 0
        ? Pattern.matches("\\p{Punct}", autocommittedWord.substring(autocommittedWord.length() - 1)) : false;

    final CharSequence rejectedAutoText = pendingWordInfo.typedWord;
    final String rejectedText = rejectedAutoText.toString();
    final int lengthOfWordToRemove = rejectedAutoText.length();

    String autoInsertedText = pendingWordInfo.separator;
    final Locale locale = transaction.settings.locale;
    // After a double-space period the separator to look for is ". ".
    if (1 == transaction.spaceState) {
      autoInsertedText = ". ";
    }

    final int potentialMaxLength = autoInsertedText.length();
    boolean keepSeparator = potentialMaxLength > 0;

    final CharSequence charsBeforeCursor = connection.getTextBeforeCursor(1024, 0);
    int offset = charsBeforeCursor.length();
    int numberOfSpacesAdded = 0;
    // Count the whitespace and punctuation directly before the cursor
    for (; offset > 0; offset--) {
      final int charCodeBeforeCursor = Character.codePointBefore(charsBeforeCursor, offset);
      // Punctuation counts as trailing only when the committed word does not end in punctuation
      // itself, so that punctuation is not deleted twice.
      if (!Character.isWhitespace(charCodeBeforeCursor) && (charCodeBeforeCursor != 10
          && (!Pattern.matches("\\p{Punct}", String.valueOf((char) charCodeBeforeCursor)) || wordEndsWithPunctuation))) {
        break;
      }
      numberOfSpacesAdded++;
    }

    final CharSequence textBeforeAutoInsertedSpace = connection.getTextBeforeCursor(potentialMaxLength, 0);
    // keepSeparator needs a non-empty separator that matches the text right before the cursor
    // exactly.
    if (textBeforeAutoInsertedSpace == null
        || !TextUtils.equals(autoInsertedText, textBeforeAutoInsertedSpace.toString())) {
      keepSeparator = false;
    }

    final int finalDelete = lengthOfWordToRemove + numberOfSpacesAdded;
    connection.deleteSurroundingText(finalDelete, 0);

    if (!TextUtils.isEmpty(rejectedAutoText)) {
      dictionaryManager.onWordRestored(rejectedText);
    }

    final String insertedResult = new StringBuilder().append(chosenAutoText.toString())
        .append(keepSeparator ? autoInsertedText : "").toString();
    final SpannableString chosenWithSpace = new SpannableString(insertedResult);

    // When the rejected text has spans, non-suggestion spans move onto the new text and a
    // SuggestionSpan lists the rejected text first, then suggestions from spans of the same
    // locale.
    if (rejectedAutoText instanceof SpannableString) {
      final SpannableString spannableRejected = (SpannableString) rejectedAutoText;
      final Object[] spans = spannableRejected.getSpans(0, rejectedAutoText.length(), Object.class);
      final int lastCharIndex = chosenWithSpace.length() - 1;

      final List<String> suggestions = new ArrayList<>();
      suggestions.add(rejectedText);

      for (final Object span : spans) {
        if (span instanceof SuggestionSpan) {
          final SuggestionSpan existingSuggestionSpan = (SuggestionSpan) span;
          if (existingSuggestionSpan.getLocale().equals(locale.toString())) {
            for (final String suggestion : existingSuggestionSpan.getSuggestions()) {
              if (!suggestion.equals(rejectedText)) {
                suggestions.add(suggestion);
              }
            }
          }
        } else {
          chosenWithSpace.setSpan(span, 0, lastCharIndex, spannableRejected.getSpanFlags(span));
        }
      }

      chosenWithSpace.setSpan(new SuggestionSpan(locale, suggestions.toArray(new String[suggestions.size()]), 0), 0,
          lastCharIndex, 0);
    }

    final boolean highlight = shouldHighlightRevertedWord(pendingWordInfo, settings);
    suggestionFetcher.setRevertInProgress(true);

    // With the separator kept the text is committed; otherwise it becomes the composing word with
    // rebuilt keys and learning state, so typing continues from it.
    if (keepSeparator) {
      if (highlight) {
        connection.commitTextWithBackgroundColor(chosenWithSpace, 1, settings.highlightColor,
            autocommittedWord.length());
      } else {
        connection.commitText(chosenWithSpace, 1);
      }
    } else {
      final int[] codePoints = StringUtils.toCodePointArray((CharSequence) insertedResult);
      composer.setStartOffset(connection.getExpectedSelectionStart());
      composer.setKeys(codePoints, ime.getCoordinates(codePoints));

      final String precedingText = connection.getPrecedingText();
      updateLearningState((precedingText == null ? "" : precedingText) + rejectedText,
          connection.getExpectedSelectionStart(), rejectedText);
      composer.clearRevertState();
      if (highlight) {
        setComposingTextInternalWithBackgroundColor(chosenWithSpace, 1, settings.highlightColor, 0,
            autocommittedWord.length());
      } else {
        setComposingTextInternal(chosenWithSpace, 1);
      }
    }

    final int committedOffset = pendingWordInfo.offset;
    // Cleared so a second backspace deletes instead of reverting again.
    pendingWordInfo = Suggestion.EMPTY;

    if (highlight) {
      // The highlight is skipped when the separator contains a line break.
      if (!StringUtils.hasLineBreakCharacter(autoInsertedText)) {
        commitHighlighter.showHighlight(autocommittedWord, committedOffset, connection.getExpectedSelectionStart(),
            connection.getExpectedSelectionEnd());
      }
      suggestionsView.showAddToDictionaryHint(autocommittedWord);
    } else {
      transaction.setRequiresUpdateSuggestions();
    }
  }

  /**
   * An alternate layout forces 0. Any mode but 5 passes through; mode 5 is resolved from the
   * auto-caps state: the cap-characters flag gives 7, another non-zero state gives 5, and 0 gives
   * 0.
   */
  private int getActualCapsMode(final KeyboardSettings settings, final int capsMode) {
    final KeyboardController controller = ime.getKeyboardController();
    if (controller != null && controller.isAlternateLayout()) {
      return 0;
    }

    if (capsMode != 5) {
      return capsMode;
    }

    final int autoCapsState = getCurrentAutoCapsState(settings);
    if ((autoCapsState & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
      return 7;
    }
    if (autoCapsState != 0) {
      return 5;
    }
    return 0;
  }

  public int getCurrentAutoCapsState(final KeyboardSettings settings) {
    final Locale locale = CoreSession.getInstance().getCurrentLocale();
    final String languageCode = locale != null ? locale.getLanguage() : "";
    // Auto-caps comes from the editor only with the setting on, a language that capitalizes and a
    // hardware keyboard; the connection is told whether state 4 (automatic space pending) is
    // active.
    if (settings.autoCapEnabled && LanguageUtils.supportsCapitalization(languageCode) && ime.hasHardwareKeyboard()) {
      final EditorInfo editorInfo = getCurrentInputEditorInfo();
      if (editorInfo == null) {
        return 0;
      }
      final int inputType = editorInfo.inputType;
      return connection.getCursorCapsMode(inputType, settings.languageSettings, 4 == lastActionType);
    }
    return 0;
  }

  public int getCurrentRecapitalizeState() {
    // -1 when the tracker is invalid or was recorded for another selection.
    if (wordTracker.isValid()
        && wordTracker.matchesPosition(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd())) {
      return wordTracker.getLevel();
    }
    return -1;
  }

  public EditorInfo getCurrentInputEditorInfo() {
    return ime.getCurrentInputEditorInfo();
  }

  private PrevWordsInfo getPrevWordsInfo(final LanguageSettings settings, final int nthPreviousWord) {
    return connection.getPrevWordsInfo(settings, nthPreviousWord);
  }

  /**
   * Whether a word touched by the cursor can be resumed for suggestions.
   */
  private static boolean isResumableWord(final KeyboardSettings settings, final String correction) {
    // A resumable word starts with a word code point other than an apostrophe or hyphen; an empty
    // string is not resumable.
    if (correction.isEmpty()) {
      return false;
    }

    final int firstChar = correction.codePointAt(0);
    return settings.isWordCodePoint(firstChar) && '\'' != firstChar && '-' != firstChar;
  }

  /**
   * Phonetic mode also needs a word-start code point first and a last character that is not
   * whitespace.
   */
  private static boolean isResumableWordStart(final KeyboardSettings settings, final String corrected) {
    if (corrected.isEmpty()) {
      return false;
    }

    final int firstChar = corrected.codePointAt(0);
    final int lastChar = corrected.codePointAt(corrected.length() - 1);

    return settings.isWordStartCodePoint(firstChar) && '\'' != firstChar && '-' != firstChar
        && !Character.isWhitespace(lastChar);
  }

  private void performEditorAction(final int actionId) {
    connection.performEditorAction(actionId);
  }

  /**
   * Drops the leading period of the text when the text before the cursor already ends with one.
   *
   * @return the text to commit
   */
  public String removeDuplicatePeriod(final String processedString) {
    // Only text of more than one character that starts with a period followed by a letter is
    // checked; the period is dropped when the character before the cursor is also a period, and
    // state 0 is set either way.
    if (processedString.length() > 1 && processedString.charAt(0) == '.'
        && Character.isLetter(processedString.charAt(1))) {
      lastActionType = 0;
      final CharSequence charsBeforeCursor = connection.getTextBeforeCursor(2, 0);
      if (charsBeforeCursor == null) {
        return processedString;
      }
      final int lengthBeforeCursor = charsBeforeCursor.length();
      if (lengthBeforeCursor < 1) {
        return processedString;
      }
      if ('.' == Character.codePointBefore(charsBeforeCursor, lengthBeforeCursor)) {
        return processedString.substring(1);
      }
      return processedString;
    }
    return processedString;
  }

  private void showSettings() {
    ime.showSettings();
  }

  /**
   * Resets the input state after the cursor moved to the given selection.
   *
   * @param selectionStart Where the start point of the selection should be
   * @param selectionEnd Where the end point of the selection should be
   * @param clearSuggestions whether the suggestion strip is cleared
   */
  private void resetEntireInputState(final int selectionStart, final int selectionEnd,
      final boolean clearSuggestions) {
    // wasComposing is read before the reset, so the connection knows whether a composing region
    // existed when it resets its caches; the SDK is cleared last.
    final boolean wasComposing = composer.hasText() || compositionBuffer.isActive();
    resetComposingState(true);
    if (clearSuggestions) {
      suggestionsView.clear();
    }
    updateInlineCompositionMode();
    connection.resetCachesUponCursorMove(selectionStart, selectionEnd, wasComposing);
    compositionBuffer.reset();
    NuanceSdkHolder.getSdk().clear();
  }

  /**
   * Resets the composer and optionally clears the pendingWordInfo.
   *
   * @param clearPendingWordInfo <code>true</code> to clear, <code>false</code> not to.
   */
  public void resetComposingState(final boolean clearPendingWordInfo) {
    // Keeping pendingWordInfo (false) lets a word started right after a commit leave the last
    // commit revertible.
    composer.reset();
    if (clearPendingWordInfo) {
      pendingWordInfo = Suggestion.EMPTY;
    }
  }

  /**
   * Resets the composition buffer if it is active.
   *
   * @param refreshKeyboard <code>true</code> to also reset the keyboard state, <code>false</code> otherwise.
   */
  private void resetCompositionBuffer(final boolean refreshKeyboard) {
    // Nothing happens when the buffer is inactive, including the keyboard reset.
    if (compositionBuffer.isActive()) {
      if (refreshKeyboard) {
        ime.resetKeyboardState();
      }
      compositionBuffer.reset();
    }
  }

  private Candidates getOlderSuggestions(final String currentWord, Candidates cachedSuggestions) {
    // A punctuation list is not reused as older suggestions.
    if (cachedSuggestions.isPunctuation()) {
      cachedSuggestions = Candidates.EMPTY;
    }

    final ArrayList<Candidates.SuggestionEntry> suggestionEntries =
        Candidates.getTypedWordAndPreviousSuggestions(currentWord, cachedSuggestions);
    return new Candidates(suggestionEntries, null, false, false, true, cachedSuggestions.inputStyle);
  }

  private CharSequence getTextWithIndicator(final String text) {
    final CharSequence displayed = text;

    // An active composition buffer supplies its own display text, which takes precedence over the
    // auto-correction span.
    if (compositionBuffer.isActive()) {
      return compositionBuffer.getDisplayText(text);
    }
    return isAutoCorrectionIndicatorOn ? SuggestionSpanCompat.createAutoCorrectionSpan(ime, text)
        : displayed;
  }

  public void sendDownUpKeyEvent(final int keyCode) {
    sendDownUpKeyEventWithMeta(keyCode, 0);
  }

  public void sendKeyDownEvent(final int keyCode) {
    final long eventTime = SystemClock.uptimeMillis();
    // Each key event is stamped with the current uptime and marked as coming from the soft
    // keyboard with touch mode kept.
    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
  }

  public void sendKeyUpEvent(final int keyCode) {
    final long eventTime = SystemClock.uptimeMillis();
    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0, 0,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
  }

  public void sendDownUpKeyEventWithMeta(final int keyCode, final int metaState) {
    final long eventTime = SystemClock.uptimeMillis();
    // Down and up share the same down time, so the editor sees one press; the up event gets a
    // fresh event time.
    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    connection.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyCode, 0,
        metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
  }

  public void sendKeyDownEventWithMeta(final int keyCode, final int metaState) {
    final long eventTime = SystemClock.uptimeMillis();
    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
  }

  public void sendKeyUpEventWithMeta(final int keyCode, final int metaState) {
    final long eventTime = SystemClock.uptimeMillis();
    connection.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyCode, 0,
        metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
  }

  private void sendKeyCodePoint(final KeyboardSettings settings, final int codePoint, final InputSource inputSource) {
    // A hardware character in a numeric field is posted to the front of the UI queue instead of
    // committed inline; every other path commits right away.
    if (KeyboardDetector.hasHardwareKeyboard()) {
      if (inputSource == InputSource.HARDWARE && isNumericField(getCurrentInputEditorInfo())) {
        ime.uiHandler.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {
            connection.commitText(StringUtils.newSingleCodePointString(codePoint), 1);
          }
        });
      } else {
        connection.commitText(StringUtils.newSingleCodePointString(codePoint), 1);
      }
    } else {
      connection.commitText(StringUtils.newSingleCodePointString(codePoint), 1);
    }
  }

  private static boolean isNumericField(final EditorInfo editorInfo) {
    final int inputType = editorInfo.inputType;
    // Plain number fields (no variation), phone and date-time fields count as numeric.
    switch (inputType & InputType.TYPE_MASK_CLASS) {
      case InputType.TYPE_CLASS_NUMBER:
        return (inputType & InputType.TYPE_MASK_VARIATION) == 0;
      case InputType.TYPE_CLASS_PHONE:
      case InputType.TYPE_CLASS_DATETIME:
        return true;
      default:
        return false;
    }
  }

  public void flushCompositionBuffer() {
    // With a composing word, the word is redrawn as composing text; otherwise the buffer's text is
    // committed.
    if (compositionBuffer.isActive()) {
      final String currentComposerText = compositionBuffer.getText();
      if (composer.hasText()) {
        connection.setComposingText(getTextWithIndicator(composer.getText()), 1);
      } else {
        connection.commitText(currentComposerText, 1);
      }
    }
  }

  /**
   * Updates the inline composition mode when the setting or the input type changed.
   */
  public void updateInlineCompositionMode() {
    final KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
    final boolean newDisplayFlag = settings.inlineCompositionEnabled;
    final EditorInfo currentEditor = getCurrentInputEditorInfo();
    // Runs only when the setting or the field's input type changed since the last run; the setting
    // off disables the batch handler and inline composition, and the setting on enables them only
    // when supportsInlineComposition accepts the input type.
    if (cachedDisplayFlag != newDisplayFlag || currentEditor != null && currentEditor.inputType != cachedInputType) {
      boolean displayFlag = false;
      if (!newDisplayFlag) {
        this.batchHandler.setEnabled(false);
        ime.getCompositionObserver().setInlineComposition(false);
      } else {
        this.batchHandler.setLanguage(CoreSession.getInstance().getCurrentLocale(), settings.languageSettings);
        if (currentEditor != null) {
          displayFlag = supportsInlineComposition(currentEditor.inputType);
        }
        this.batchHandler.setEnabled(displayFlag);
        ime.getCompositionObserver().setInlineComposition(displayFlag);
      }

      cachedDisplayFlag = newDisplayFlag;
      // Without an editor the cached input type stays, so the next call with an editor still
      // compares against the last one seen.
      cachedInputType = currentEditor != null ? currentEditor.inputType : cachedInputType;
    }
  }

  public static boolean supportsInlineComposition(final int inputType) {
    final int variation = inputType & InputType.TYPE_MASK_VARIATION;
    // Password fields, and web edit texts flagged with no suggestions, never compose inline; other
    // text fields do unless their variation is URI, phonetic or filter.
    if (!InputTypeUtils.isPasswordInputType(inputType) && !InputTypeUtils.isVisiblePasswordInputType(inputType)
        && ((InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS & inputType) == 0
            || variation != InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)) {
      return InputTypeUtils.isTextInputType(inputType) && !InputTypeUtils.isUriVariation(variation)
          && !InputTypeUtils.isPhoneticVariation(variation) && !InputTypeUtils.isFilterVariation(variation);
    }
    return false;
  }

  public void resetBatchHandler() {
    batchHandler.reset();
  }

  /**
   * Enables or disables the batch handler.
   *
   * @param composition The required behaviour for this state.
   */
  public void setBatchHandlerEnabled(final boolean composition) {
    this.batchHandler.setEnabled(composition);
  }

  /**
   * Inserts an automatic space when the settings and the text allow it.
   *
   * @param settings The current settings to test against.
   * @param inputSource Where did this input come from.
   */
  private void insertAutomaticSpaceIfAllowed(final KeyboardSettings settings, final InputSource inputSource) {
    // The space is sent only with auto-space on, a language that uses spaces, and no URL before
    // the cursor.
    if (settings.isAutoSpaceEnabled() && settings.languageSettings.currentLanguageHasSpaces
        && !connection.looksLikeUrlBeforeCursor()) {
      sendKeyCodePoint(settings, SPACE_KEY, inputSource);
    }
  }

  /**
   * Commits the gesture's top candidate with the dictionary's separator in one batch edit, marks
   * it as a picked word with a space so a second space may become a period, and refreshes the
   * keyboard and shift state.
   */
  public void onUpdateTailBatchInputCompleted(final KeyboardSettings settings, final Candidates candidates,
      final InputSource inputSource) {
    // An empty result drops the gesture's keys, resets the batch state and empties the strip.
    final String candidateString = candidates.isEmpty() ? null : candidates.getWord(0);
    if (TextUtils.isEmpty(candidateString)) {
      composer.reset();
      ime.uiHandler.showSuggestions(Candidates.EMPTY);
      return;
    }

    connection.beginBatchEdit();
    final String separator = dictionaryManager.isMainDictionaryReady()
        ? dictionaryManager.getMainDictionary().getSuffixString(connection.getPrecedingText() + candidateString) : " ";

    commitChosenWord(settings, candidateString, Suggestion.CommitType.BATCH_INPUT_WORD, separator, inputSource);

    pickedWordWithSpace = true;
    connection.endBatchEdit();

    pendingWordInfo.deactivate();
    lastActionType = 0;

    final KeyboardController controller = ime.getKeyboardController();
    if (controller != null) {
      controller.updateKeyboardState(getCurrentAutoCapsState(settings), getCurrentRecapitalizeState());
    }

    ime.resetKeyboardState();
    ime.uiHandler.postUpdateShiftState(0);
  }

  /**
   * Commits the typed word followed by the given separator.
   *
   * @param settings The current settings.
   * @param separator The separator to commit after the word.
   */
  public void commitTyped(final KeyboardSettings settings, final String separator, final InputSource inputSource) {
    // An empty composer commits nothing, so callers may call it without checking.
    if (!composer.hasText()) {
      return;
    }

    final String typedWord = composer.getText();
    if (typedWord.length() > 0) {
      commitChosenWord(settings, typedWord, Suggestion.CommitType.USER_TYPED_WORD, separator, inputSource);
    }
  }

  /**
   * Overload that does not force the separator.
   */
  private void commitCurrentAutoCorrection(final KeyboardSettings settings, final String separator,
      final BlackBerryIME.UiHandler listener, final InputSource inputSource) {
    commitCurrentAutoCorrection(settings, separator, listener, inputSource, false);
  }

  /**
   * Refreshes the suggestions first so the composer holds the correction for the latest keys, then
   * commits it (or the typed word when the correction type is 0). When the committed word differs
   * from the typed word, an internal key is sent and the editor gets a CorrectionInfo.
   */
  private void commitCurrentAutoCorrection(final KeyboardSettings settings, final String separator,
      final BlackBerryIME.UiHandler listener, final InputSource inputSource, final boolean forceSeparator) {
    refreshPendingSuggestions(settings, listener);

    final String autoCorrectionWord = composer.getAutoCorrection();
    final String typedWord = composer.getText();
    final String bestWord;
    if (autoCorrectionWord != null && composer.getAutoCorrectionType() != 0) {
      bestWord = autoCorrectionWord;
    } else {
      bestWord = typedWord;
    }

    if (bestWord != null) {
      if (TextUtils.isEmpty(typedWord)) {
        throw new RuntimeException(
            "We have an auto-correction but the typed word is empty? Impossible! I must commit suicide.");
      }
      // A leading "%b" deletes the character before the cursor before the word is committed.
      final String cleanedBestWord = stripCorrectionMarkers(bestWord);
      final int committedLength = commitChosenWord(settings, cleanedBestWord, Suggestion.CommitType.DECIDED_WORD,
          separator, inputSource, forceSeparator);

      // A trailing "%B" removes one character after the commit, the separator when one was
      // written.
      if (autoCorrectionWord != null && autoCorrectionWord.endsWith("%B")) {
        connection.deleteSurroundingText(1, 0);
      }

      if (!typedWord.equals(cleanedBestWord)) {
        ime.sendInternalKey(-20, 1);
        // The correction offset is where the committed text starts: "teh" corrected to "the" with
        // a space commits 4 chars, so a selection end of 10 gives 6.
        final int correctionOffset = connection.getExpectedSelectionEnd() - committedLength;
        connection.commitCorrection(new CorrectionInfo(correctionOffset, typedWord, cleanedBestWord));
      }
    }
  }

  /**
   * Removes the "%b" and "%B" markers from the word; a leading "%b" also deletes the character before the cursor.
   */
  public String stripCorrectionMarkers(String bestWord) {
    // A leading "%b" has no character before it in the word, so that character is taken from the
    // field instead.
    if (bestWord.startsWith("%b")) {
      connection.deleteSurroundingText(1, 0);
    }
    return removeCorrectionMarkers(bestWord);
  }

  /**
   * Removes the "%b" and "%B" markers from the word without touching the field.
   */
  private static String removeCorrectionMarkers(final String word) {
    // ".%b" removes the marker with the character before it and "%B." the marker with the one
    // after it; stray markers are dropped: "ab%bc" becomes "ac" and "%Bxy" becomes "y".
    final String cleaned = word.contains("%b") ? word.replaceAll(".%b", "").replace("%b", "") : word;
    return cleaned.contains("%B") ? cleaned.replaceAll("%B.", "").replace("%B", "") : cleaned;
  }

  /**
   * Commits the first prediction candidate, or the typed text when there is none.
   *
   * @param settings The current configuration options
   * @param transaction The transaction to operate on.
   * @param listener The UI handler.
   * @param separator The separator that was typed by the user.
   */
  private void commitFirstPrediction(final KeyboardSettings settings, final InputTransaction transaction,
      final BlackBerryIME.UiHandler listener, final String separator) {
    // With a candidate, it is committed as a decided word; without one, a cursor inside the word
    // resets the state, and otherwise the typed word is committed, followed in phonetic mode by a
    // single-digit separator.
    refreshPendingSuggestions(settings, listener);

    final Candidates.SuggestionEntry firstCandidate = composer.getCandidate();
    if (firstCandidate != null) {
      if (TextUtils.isEmpty(firstCandidate.word)) {
        throw new RuntimeException("We have an first prediction candidate but the typedword is empty? Impossible!");
      }

      commitCandidate(settings, composer.getCandidate(), Suggestion.CommitType.DECIDED_WORD,
          transaction.getInputSource(), transaction, listener, separator);
    } else {
      if (composer.isCursorInsideWord()) {
        resetEntireInputState(connection.getExpectedSelectionStart(), connection.getExpectedSelectionEnd(), true);
      } else if (InputModeUtils.isPhoneticMode() && separator.length() == 1 && '0' <= separator.charAt(0)
          && separator.charAt(0) <= '9') {
        commitTyped(transaction.settings, "", transaction.getInputSource());
        connection.commitText(separator, 1);
      } else {
        commitTyped(transaction.settings, "", transaction.getInputSource());
      }

      transaction.requireShiftUpdate(1);
      transaction.setRequiresUpdateSuggestions();
    }
  }

  private void refreshPendingSuggestions(final KeyboardSettings settings, final BlackBerryIME.UiHandler listener) {
    // A pending update is replaced by a synchronous one, so the commit uses suggestions for all
    // typed keys.
    if (listener.hasPendingUpdateSuggestions() || listener.hasPendingPredictions()) {
      listener.cancelUpdateSuggestionStrip();
      performUpdateSuggestionStripSync(settings, 1);
    }
  }

  private int commitChosenWord(final KeyboardSettings settings, final String correction,
      final Suggestion.CommitType commitType, final String separator, final InputSource inputSource) {
    return commitChosenWord(settings, correction, commitType, separator, inputSource, false);
  }

  /**
   * Commits the chosen word and, where it applies, its separator to the text field.
   *
   * @param settings The current configuration settings.
   * @param correction The chosen word to commit.
   * @param commitType How the word was chosen.
   * @param separator The separator that may follow the word.
   * @param forceSeparator commit a single-code-point separator even if it is not a word separator
   * @return The length of the committed text.
   */
  private int commitChosenWord(final KeyboardSettings settings, final String correction,
      final Suggestion.CommitType commitType, final String separator, final InputSource inputSource,
      final boolean forceSeparator) {
    // Returns the number of chars written, word and separator, which callers use to find where the
    // commit starts.
    final Candidates suggestions = currentSuggestions;

    final boolean isBatchInputWord = commitType == Suggestion.CommitType.BATCH_INPUT_WORD;
    final CharSequence chosenText = SuggestionSpanCompat.createSuggestionSpan(ime, correction, suggestions,
        isBatchInputWord);

    // Previous words are read before the commit, going back 2 words while composing and 1
    // otherwise.
    final PrevWordsInfo previousWordsInfo = connection.getPrevWordsInfo(settings.languageSettings,
        composer.hasText() ? 2 : 1);

    connection.commitText(chosenText, !separatorAlreadyPresent ? 1 : 2);
    int committedLength = chosenText.length();

    // The separator is written only when it is a single code point that is a separator (or forced)
    // and not already in the field; picks and gesture words then set the manual-pick flag.
    if (separator.codePointCount(0, separator.length()) == 1
        && (shouldInsertSeparator(settings, separator.codePointAt(0)) || forceSeparator)
        && !separatorAlreadyPresent) {
      connection.commitText(separator, 1);
      committedLength += separator.length();

      if (commitType == Suggestion.CommitType.MANUAL_PICK || isBatchInputWord) {
        isManualPick = true;
      }
    }

    pendingWordInfo = composer.commitText(commitType, chosenText, separator, previousWordsInfo);
    // Offset of the commit's start: "the" plus a space ending at 10 gives 6.
    pendingWordInfo.offset = connection.getExpectedSelectionStart() - committedLength;

    final Candidates.SuggestionEntry entry = Candidates.findEntry(suggestions, correction);
    // A word differing from its entry only in case is added to the SDK, for example "Paris"
    // committed for an entry "paris"; otherwise the observer receives the entry, which may be
    // null.
    if (entry != null && !TextUtils.isEmpty(correction) && correction.equalsIgnoreCase(entry.word)
        && !correction.equals(entry.word)) {
      NuanceSdkHolder.getSdk().addWord(correction);
    } else {
      ime.getCompositionObserver().onWordCommitted(entry);
    }

    compositionBuffer.reset();
    inputRuleEngine.reset();

    final Suggestion committed = pendingWordInfo;
    // The telemetry word count splits the typed word on spaces, so "new york" counts 2 and a
    // missing typed word counts 1.
    final int wordsInserted = committed != null && committed.typedWord != null
        ? pendingWordInfo.typedWord.toString().split(" ").length : 1;
    final Candidates.SuggestionEntry secondSuggestion = suggestions.size() > 1 ? suggestions.getEntry(1) : null;
    telemetry.getSessionTracker().recordCommit(commitType, inputSource, wordsInserted, secondSuggestion);

    return committedLength;
  }

  /**
   * Commits a candidate entry together with its separator.
   *
   * @param settings The current configuration settings.
   * @param candidate The chosen candidate.
   * @param commitType How the candidate was chosen.
   * @param inputSource Where did this input come from.
   * @param transaction The transaction to record the event into
   * @param listener The UI handler.
   * @param separator The separator that may follow the candidate.
   * @return whether the suggestions should be updated
   */
  private boolean commitCandidate(final KeyboardSettings settings, final Candidates.SuggestionEntry candidate,
      final Suggestion.CommitType commitType, final InputSource inputSource, final InputTransaction transaction,
      final BlackBerryIME.UiHandler listener, final String separator) {
    // A manual pick already had its markers stripped, and its field deletion done, by onPickSuggestion.
    final String bestWord = commitType == Suggestion.CommitType.MANUAL_PICK
        ? removeCorrectionMarkers(candidate.word) : stripCorrectionMarkers(candidate.word);

    // The word goes into the field before the previous words are read, so they include it. The
    // composer then commits the candidate and its remaining text is redrawn and the strip
    // refreshed synchronously before the separator is added. Returns false, with decisionState
    // kept, when the candidate was auto-inserted.
    connection.commitText(bestWord, 1);
    final PrevWordsInfo previousWordInfo = connection.getPrevWordsInfo(settings.languageSettings,
        composer.hasText() ? 2 : 1);

    final boolean lastInsertionWasAutoInsertion = pendingWordInfo.wasAutoInserted;

    if (InputModeUtils.isIdeographicMode()) {
      pendingWordInfo = composer.commitCandidate(commitType, candidate, previousWordInfo, decisionState,
          lastInsertionWasAutoInsertion);
      ime.getCompositionObserver().onWordCommitted(candidate, pendingWordInfo.wasAutoInserted);
    } else {
      final boolean isCandidateMode = InputModeUtils.isCandidateMode();
      ime.getCompositionObserver().onWordCommitted(candidate, isCandidateMode);
      // A kind 7 candidate in candidate mode clears the SDK and the composer before the candidate
      // is recorded.
      if (isCandidateMode && candidate.kind == 7) {
        NuanceSdkHolder.getSdk().clear();
        composer.reset();
      }

      pendingWordInfo = composer.commitCandidate(commitType, candidate, previousWordInfo, decisionState,
          lastInsertionWasAutoInsertion);
    }

    // cache as the field may be replaced later in the flow
    final boolean insertedSelectionWasAutoInsertion = pendingWordInfo.wasAutoInserted;

    setComposingTextInternal(composer.getText(), 1);
    transaction.markContentsAffected();
    listener.cancelUpdateSuggestionStrip();
    performUpdateSuggestionStripSync(settings, 1);

    if (separator.codePointCount(0, separator.length()) == 1
        && shouldInsertSeparator(settings, separator.codePointAt(0)) && !separatorAlreadyPresent) {
      connection.commitText(separator, 1);
      if (commitType == Suggestion.CommitType.MANUAL_PICK) {
        isManualPick = true;
      }
    }

    final boolean shouldUpdateSuggestions = !insertedSelectionWasAutoInsertion;
    if (!insertedSelectionWasAutoInsertion) {
      decisionState.clear();
    }

    compositionBuffer.reset();
    inputRuleEngine.reset();
    telemetry.getSessionTracker().recordCommit(commitType, inputSource, 1, null);

    return shouldUpdateSuggestions;
  }

  /**
   * @param updateShift whether the shift state is updated afterwards
   * @param retries how many more attempts are allowed
   * @param listener The UI handler.
   * @return whether the caches were reset
   */
  public boolean retryResetCaches(final boolean updateShift, final int retries,
      final BlackBerryIME.UiHandler listener) {
    // When resetting the caches fails and retries remain, the reset is posted again with one fewer
    // retry and false is returned; 3 retries allow up to 3 more attempts.
    final boolean shouldFinishComposing = connection.hasSelection() || !connection.isCursorPositionKnown();

    updateInlineCompositionMode();
    if (!connection.resetCachesUponCursorMove(connection.getExpectedSelectionStart(),
        connection.getExpectedSelectionEnd(), shouldFinishComposing) && retries > 0) {
      listener.postResetCaches(updateShift, retries - 1);
      return false;
    }

    connection.reloadTextCache();
    if (updateShift) {
      listener.postResumeSuggestions(true, true);
    }

    return true;
  }

  public void getSuggestedWords(final Context context, final KeyboardSettings settings,
      final Keyboard2 geometry, final int capsMode, final int keyHeight, final int keyWidth,
      final SuggestionFetcher.Callback callback) {
    // The shift state is applied only when the composer is empty, so it does not change mid-word.
    composer.setShiftStateIfEmpty(getActualCapsMode(settings, capsMode));

    final boolean isEnterprise = ime.getCurrentInputBinding() == null ? false
        : EnterpriseUtils.isEnterpriseBinding(ime.getCurrentInputBinding());

    // Enterprise bindings are flagged in the options; previous words go back 2 while composing and
    // 1 otherwise.
    suggestionFetcher.getSuggestedWords(context, composer,
        getPrevWordsInfo(settings.languageSettings, composer.hasText() ? 2 : 1), geometry,
        new SuggestionOptions(settings.nextWordPredictionEnabled, settings.emojiPredictionEnabled, isEnterprise),
        settings.autoCorrectionEnabled, keyHeight, keyWidth, callback);
  }

  /**
   * Sets the composing text.
   *
   * @param text The composing text.
   * @param newCursorPosition The position of the cursor after the update.
   */
  private void setComposingTextInternal(final CharSequence text, final int newCursorPosition) {
    // A color of 0 adds no span.
    setComposingTextInternalWithBackgroundColor(text, newCursorPosition, 0, 0, text.length());
  }

  /**
   * Sets the composing text, optionally with a background color on a range.
   *
   * @param text The composing text.
   * @param newCursorPosition The position of the cursor after the update.
   * @param backgroundColor If <code>0</code>, no span will be added.
   * @param colorBeginIndex beginning index of the colored range.
   * @param colorEndIndex end index of the colored range.
   */
  private void setComposingTextInternalWithBackgroundColor(CharSequence text, final int newCursorPosition,
      final int backgroundColor, final int colorBeginIndex, final int colorEndIndex) {
    // Empty text returns without any call, so an empty composing text never reaches the connection
    // through here.
    if (text.length() == 0) {
      Logger2.debug(TAG, "setComposingTextInternalWithBackgroundColor(): no composing text to set.");
      return;
    }

    if (backgroundColor != 0) {
      // The span ends at the smaller of the end index and the text length minus the begin index:
      // "hello " with range 0 to 5 colors 5 chars.
      final SpannableString spannable = new SpannableString(text);
      // 289 = SPAN_COMPOSING | SPAN_EXCLUSIVE_EXCLUSIVE
      spannable.setSpan(new BackgroundColorSpan(backgroundColor), colorBeginIndex,
          Math.min(colorEndIndex, spannable.length() - colorBeginIndex), 289);
      text = spannable;
    }

    connection.setComposingText(text, newCursorPosition);
  }

  public void setKeyboardView(final MainKeyboardView keyboardView) {
    commitHighlighter.setKeyboardView(keyboardView);
  }

  public void onUpdateCursorAnchorInfo(final CursorAnchorInfoCompatWrapper cursorAnchorInfoCompatWrapper) {
    commitHighlighter.onUpdateCursorAnchorInfo(cursorAnchorInfoCompatWrapper);
  }

  public void setHighlighterEnabled(final boolean enabled) {
    commitHighlighter.setEnabled(enabled);
  }

  public void refreshCursorState() {
    connection.refreshCursorState();
    commitHighlighter.reset();
  }

  private boolean shouldHighlightRevertedWord(final Suggestion selectedAutoText, final KeyboardSettings settings) {
    // Highlighting needs editor support, the setting, a non-empty committed word that differs from
    // the typed one and is not a valid dictionary word.
    if (!connection.supportsHighlight()) {
      return false;
    }

    if (!settings.highlightRevertEnabled) {
      return false;
    }

    if (TextUtils.isEmpty(selectedAutoText.committedWord)) {
      return false;
    }

    if (TextUtils.equals(selectedAutoText.committedWord, selectedAutoText.typedWord)) {
      return false;
    }

    return !dictionaryManager.isValidWord(selectedAutoText.committedWord.toString(), true);
  }

  /**
   * Determines if the field is an email field without input type flags
   *
   * @return True if it is, false otherwise
   */
  private boolean isEmailField() {
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    boolean result = false;
    if (editorInfo != null) {
      final int inputType = editorInfo.inputType;
      // Only email variations without any input type flags count.
      if (InputTypeUtils.isEmailVariation(inputType & InputType.TYPE_MASK_VARIATION)
          && (inputType & InputType.TYPE_MASK_FLAGS) == 0) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Turns a hardware space into '@', or into '.' once the text contains an '@'.
   */
  private Event convertSpaceInEmailField(Event event) {
    // With smart space, a hardware space becomes '@' while the text before the cursor has no '@'
    // and '.' after that, so "john" then space gives "john@"; autoSpaceState lets spaces pass
    // unchanged after a backspace back to '@' or '.'.
    if (KeyboardDetector.isSmartSpaceEnabled(ime)) {
      if (event.isHardwareEvent() && event.codePoint == SPACE_KEY && !autoSpaceState) {
        final CharSequence textBefore = connection.getTextBeforeCursor(Integer.MAX_VALUE, 0);

        if (textBefore != null) {
          event = Event.createHardwareKeypressEvent(
              textBefore.toString().contains(StringUtils.newSingleCodePointString('@')) ? '.' : '@',
              event.keyCode, event.sourceKeyCode, event.extra, event.getMetaState(), event.isKeyRepeat());
        }
      } else if (event.isHardwareEvent() && event.keyCode == -5) {
        final CharSequence textBefore = connection.getTextBeforeCursor(1, 0);

        if (textBefore != null && textBefore.length() > 0) {
          autoSpaceState = textBefore.charAt(0) == '@' || textBefore.charAt(0) == '.';
        }
      } else {
        autoSpaceState = autoSpaceState && event.codePoint == SPACE_KEY;
      }
    }

    return event;
  }

  /**
   * Upper-cases letter events while the keyboard is in the caps lock state
   */
  private Event applyShiftLock(Event event, final InputTransaction processingEvent) {
    // In shift state 5 letters are upper-cased for the locale; a result of -21 leaves the event
    // unchanged.
    if (processingEvent.shiftState == 5 && !event.isFunctionalKeyEvent() && Character.isLetter(event.codePoint)) {
      final int code = StringUtils.toUpperCaseCodePoint(event.codePoint, true, processingEvent.settings.locale, true);
      if (code != -21) {
        event = Event.createHardwareKeypressEvent(code, event.keyCode, event.sourceKeyCode, event.extra,
            event.getMetaState(), event.isKeyRepeat());
      }
    }
    return event;
  }

  private boolean isRuleEngineField() {
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    boolean rulesEnabled = false;
    if (editorInfo != null) {
      final int inputType = editorInfo.inputType;
      final int variation = inputType & InputType.TYPE_MASK_VARIATION;
      // Rules run only in full text fields that are neither URI nor email variations.
      if (InputTypeUtils.isFullTextInputType(inputType) && !InputTypeUtils.isUriVariation(variation)
          && !InputTypeUtils.isEmailVariation(variation)) {
        rulesEnabled = true;
      }
    }
    return rulesEnabled;
  }

  private InputRuleEngine.Result runInputRules(final Event event, final InputTransaction processingEvent) {
    final String typedWord = composer.getText();
    // The rules see the preceding text with the composing word appended, and the pick and
    // internal-source flags.
    final String ruleInput = (connection.getPrecedingText() != null ? connection.getPrecedingText() : "") + typedWord;

    final InputRuleEngine.Result result = inputRuleEngine.process(ruleInput, event, isManualPick,
        processingEvent.settings, processingEvent.getInputSource() == InputSource.INTERNAL);
    suggestionFetcher.setRuleActive(inputRuleEngine.isActive());

    // A rule can make the last commit no longer revertible.
    if (result.resetPendingWord) {
      pendingWordInfo.deactivate();
    }

    return result;
  }

  /**
   * Determine if the code point ends the current word and is committed as a separator
   */
  private boolean shouldInsertSeparator(final KeyboardSettings settings, final int codePoint) {
    // In ideographic input every code point that is not a letter of the current locale separates;
    // otherwise the settings' separators and other symbols do.
    if (isIdeographicInput()) {
      return !settings.isLetterInLocale(codePoint, CoreSession.getInstance().getCurrentLocale());
    }
    return settings.isWordSeparator(codePoint) || Character.getType(codePoint) == Character.OTHER_SYMBOL;
  }

  /**
   * Moves the cursor by the given number of characters.
   *
   * @param forward true to move forward, false to move backward
   * @param distance the number of characters to move
   * @param jumpDirectly true to set the selection once, false to move one position at a time
   */
  private void moveCursorBy(final boolean forward, final int distance, final boolean jumpDirectly) {
    // Forward, the target is the selection end plus the part of a reversed selection, plus the
    // next grapheme's chars when it spans more than one, or else the available text up to the
    // distance: cursor 5, distance 3, six letters after it gives 8. Backward, the target is
    // clamped at 0; without jumpDirectly the cursor steps one position at a time.
    final int selectionStart = connection.getExpectedSelectionStart();
    final int selectionEnd = connection.getExpectedSelectionEnd();
    final int targetCursor;

    if (forward) {
      final int insideSelection = Math.max(0, Math.min(distance, selectionStart - selectionEnd));
      int forwardCount = Math.max(0, distance - insideSelection);
      if (forwardCount > 0) {
        final CharSequence textAfter = connection.getTextAfterCursor(forwardCount, 0);
        if (textAfter == null) {
          forwardCount = 0;
        } else {
          forwardCount = textAfter.length();
        }
      }
      final int codePointAfterCursor = connection.getCodePointAfterCursor();
      final int charCount = GraphemeUtils.charCountAfter(connection.getTextAfterCursor(48, 0), codePointAfterCursor);
      targetCursor = insideSelection + selectionEnd + (charCount != 1 ? charCount : forwardCount);
    } else {
      final int codePointBeforeCursor = connection.getCodePointBeforeCursor();
      final int charCount = GraphemeUtils.charCountBefore(connection.getTextBeforeCursor(48, 0),
          codePointBeforeCursor);
      targetCursor = Math.max(0, selectionEnd - (charCount != 1 ? charCount : distance));
    }

    if (jumpDirectly) {
      connection.setSelection(targetCursor, targetCursor);
    } else if (forward) {
      for (int index = selectionEnd + 1; index <= targetCursor; index++) {
        connection.setSelection(index, index);
      }
    } else {
      for (int index = selectionEnd - 1; index >= targetCursor; index--) {
        connection.setSelection(index, index);
      }
    }
  }

  /**
   * Clear the current composer and composition buffer, discarding their composition.
   */
  public void abortComposition() {
    // The composing text is finished in place rather than deleted, so only the composer's state is
    // dropped, and the strip is cleared only when something was composing.
    final boolean composerHadComposition = composer.hasText();
    final boolean bufferHadComposition = compositionBuffer.isActive();

    if (composerHadComposition) {
      resetComposingState(true);
    }
    if (bufferHadComposition) {
      compositionBuffer.reset();
    }

    if (composerHadComposition || bufferHadComposition) {
      connection.finishComposingText();
      suggestionsView.clear();
    }
  }

  /**
   * Moves the cursor right, either directly or by sending right arrow keys.
   *
   * @param settings The settings in use.
   * @param count The number of positions to move.
   * @param withShift True to send the keys with shift held.
   */
  public void moveCursorRight(final KeyboardSettings settings, final int count, final boolean withShift) {
    abortComposition();

    // Without arrow-key sending or shift, the cursor moves by selection with direction flipped for
    // right-to-left text; otherwise arrow keys are sent, with meta state 1 (shift) when selecting.
    if (!settings.sendArrowKeys && !withShift) {
      moveCursorBy(!ime.isRtl(), count, settings.setSelectionDirectly);
    } else {
      for (int x = 0; x < count; x++) {
        sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_DPAD_RIGHT, withShift ? 1 : 0);
      }
    }
  }

  /**
   * Moves the cursor left, either directly or by sending left arrow keys.
   *
   * @param settings The settings in use.
   * @param count The number of positions to move.
   * @param withShift True to send the keys with shift held.
   */
  public void moveCursorLeft(final KeyboardSettings settings, final int count, final boolean withShift) {
    abortComposition();

    if (!settings.sendArrowKeys && !withShift) {
      moveCursorBy(ime.isRtl(), count, settings.setSelectionDirectly);
    } else {
      for (int x = 0; x < count; x++) {
        sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_DPAD_LEFT, withShift ? 1 : 0);
      }
    }
  }

  /** Arrow bar: the start of the line. */
  @Override
  public void moveHome(final int count) {
    // The composition is aborted so the key moves the cursor away from finished text.
    abortComposition();
    sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_MOVE_HOME, 0);
  }

  /** Arrow bar: the end of the line. */
  @Override
  public void moveEnd(final int count) {
    abortComposition();
    sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_MOVE_END, 0);
  }

  @Override
  public void moveLeft(final int count) {
    // The arrow bar uses the current settings and never selects.
    moveCursorLeft(SettingsManager.getInstance().getCurrent(), count, false);
  }

  @Override
  public void moveRight(final int count) {
    moveCursorRight(SettingsManager.getInstance().getCurrent(), count, false);
  }

  /**
   * Sends up arrow keys.
   *
   * @param count The number of keys to send.
   */
  public void moveCursorUp(final int count, final boolean withShift) {
    abortComposition();

    for (int x = 0; x < count; x++) {
      sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_DPAD_UP, withShift ? 1 : 0);
    }
  }

  /**
   * Sends down arrow keys.
   *
   * @param count The number of keys to send.
   */
  public void moveCursorDown(final int count, final boolean withShift) {
    abortComposition();

    for (int x = 0; x < count; x++) {
      sendDownUpKeyEventWithMeta(KeyEvent.KEYCODE_DPAD_DOWN, withShift ? 1 : 0);
    }
  }

  /**
   * Sets the telemetry and hands it the connection.
   */
  public void setTelemetry(final KeyboardTelemetry keyboardTelemetry) {
    // The session tracker also listens to text changes on the connection.
    telemetry = keyboardTelemetry;
    keyboardTelemetry.getSessionTracker().attachTextListener(connection);
  }

  public String getTextAroundCursor() {
    // A selection returns the selected text; otherwise up to 1024 chars around the cursor: 1000
    // before leaves room for 24 after. An unknown cursor returns null.
    if (connection.hasSelection()) {
      return connection.getSelectedText(0).toString();
    }
    if (connection.getExpectedSelectionStart() >= 0) {
      final CharSequence before = connection.getTextBeforeCursor(1024, 0);
      final String leftIn = before == null ? "" : before.toString();
      final CharSequence rightIn = connection.getTextAfterCursor(1024 - leftIn.length(), 0);
      return rightIn != null ? leftIn + rightIn.toString() : leftIn;
    }
    return null;
  }

  private boolean isIdeographicInput() {
    return InputModeUtils.isIdeographicMode();
  }

  public boolean isPasswordField() {
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    return editorInfo != null && InputTypeUtils.isPasswordInputType(editorInfo.inputType);
  }

  public boolean isUriField() {
    final EditorInfo editorInfo = getCurrentInputEditorInfo();
    return editorInfo != null && InputTypeUtils.isUriInputType(editorInfo.inputType);
  }

  public Candidates getLastSuggestions() {
    return lastSuggestions;
  }

  public String getSeparatorAfter(final String word) {
    // Same rule as in onPickSuggestion: the dictionary's suffix when it is ready, a space
    // otherwise.
    return dictionaryManager.isMainDictionaryReady()
        ? dictionaryManager.getMainDictionary().getSuffixString(connection.getPrecedingText() + word) : " ";
  }

  @Override
  public void onAutoCommit(final String word) {
    // Auto-committed text is written straight to the field, outside any batch edit and without
    // touching the composer.
    connection.commitText(word, 1);
  }

  private void updateLearningState(final String currentText, final int cursor, final String word) {
    // A present but empty segment list clears the learning state without learning; active learning
    // flushes only when the cursor moved before updating the word; otherwise the previous data is
    // flushed.
    if (composer.getLearningSegments() != null && composer.getLearningSegments().isEmpty()) {
      composer.clearLearningState();
      return;
    }
    if (composer.isLearningActive()) {
      if (composer.getLearningCursor() != cursor) {
        flushLearning(currentText);
      }
      composer.updateLearningWord(cursor, word);
    } else {
      flushLearning(currentText);
    }
  }

  private void flushLearning(final String engineLearningText) {
    // Learning happens only when the composer has data, and the state is cleared either way.
    if (composer.hasLearningData()) {
      dictionaryManager.getMainDictionary().learnText(engineLearningText, composer.getLearningCursor(),
          composer.getLearningWord(), composer.getLearningSegments());
    }
    composer.clearLearningState();
  }
}
