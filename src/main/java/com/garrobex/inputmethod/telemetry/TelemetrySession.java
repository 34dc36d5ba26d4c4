/*
 * Collects per-session counters for one text input session in one app, then turns them into a flat
 * map for reporting. A session is started with startAt (which clears earlier data), receives
 * record* calls from key, gesture, commit and text-change handlers, and is closed with finishAt
 * before toMap is read. Most record* methods add to a named counter in one shared map, with names
 * built by CounterKeys from a counter and an InputSource. Key and gesture handlers also feed an
 * ActiveDurationTracker and a BackspaceRunTracker. A TextLengthListener attached to an
 * EditorConnection turns text edits into textAdd and textRemove totals.
 */
package com.garrobex.inputmethod.telemetry;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.EditorConnection;
import com.garrobex.inputmethod.core.Suggestion;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.inputmethod.keyboard.slideboard.SlideBoard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This represents a single text input session in one app.
 * Captures telemetry counters.
 */
public class TelemetrySession {
    private static final String TAG = "f";

    /**
     * Mutable box so a counter can be updated in place inside the map without re-inserting a boxed
     * Long on every add.
     */
    static class CountHolder {
        long count;
    }

    private long startTime;
    private long endTime;

    /**
     * Formatted subtype names seen after start; being a set, a subtype switched to twice is listed
     * once, while the change counter still counts both switches.
     */
    private Set<String> subtypes = new HashSet<>();

    private int inputType;
    private int imeOptions;
    private String packageName;
    private int fieldId;
    private String subtypeName;

    /**
     * All counters keyed by name; a key appears only once it has been added to, so an empty map
     * means nothing was recorded.
     */
    private Map<String, CountHolder> counters = new HashMap<>();

    /**
     * Shares this session so the tracker can report its runs; the session sets its running and
     * runType fields directly and ends runs on non-delete keys and selection moves.
     */
    private BackspaceRunTracker backspaceTracker = new BackspaceRunTracker(this);

    /**
     * Event time of the latest key handled by recordExternalKey, recordHardwareKey or
     * recordSoftwareKey; uptime-based like the other times here.
     */
    private long lastEventTime;
    /**
     * Receives the timestamp of each key and gesture event; its totals reach toMap only when it
     * has seen at least one event.
     */
    private ActiveDurationTracker activityTimer = new ActiveDurationTracker();

    /**
     * One Character.getType value plus a comma per recorded symbol; mappedSymbols keeps a parallel
     * string with one '1' or '0' per symbol.
     */
    private StringBuilder symbolTypes = new StringBuilder();
    private StringBuilder mappedSymbols = new StringBuilder();

    /**
     * Package-visible so the listener can be attached to an EditorConnection; it writes back into
     * this session's textAdd and textRemove counters.
     */
    TextLengthListener textListener = new TextLengthListener();

    TelemetrySession() {
    }

    /**
     * Creates the holder on first use, so the first add of 5 to a new key stores 5. Delta may be
     * negative, which the text-removal path relies on.
     */
    void addCount(String counter, long delta) {
        CountHolder counterValue = counters.get(counter);
        if (counterValue == null) {
            counterValue = new CountHolder();
            counters.put(counter, counterValue);
        }

        counterValue.count += delta;
    }

    void start(EditorInfo editorInfo, InputMethodSubtype subtype) {
        startAt(editorInfo, subtype, SystemClock.uptimeMillis());
    }

    /**
     * Copies the editor fields first, then clears per-session data, so a reused instance starts
     * fresh while keeping the new editor details.
     */
    void startAt(EditorInfo editorInfo, InputMethodSubtype subtype, long time) {
        startTime = time;
        this.inputType = editorInfo.inputType;
        this.imeOptions = editorInfo.imeOptions;
        this.packageName = editorInfo.packageName;
        this.fieldId = editorInfo.fieldId;
        this.subtypeName = LocaleUtils.subtypeToString(subtype);
        // Until finishAt runs, endTime equals startTime, so toMap reports a duration of 0.
        this.endTime = startTime;
        this.lastEventTime = startTime;

        // Called last because reset clears only collected data, never the start time or editor
        // fields set above.
        reset();
    }

    /**
     * Reset data in this instance as if it were new from the constructor.
     */
    public void reset() {
        // Clears only collected data; start time, editor fields, lastEventTime and the listener's
        // tracked text length are left as they are.
        counters.clear();
        activityTimer.reset();
        subtypes.clear();
        symbolTypes.setLength(0);
        mappedSymbols.setLength(0);
        // Stops any backspace run in progress without calling endRun, so the cleared run is not
        // reported.
        backspaceTracker.running = false;
    }

    /**
     * Builds a flat map of the editor fields, the duration, every counter under its own key and
     * the optional extras; call after finishAt so endTime, the zero-count cleanup and the flushed
     * activity timer are current.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> log = new HashMap<>();

        log.put("startTime", this.startTime);
        log.put("endTime", this.endTime);
        log.put("duration", this.endTime - this.startTime);
        log.put("editorInfo.inputType", this.inputType);
        log.put("editorInfo.imeOptions", this.imeOptions);
        log.put("editorInfo.packageName", this.packageName);
        log.put("editorInfo.fieldId", this.fieldId);
        log.put("subtype", this.subtypeName);

        for (Map.Entry<String, CountHolder> entry : counters.entrySet()) {
            log.put(entry.getKey(), entry.getValue().count);
        }

        // Numbering starts at 1 and follows HashSet iteration order, so which subtype gets
        // subtype_1 is not fixed between runs.
        int count = 1;
        for (String subtype : subtypes) {
            log.put("subtype_" + count, subtype);
            count++;
        }

        // Empty strings are left out, so a session with no recorded symbols has neither
        // symbolTypes nor symbolsFromMapped keys.
        putIfNotEmpty(log, "symbolTypes", symbolTypes.toString());
        putIfNotEmpty(log, "symbolsFromMapped", mappedSymbols.toString());

        // Activity totals are added only when the timer saw events, so idle sessions carry no
        // durationActivity or eventCountActivity entry.
        if (!activityTimer.hasNoEvents()) {
            log.put("durationActivity", activityTimer.getTotalTime());
            log.put("eventCountActivity", activityTimer.getEventCount());
        }

        return log;
    }

    /**
     * Value must not be null; both callers pass StringBuilder.toString(), which never returns
     * null.
     */
    static void putIfNotEmpty(Map<String, Object> log, String key, String value) {
        if (value.length() != 0) {
            log.put(key, value);
        }
    }

    public void finish() {
        finishAt(SystemClock.uptimeMillis());
    }

    /**
     * Order matters: the activity timer is flushed and the text counters are cleaned before toMap
     * reads them, and the open backspace run is closed so it counts toward this session.
     */
    public void finishAt(long time) {
        this.endTime = time;

        activityTimer.flush();
        // A text counter can net to zero or be created with a zero delta; removing it keeps such
        // entries out of the report and lets hasNoCounts stay true for sessions with no real
        // activity.
        removeIfZero("textAdd");
        removeIfZero("textRemove");
        backspaceTracker.endRun();
    }

    /**
     * Drops the counter only when it exists and its total is exactly 0; missing or non-zero
     * counters are untouched.
     */
    void removeIfZero(String key) {
        CountHolder count = counters.get(key);
        if (count != null && count.count == 0) {
            counters.remove(key);
        }
    }

    public boolean hasNoCounts() {
        return counters.isEmpty();
    }

    /**
     * Tracks a text length across EditorConnection callbacks to turn edits into added and removed
     * character counts on the outer session.
     */
    class TextLengthListener implements EditorConnection.TextListener {
        /**
         * Length known from the last onTextSet or composing delete; reset to 0 after each
         * committed change or delete.
         */
        int textLength;

        @Override
        public void onTextSet(CharSequence text) {
            // A null text here throws; the callback gives no other path.
            textLength = text.length();
        }

        @Override
        public void onTextChanged(int start, int count, CharSequence text, EditorConnection.EditKind editKind) {
            // Composing edits change the tracked length one character at a time; other edit kinds
            // compare the whole new text with it.
            if (editKind == EditorConnection.EditKind.COMPOSING) {
                // While composing, a delete can't be told apart from an edit, so a shorter
                // text is treated as a deleted char.  A missing text with no tracked length
                // is treated as a deletion as well.
                if (text != null && text.length() < count && textLength > 0) {
                    textLength--;
                    recordTextRemoved(-1);
                }
                if (text == null && textLength == 0) {
                    recordTextRemoved(-1);
                }
            } else {
                // With a tracked length of 3 and new text of length 5, delta is +2 and textAdd
                // grows by 2; a new length of 1 gives -2, added to textRemove as a negative
                // amount.
                int delta = text.length() - textLength;
                if (delta > 0) {
                    recordTextAdded(delta);
                } else if (delta < 0) {
                    recordTextRemoved(delta);
                }

                // After a committed change the tracked length restarts at 0, so the next change is
                // measured from an empty base unless onTextSet supplies one.
                textLength = 0;
            }
        }

        @Override
        public void onTextDeleted(int before, int after) {
            // Both sides are counted. For example, before=2 and after=5 records -7, and
            // before=3 and after=0 records -3.
            recordTextRemoved(-(after + before));

            // Same restart as after a committed change: later deltas are measured from 0.
            textLength = 0;
        }

        @Override
        public void onSelectionChanged(int start) {
            // Moving the cursor ends any backspace run, so backspaces before and after the move
            // form separate runs.
            backspaceTracker.endRun();
        }
    }

    /**
     * Each call adds the same listener instance again; removal is not handled here.
     */
    public void attachTextListener(EditorConnection inputConnection) {
        inputConnection.addListener(textListener);
    }

    /**
     * Counts every switch even when the subtype was already seen; the set below keeps only
     * distinct names.
     */
    public void recordSubtypeChange(InputMethodSubtype newSubtype) {
        addCount("currentInputMethodSubtypeChangeCount", 1);
        subtypes.add(LocaleUtils.subtypeToString(newSubtype));
    }

    /**
     * Both counters are keyed under HARDWARE whatever device produced the gesture; the given time
     * also feeds the activity timer.
     */
    public void recordGestureFcc(boolean gestureIsOn, long time) {
        if (gestureIsOn)
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.GESTURE_FCC_ON_COUNT,
                            InputSource.HARDWARE
            ), 1);
        else
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.GESTURE_FCC_OFF_COUNT,
                            InputSource.HARDWARE
            ), 1);

        activityTimer.record(time, 1);
    }

    /**
     * The input source comes from the MotionEvent, so the same gesture code is counted separately
     * per device.
     */
    public void recordGesture(int gestureCode, MotionEvent motionEvent) {
        InputSource inputSource = InputSource.fromEvent(motionEvent);

        // Only codes -17, -18 and -19 map to counters; each adds 1 to its swipe counter.
        switch (gestureCode) {
            case -17:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.GESTURE_SWIPE_PREDICTION_COUNT,
                                inputSource
                ), 1);
                break;
            case -18:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.GESTURE_SWIPE_DELETE_COUNT,
                                inputSource
                ), 1);
                break;
            case -19:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.GESTURE_SWIPE_SYMBOL_COUNT,
                                inputSource
                ), 1);
                break;

            // An unknown code is logged but the event still counts toward activity below.
            default:
                Logger2.warning(TAG, "Unknown code: " + gestureCode);
                break;
        }

        // Activity is recorded for every gesture, known code or not, using the event's own time.
        activityTimer.record(motionEvent.getEventTime(), 1);
    }

    /**
     * External back presses do not update lastEventTime or the activity timer; other keys count as
     * presses and may continue or end a backspace run.
     */
    public void recordExternalKey(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A back press is counted only once the session already holds some counter, so a back
            // press arriving first adds nothing.
            if (!hasNoCounts()) {
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_BACK_COUNT,
                                InputSource.EXTERNAL
                ), 1);
            }
        } else {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_PRESSED_COUNT,
                            InputSource.EXTERNAL
            ), 1);

            // Delete adds to the run tracked for EXTERNAL; any other key ends a run of that
            // source.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                recordBackspace(InputSource.EXTERNAL);
            } else {
                backspaceTracker.endRunFor(InputSource.EXTERNAL);
            }

            // Only non-back keys reach here, so a back press never moves lastEventTime.
            lastEventTime = keyEvent.getEventTime();
            activityTimer.record(keyEvent.getEventTime(), 1);
        }
    }

    /**
     * Every hardware event is counted once: first press as a press, auto-repeats as repeats. A
     * held delete therefore counts each repeat as a backspace.
     */
    public void recordHardwareKey(KeyEvent keyEvent) {
        // Repeat count 0 is the first event of a press; any larger value is an auto-repeat.
        if (keyEvent.getRepeatCount() == 0) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_PRESSED_COUNT,
                            InputSource.HARDWARE
            ), 1);
        } else {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_REPEAT_COUNT,
                            InputSource.HARDWARE
            ), 1);
        }

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            recordBackspace(InputSource.HARDWARE);
        } else {
            backspaceTracker.endRunFor(InputSource.HARDWARE);
        }

        lastEventTime = keyEvent.getEventTime();
        // Checked on every hardware key, repeats included, because the currency bar counter relies
        // on the first repeat.
        recordCurrencyKey(keyEvent);
        activityTimer.record(keyEvent.getEventTime(), 1);
    }

    /**
     * Every software key counts as a press; the slideboard state and the event's x and y fields
     * decide the extra counters and whether a backspace run continues.
     */
    public void recordSoftwareKey(InputEvent2 inputEvent, SlideBoard.Side openSide) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_PRESSED_COUNT,
                        InputSource.SOFTWARE
        ), 1);

        // -6: key from the numeric slideboard
        if (inputEvent.y == -6) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_PRESSED_FROM_NUMERIC_SLIDEBOARD_COUNT,
                            InputSource.SOFTWARE
            ), 1);
        }

        // Keys taken from the numeric slideboard are excluded, so a key counts either as
        // numeric-slideboard or as pressed-while-open, never both.
        if (inputEvent.y != -6 && (openSide == SlideBoard.Side.OPEN_LEFT ||
                openSide == SlideBoard.Side.OPEN_RIGHT)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.KEY_PRESSED_WHILE_SLIDEBOARD_OPENED_COUNT,
                            InputSource.SOFTWARE
            ), 1);
        }

        // -5: delete key
        if (inputEvent.x == -5) {
            recordBackspace(InputSource.SOFTWARE);
        } else {
            backspaceTracker.endRunFor(InputSource.SOFTWARE);
        }

        // The event's own timestamp is used, keeping session times on the same clock as the input
        // events.
        lastEventTime = inputEvent.getTimestamp();
        activityTimer.record(inputEvent.getTimestamp(), 1);
    }

    public void recordPickSuggestion(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.PICK_SUGGESTION_FROM_BAR_COUNT,
                        inputSource
        ), 1);
    }

    public void recordBackspaceUndo(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.BACKSPACE_UNDO_COUNT, inputSource), 1);
    }

    /**
     * Counts one backspace and marks which source the current run belongs to; it does not set
     * running, which recordBackspaceWord does.
     */
    public void recordBackspace(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.BACKSPACE_COUNT, inputSource), 1);

        // Recording the source lets endRunFor end the run only when a non-delete key comes from
        // that same source.
        backspaceTracker.runType = inputSource;
    }

    /**
     * A word delete marks a backspace run as active, so a later endRun or endRunFor can close it.
     */
    public void recordBackspaceWord(InputSource inputSource) {
        backspaceTracker.running = true;

        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.BACKSPACE_DELETE_WORD,
                        inputSource
        ), 1);
    }

    /**
     * Math.abs makes -3 and 3 add the same 3; Integer.MIN_VALUE stays negative because its
     * absolute value does not fit an int.
     */
    public void recordScroll(int absAmount) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.SCROLL_COUNT, InputSource.HARDWARE), Math.abs(absAmount));
    }

    public void recordVirtualArrowKey(int absAmount) {
        addCount("virtualArrowKeyCount", Math.abs(absAmount));
    }

    /**
     * Appends to both strings per call, so they stay aligned: recording 'A' unmapped and then '$'
     * from a mapped key gives "1,26," and "01".
     */
    public void recordSymbol(int symbol, boolean fromMappedKey) {
        symbolTypes.append(Character.getType(symbol)).append(',');
        mappedSymbols.append(fromMappedKey ? '1' : '0');
    }

    public void recordSymbolCount(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.SYMBOL_COUNT, inputSource), 1);
    }

    public void recordSymbolKey() {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.SYMBOL_KEY_COUNT, InputSource.HARDWARE), 1);
    }

    public void recordEmojiPredicted(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.EMOJI_PREDICTED_COUNT, inputSource), 1);
    }

    public void recordEmojiTyped(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.EMOJI_TYPED_COUNT, inputSource), 1);
    }

    public void recordTextAdded(int delta) {
        addCount("textAdd", delta);
    }

    public void recordTextRemoved(int delta) {
        addCount("textRemove", delta);
    }

    public void recordBatchDistanceSoftware(long dist) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.BATCH_INPUT_DISTANCE,
                        InputSource.SOFTWARE
        ), dist);
    }

    public void recordBatchDistanceHardware(long dist) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.BATCH_INPUT_DISTANCE,
                        InputSource.HARDWARE
        ), dist);
    }

    /**
     * Adds wordCount to the counter matching the commit type; DECIDED_WORD also counts the
     * suggestion's kind and flags. Commit types without a case here add nothing.
     */
    public void recordCommit(Suggestion.CommitType commitType, InputSource commitTrigger, int wordCount, Candidates.SuggestionEntry suggestionEntry) {
        // Commits with no known trigger or no words are dropped entirely, so no counter is created
        // for them.
        if (commitTrigger == InputSource.UNKNOWN || wordCount <= 0) {
            return;
        }

        switch (commitType) {
            case USER_TYPED_WORD:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_TYPE_WORD_COUNT,
                                commitTrigger
                ), wordCount);
                break;
            case MANUAL_PICK:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_PICK_WORD_COUNT,
                                commitTrigger
                ), wordCount);
                break;
            case DECIDED_WORD:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_TYPE_DECIDED_WORD_COUNT,
                                commitTrigger
                ), wordCount);
                recordCommitKinds(commitTrigger, suggestionEntry);
                break;
            // For a batch of 3 words, the flow word counter grows by 3 and the through-space
            // counter by 2, one per gap between words; a single word adds nothing to the latter.
            case BATCH_INPUT_WORD:
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_FLOW_WORD_COUNT,
                                commitTrigger
                ), wordCount);
                if (wordCount > 1)
                    addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_FLOW_THROUGH_SPACE_COUNT,
                                    commitTrigger
                    ), wordCount - 1);
                break;
        }
    }

    /**
     * Runs only for DECIDED_WORD commits; a null entry records nothing.
     */
    private void recordCommitKinds(InputSource commitTrigger, Candidates.SuggestionEntry suggestionEntry) {
        if (suggestionEntry == null) {
            return;
        }

        // exactly one kind is counted; the flags below are counted independently
        if (suggestionEntry.hasFlag(0)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_TYPED_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(1)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_CORRECTION_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(2)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_COMPLETION_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(3)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_WHITELIST_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(4)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_BLACKLIST_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(5)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_HARDCODED_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(6)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_APP_DEFINED_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(7)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_SHORTCUT_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(8)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_PREDICTION_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(9)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_RESUMED_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(10)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_OOV_CORRECTION_COUNT,
                            commitTrigger
            ), 1);
        } else if (suggestionEntry.hasFlag(11)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_EMOJI_COUNT,
                            commitTrigger
            ), 1);
        }

        // These four checks run after the kind chain and independently of each other, so one
        // commit can add to several flag counters as well as one kind.
        if (suggestionEntry.hasFlag(Integer.MIN_VALUE)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_FLAG_POSSIBLY_OFFENSIVE_COUNT,
                            commitTrigger
            ), 1);
        }

        if (suggestionEntry.hasFlag(1073741824)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_FLAG_EXACT_MATCH_COUNT,
                            commitTrigger
            ), 1);
        }

        if (suggestionEntry.hasFlag(536870912)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_FLAG_DYNAMIC_PREDICTION_COUNT,
                            commitTrigger
            ), 1);
        }

        if (suggestionEntry.hasFlag(268435456)) {
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.COMMIT_KIND_FLAG_CONTACTS_PREDICTION_COUNT,
                            commitTrigger
            ), 1);
        }
    }

    public void recordQuickSwitcher(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.INVOKE_QUICK_SWITCHER_COUNT,
                        inputSource), 1);
    }

    public void recordSwitchNextSubtype(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.SWITCH_TO_NEXT_SUBTYPE_COUNT,
                        inputSource
        ), 1);
    }

    public void recordSwipeInvoke() {
        addCount("inputBoardInvokeViaSwipeCount", 1);
    }

    public void recordEllipsisLongPress(InputSource inputSource) {
        addCount(CounterKeys.buildKey(CounterKeys.EditCounter.INPUT_BOARD_INVOKE_VIA_ELLIPSIS_LONG_PRESS_COUNT,
                        inputSource
        ), 1);
    }

    public void recordClipboardOpenGraph() {
        addCount("inputBoardClipboardOpenGraphMetadataFoundCount", 1);
    }

    public void recordClipboardImage() {
        addCount("inputBoardClipboardDownloadedImageCount", 1);
    }

    public void recordFccArrow(int absAmount) {
        addCount("inputBoardFccArrowCount", Math.abs(absAmount));
    }

    public void recordEvent(CounterKeys.InputBoardCounter counter) {
        addCount(counter.getLabel(), 1);
    }

    /**
     * Counts only key presses that type a currency symbol on the 4 key, splitting first presses by
     * modifier state and counting the first auto-repeat separately.
     */
    private void recordCurrencyKey(KeyEvent keyEvent)
    {
        // Both conditions must hold: the key code must be KEYCODE_4 and the character for the
        // current meta state must be a currency symbol.
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_4 ||
                Character.getType(keyEvent.getUnicodeChar()) != Character.CURRENCY_SYMBOL)
        {
            return;
        }

        if (keyEvent.getRepeatCount() == 0)
        {
            // Primary when no modifier is held, or when the same key with no meta state types a
            // letter; otherwise the symbol came through a modifier and counts as secondary.
            if (keyEvent.hasNoModifiers() || Character.isLetter(keyEvent.getUnicodeChar(0)))
            {
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.CURRENCY_KEY_PRIMARY_COUNT,
                        InputSource.HARDWARE
                ), 1);
            }
            else
            {
                addCount(CounterKeys.buildKey(CounterKeys.EditCounter.CURRENCY_KEY_SECONDARY_COUNT,
                        InputSource.HARDWARE
                ), 1);
            }
        }
        else if (keyEvent.getRepeatCount() == 1)
        {
            // Only the first auto-repeat is counted here; repeats of 2 or more add nothing to the
            // currency counters.
            addCount(CounterKeys.buildKey(CounterKeys.EditCounter.CURRENCY_BAR_COUNT,
                    InputSource.HARDWARE), 1);
        }
    }
}
