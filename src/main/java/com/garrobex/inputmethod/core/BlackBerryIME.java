/*
 * Runs the keyboard as an Android input method service. onCreate builds the collaborators and
 * onDestroy tears them down, each in a fixed order. bindInputView wires each new input view's
 * strips and bars to a single text logic object that lives as long as the service, so input state
 * survives when views are re-created. Soft key presses and releases, hardware keys and gesture
 * points become events for the text logic. afterTransaction then posts the strip refresh and
 * updates the shift that each input asks for. Deferred work goes through one main-thread handler,
 * where each post replaces a pending message of the same kind.
 */
package com.garrobex.inputmethod.core;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.basl.OutOfBoxLearning;
import com.garrobex.inputmethod.core.permissions.PermissionUtils;
import com.garrobex.inputmethod.compat.CursorAnchorInfoCompatWrapper;
import com.garrobex.inputmethod.compat.HardwareAccelerationCompat;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.PreferencesSettingsFragment;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings2.InputLogic;
import com.garrobex.inputmethod.core.suggestions.CJKSuggestionGridView;
import com.garrobex.inputmethod.core.suggestions.CJKSuggestionStripView;
import com.garrobex.inputmethod.core.suggestions.FlickSuggestionView;
import com.garrobex.inputmethod.core.suggestions.SuggestionStripView;
import com.garrobex.inputmethod.core.utils.EmojiRegistry;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.WeakHandler;
import com.garrobex.inputmethod.event.Event;
import com.garrobex.inputmethod.event.InputTransaction;
import com.garrobex.inputmethod.events.CompositeKeyHandler;
import com.garrobex.inputmethod.events.DefaultKeyEventMapper;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.inputmethod.events.KeyEventMapper;
import com.garrobex.inputmethod.events.ModifierKeyHandler;
import com.garrobex.inputmethod.events.ModifierKeyState;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardListener;
import com.garrobex.inputmethod.keyboard.MainKeyboardView;
import com.garrobex.inputmethod.keyboard.arrowbar.ArrowBarController;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.keyboard.auxbar.AuxBarKeyHandler;
import com.garrobex.inputmethod.keyboard.auxbar.AuxBarView;
import com.garrobex.inputmethod.keyboard.auxbar.DiacriticsBarHandler;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.garrobex.inputmethod.keyboard.internal.KeyboardShiftState;
import com.garrobex.inputmethod.keyboard.internal.KeyboardStateMachine;
import com.garrobex.inputmethod.keyboard.inputboard.ClipboardPresenter;
import com.garrobex.inputmethod.keyboard.inputboard.FccController;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardController;
import com.garrobex.inputmethod.keyboard.inputboard.ToggleHandler;
import com.garrobex.inputmethod.keyboard.slideboard.QuickPhrasesPresenter;
import com.garrobex.inputmethod.keyboard.slideboard.SlideBoard;
import com.garrobex.inputmethod.learning.DynamicLearningManager;
import com.garrobex.inputmethod.keyboard.slideboard.TouchHandler;
import com.garrobex.inputmethod.gesture.SuggestionGestureListener;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.tutorial.CapitalizationTutorial;
import com.garrobex.inputmethod.tutorial.CkbTutorial;
import com.garrobex.inputmethod.tutorial.DeleteWordTutorial2;
import com.garrobex.inputmethod.tutorial.FccTutorial;
import com.garrobex.inputmethod.tutorial.OnboardingTutorial;
import com.garrobex.inputmethod.tutorial.QuickSwitchTutorial;
import com.garrobex.inputmethod.tutorial.QuickSwitchTutorial2;
import com.garrobex.inputmethod.tutorial.TutorialManager;
import com.garrobex.inputmethod.tutorial.WordCompletionKeyTutorial;
import com.garrobex.inputmethod.tutorial.WordCompletionTutorial;
import com.garrobex.inputmethod.tutorial.WordCompletionVkbTutorial;
import com.garrobex.inputmethod.voice.VoiceRecognitionComponents;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The input method service: Android creates it, and it creates and joins the keyboard
 * controller, the input view and its controllers, the text logic and the panels. Touches of the
 * keyboard view reach it as a {@link KeyboardListener}, hardware keys through onKeyDown/onKeyUp.
 */
public class BlackBerryIME extends InputMethodService implements KeyboardListener,
        CJKSuggestionStripView.StripActionListener, CJKSuggestionGridView.GridSuggestionListener,
        DictionaryManager.DictionaryListener,
        SettingsManager.SettingsListener {
    private static final String TAG = "BlackBerryIME";

    /** The caps mode and kind of keyboard the next input is typed on. */
    public interface InputState {
        /**
         * Read every time an event is built, so it follows modifier changes made after
         * getCurrentInputState returned the object.
         */
        int getCapsMode();

        /**
         * 1 when the hardware keyboard is in use, 0 for the on-screen keyboard. The value is fixed
         * when getCurrentInputState builds the object.
         */
        int getKeyboardType();
    }

    /**
     * The state of a keyboard as InputState reads it: getCapsMode() is its caps code (0 none,
     * 1 shifted, 3 caps locked, 5 follows auto-caps), isVisible() whether its shift shows.
     */
    public interface KeyboardDimensions {
        int getCapsMode();

        boolean isVisible();
    }

    /** Posts the service's deferred work to the main thread: strip updates, shift, caches. */
    public static final class UiHandler extends WeakHandler<BlackBerryIME> {
        /**
         * Each kind of deferred work has its own code, and every post first removes a pending
         * message with that code, so only the latest runs. Two strip posts made before the looper
         * turns give one update, with the second post's kind.
         */
        private static final int MSG_UPDATE_SUGGESTION_STRIP = 1;
        private static final int MSG_UPDATE_CANDIDATE_STRIP = 2;
        private static final int MSG_UPDATE_SHIFT_STATE = 3;
        private static final int MSG_RESUME_SUGGESTIONS = 4;
        private static final int MSG_RESET_CACHES = 5;
        private static final int MSG_SHOW_SUGGESTIONS = 6;
        private static final int MSG_END_CYCLE = 7;
        /**
         * Delays in milliseconds: a delayed suggestion resume waits 100, and a hardware key cycle
         * ends 1000 after the last refreshCycle.
         */
        private static final long RESUME_DELAY_MS = 100L;
        private static final long CYCLE_TIMEOUT_MS = 1000L;

        UiHandler(final BlackBerryIME ime) {
            super(ime);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A message that arrives after the owner is gone, or before bindInputView has created
            // the text logic, is dropped without effect.
            final BlackBerryIME ime = getOwner();
            if (ime == null || ime.inputLogic == null) {
                return;
            }
            // The current settings are read once per message and passed to whichever text logic
            // call the message needs.
            final KeyboardSettings settings = ime.getCurrentSettings();
            switch (msg.what) {
                case MSG_UPDATE_SUGGESTION_STRIP:
                // Both strip codes run the same update, with the kind taken from arg1. While
                // queued, they differ only in which query sees them: hasPendingUpdateSuggestions
                // or hasPendingPredictions.
                case MSG_UPDATE_CANDIDATE_STRIP:
                    ime.inputLogic.performUpdateSuggestionStrip(settings, msg.arg1);
                    break;
                case MSG_UPDATE_SHIFT_STATE:
                    ime.updateShiftState();
                    break;
                case MSG_RESUME_SUGGESTIONS:
                    // arg1 carries the autocommit flag as 1 or 0, as set by postResumeSuggestions.
                    ime.inputLogic.restartSuggestionsOnWordTouchedByCursor(settings, msg.arg1 == 1, 1);
                    break;
                case MSG_RESET_CACHES:
                    // The text logic gets this handler and the retry count from arg2. The shift is
                    // refreshed only when it reports success and arg1 asked for a shift update.
                    if (ime.inputLogic.retryResetCaches(msg.arg1 == 1, msg.arg2, this) && msg.arg1 == 1) {
                        ime.updateShiftState();
                    }
                    break;
                case MSG_SHOW_SUGGESTIONS:
                    // obj carries the candidates given to showSuggestions.
                    showSuggestionsNow((Candidates) msg.obj);
                    break;
                case MSG_END_CYCLE:
                    // The end-of-cycle message only cancels. refreshCycle keeps pushing it back
                    // while the key repeats.
                    if (ime.cycleKeyController != null) {
                        ime.cycleKeyController.cancelCycle();
                    }
                    break;
                default:
                    break;
            }
        }

        public void postUpdateSuggestionStrip(final int kind) {
            // Replaces any pending strip update, so the kind of the last post wins.
            removeMessages(MSG_UPDATE_SUGGESTION_STRIP);
            sendMessage(obtainMessage(MSG_UPDATE_SUGGESTION_STRIP, kind, 0));
        }

        public void postUpdateCandidateStrip(final int kind) {
            removeMessages(MSG_UPDATE_CANDIDATE_STRIP);
            sendMessage(obtainMessage(MSG_UPDATE_CANDIDATE_STRIP, kind, 0));
        }

        public void postUpdateShiftState(final int kind) {
            removeMessages(MSG_UPDATE_SHIFT_STATE);
            sendMessage(obtainMessage(MSG_UPDATE_SHIFT_STATE, kind, 0));
        }

        /** The same as postUpdateSuggestionStrip, under the name the bars call. */
        public void postUpdate(final int kind) {
            postUpdateSuggestionStrip(kind);
        }

        /**
         * A new call always replaces the pending resume, delayed or not. Two delayed calls 50 ms
         * apart run one resume, 100 ms after the second.
         */
        public void postResumeSuggestions(final boolean autocommit, final boolean delayed) {
            removeMessages(MSG_RESUME_SUGGESTIONS);
            final Message msg = obtainMessage(MSG_RESUME_SUGGESTIONS, autocommit ? 1 : 0, 0);
            if (delayed) {
                sendMessageDelayed(msg, RESUME_DELAY_MS);
            } else {
                sendMessage(msg);
            }
        }

        /**
         * arg1 carries the shift flag, and arg2 the retry count that handleMessage passes on to
         * the text logic.
         */
        public void postResetCaches(final boolean updateShift, final int retries) {
            removeMessages(MSG_RESET_CACHES);
            sendMessage(obtainMessage(MSG_RESET_CACHES, updateShift ? 1 : 0, retries));
        }

        /**
         * Only the newest candidates are shown: a pending show is replaced, and the work runs
         * later on the main thread through handleMessage.
         */
        public void showSuggestions(final Candidates candidates) {
            removeMessages(MSG_SHOW_SUGGESTIONS);
            sendMessage(obtainMessage(MSG_SHOW_SUGGESTIONS, candidates));
        }

        /** Hands the candidates to the text logic and shows them in the strip at once. */
        public void showSuggestionsNow(final Candidates candidates) {
            final BlackBerryIME ime = getOwner();
            if (ime == null || ime.inputLogic == null) {
                return;
            }
            // The text logic takes the candidates before either strip does, and it receives this
            // handler for further posts.
            ime.inputLogic.setSuggestedWords(candidates, ime.getCurrentSettings(), this);
            if (ime.suggestionStripView != null) {
                ime.suggestionStripView.setSuggestions(candidates);
            }
            // Chinese and Japanese show them in the CJK strip instead (only one strip is shown).
            if (ime.cjkSuggestionStripView != null) {
                ime.cjkSuggestionStripView.setSuggestions(candidates);
            }
        }

        /** Candidates of a gesture in progress. */
        public void onCandidates(final Candidates candidates) {
            // Goes through the queued path, so rapid updates during a gesture collapse to the
            // latest set.
            showSuggestions(candidates);
        }

        /** Candidates of a finished gesture: the first is committed. */
        public void onCandidates(final Candidates candidates, final InputSource inputSource) {
            // Unlike the single-argument form, this calls the text logic at once instead of
            // posting.
            final BlackBerryIME ime = getOwner();
            if (ime != null && ime.inputLogic != null) {
                ime.inputLogic.onUpdateTailBatchInputCompleted(ime.getCurrentSettings(), candidates, inputSource);
            }
        }

        public void cancelUpdateSuggestionStrip() {
            // Only the suggestion strip code is removed. A pending candidate strip update still
            // runs.
            removeMessages(MSG_UPDATE_SUGGESTION_STRIP);
        }

        public boolean hasPendingUpdateSuggestions() {
            return hasMessages(MSG_UPDATE_SUGGESTION_STRIP);
        }

        public boolean hasPendingPredictions() {
            return hasMessages(MSG_UPDATE_CANDIDATE_STRIP);
        }

        /** A hardware key is cycling through its alternates: the cycle ends after a pause. */
        public void refreshCycle() {
            // Each repeat moves the deadline: calls at 0 and 600 ms end the cycle at 1600 ms.
            removeMessages(MSG_END_CYCLE);
            sendMessageDelayed(obtainMessage(MSG_END_CYCLE), CYCLE_TIMEOUT_MS);
        }

        public void endCycle() {
            // Removes the pending end without cancelling the cycle itself.
            removeMessages(MSG_END_CYCLE);
        }

        /** Closes the input board's open panels. */
        public void closePanels() {
            final BlackBerryIME ime = getOwner();
            if (ime != null && ime.inputViewController != null) {
                // Runs at once on the calling thread, not through the queue.
                ime.inputViewController.resetInputBoard();
            }
        }
    }

    /** The one handler; callers name it uiHandler, imeHandler and handler. */
    public final UiHandler uiHandler = new UiHandler(this);
    /**
     * These are aliases of uiHandler, not separate handlers. Removing messages through one name
     * also removes those posted through another.
     */
    public final UiHandler imeHandler = uiHandler;
    public final UiHandler handler = uiHandler;

    /**
     * Created in onCreate. The keyboard controller is the shared instance read after
     * KeyboardController.attach ran for this service.
     */
    private KeyboardController keyboardController;
    private InputViewController inputViewController;
    private KeyboardTelemetry telemetry;
    private DictionaryManager dictionaryManager;
    private DynamicLearningManager learningManager;
    /**
     * Null until the first bindInputView, which creates it once. It is kept when later input views
     * are bound, so composing state survives a new view.
     */
    private InputLogic inputLogic;
    /**
     * Modifier state of the hardware keyboard, reset at every onStartInput. It also answers caps
     * queries while the hardware keyboard is in use.
     */
    private ModifierKeyState physicalKeyboardState;
    private CycleKeyController cycleKeyController;
    private KeyEventMapper keyEventMapper;
    private ClipboardPresenter clipboardPresenter;
    private FccController fccController;
    private VoiceRecognitionComponents voiceRecognitionComponents;
    private QuickPhrasesPresenter quickPhrasesPresenter;
    private AuxBarKeyHandler auxBarKeyHandler;
    private DiacriticsBarHandler diacriticsBarHandler;
    private ArrowBarController arrowBarController;
    private TouchHandler touchHandler;
    private SuggestionGestureListener suggestionGestureListener;
    /**
     * Filled by registerTypingHandler with no duplicate check. Each on-screen key press calls
     * scheduleToggle on every entry, in order.
     */
    private final List<ToggleHandler> typingHandlers = new ArrayList<>();

    /**
     * Replaced by bindInputView whenever a new input view is bound.
     */
    private InputView inputView;
    private SuggestionStripView suggestionStripView;
    private CJKSuggestionStripView cjkSuggestionStripView;
    private CJKSuggestionGridView cjkSuggestionGridView;
    private FlickSuggestionView flickSuggestionView;

    /**
     * Position of the last touch, -1 before any. It is updated on press and move, and passed to
     * shift locking and as x to onCodeInput.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Uptime in milliseconds of the last plain shift release, or 0 when no second tap is awaited.
     */
    private long lastShiftRelease;
    /**
     * Integer.MIN_VALUE means no key was typed on its press. Otherwise it holds the code
     * onPressKey typed, so the matching release types nothing more.
     */
    private int typedOnPress = Integer.MIN_VALUE;
    /**
     * Set by onStartBatch and cleared by onEndBatch or onRelease. onPointerMove adds keys to the
     * word only while it is true.
     */
    private boolean inBatchInput;
    /** The code pressed last came from a gesture of the keyboard view (a flick), not from a key. */
    private boolean pressedByGesture;
    /** The composer's shift state for the word of the gesture in progress. */
    private int batchShiftState;
    /** True from the keyboard's own key event or selection until onUpdateSelection handled its report. */
    boolean updatingSelection;
    /**
     * Set through setFccActive. While it is true only the FCC key gets through, and the input
     * board and the unified menu are refused.
     */
    private boolean fccActive;
    /**
     * True between beginSlide and endSlide, while onInterceptKey blocks every key.
     */
    private boolean sliding;
    private boolean inlineComposition;
    /**
     * Locales of the last dictionary load, null until the first. No locale equals null, so the
     * first reloadDictionaries call always loads.
     */
    private Locale dictionaryLocale;
    private Set<Locale> dictionaryAdditionalLocales;

    @Override
    public void onCreate() {
        super.onCreate();
        // Shared singletons are initialised before any controller that may read them is built.
        CoreSession.init(this);
        InputMethodHelper.init(this);
        SoundFeedback.initialize(this);
        EmojiRegistry.INSTANCE.initEmoji(this);
        telemetry = KeyboardTelemetry.getInstance(getApplicationContext());
        TutorialManager.initialize(this, telemetry);

        // The modifier state reports to a status icon updater made with this service.
        physicalKeyboardState = new ModifierKeyState(new StatusIconUpdater(this));
        inputViewController = new InputViewController(this);
        // KeyboardController.attach gets the input view controller made just above, and
        // getInstance is read only after attach.
        KeyboardController.attach(this, inputViewController);
        keyboardController = KeyboardController.getInstance();
        cycleKeyController = new CycleKeyController(this, keyboardController);
        // Hardware keys are translated through this mapper. Its handler chain holds the keyboard
        // controller, the cycle controller and a symbol key handler, in that order.
        keyEventMapper = new DefaultKeyEventMapper(0,
                new CompositeKeyHandler(keyboardController, cycleKeyController, new SymbolKeyHandler()));

        dictionaryManager = new DictionaryManager();
        learningManager = new DynamicLearningManager(this);
        clipboardPresenter = new ClipboardPresenter(this, inputViewController);
        fccController = new FccController(this, inputViewController);
        voiceRecognitionComponents = new VoiceRecognitionComponents(this, inputViewController);
        quickPhrasesPresenter = new QuickPhrasesPresenter(this, SettingsManager.getInstance());
        touchHandler = new TouchHandler(this, this);

        // Registered before the first onSettingsChanged, which applies the current settings once
        // by hand.
        SettingsManager.getInstance().addListener(this);
        // Runs before bindInputView, so the gesture listener is still null and that step is
        // skipped inside. The keyboard controller already exists at this point.
        onSettingsChanged(getCurrentSettings());
        // The input view is created and bound last: binding needs the controllers above, and it
        // creates the text logic that onStartInput uses.
        bindInputView((InputView) keyboardController.createInputView(HardwareAccelerationCompat.isHardwareAccelerationEnabled(this)));
    }

    @Override
    public void onDestroy() {
        // Settings callbacks stop first, so no change reaches the parts released below.
        SettingsManager.getInstance().removeListener(this);
        if (inputLogic != null) {
            inputLogic.stopInput();
        }
        // A null token removes every pending message and runnable, so no queued update runs on
        // released parts.
        uiHandler.removeCallbacksAndMessages(null);
        learningManager.shutdown();
        // Out-of-box learning is switched off while the SDK still exists. The SDK is disposed only
        // near the end, after the parts that use it are released.
        OutOfBoxLearning.setEnabled(getApplicationContext(), NuanceSdkHolder.getSdk(), false);
        clipboardPresenter.release();
        AutoFillIntegrator.releaseInstance();
        fccController.release();
        voiceRecognitionComponents.release();
        keyboardController.destroy();
        NuanceSdkHolder.disposeSdk();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // The view made in onCreate is handed out the first time; a later request gets a new one.
        if (inputView.getParent() != null) {
            // Binding the fresh view rebuilds the bar handlers and the gesture listener, but keeps
            // the existing text logic.
            bindInputView((InputView) keyboardController.createInputView(HardwareAccelerationCompat.isHardwareAccelerationEnabled(this)));
        }
        return inputView;
    }

    @Override
    public void setInputView(final View view) {
        super.setInputView(view);
        // The view returned by onCreateInputView is already bound, so this comparison keeps it
        // from being bound again when the framework sets it.
        if (view instanceof InputView && view != inputView) {
            bindInputView((InputView) view);
        }
    }

    /** Finds the input view's strips and bars and joins them to the text logic and the panels. */
    private void bindInputView(final InputView view) {
        // The layout must hold every id looked up here. A missing strip leaves null, and the
        // listener calls below then fail.
        inputView = view;
        suggestionStripView = (SuggestionStripView) view.findViewById(R.id.suggestion_strip_view);
        cjkSuggestionStripView = (CJKSuggestionStripView) view.findViewById(R.id.cjk_suggestion_strip_view);
        cjkSuggestionGridView = (CJKSuggestionGridView) view.findViewById(R.id.cjk_suggestion_grid_view);
        flickSuggestionView = (FlickSuggestionView) view.findViewById(R.id.flick_suggestion_view);
        // The text logic is made once, with the first strip found. Later binds only hand it the
        // new keyboard view.
        if (inputLogic == null) {
            inputLogic = new InputLogic(this, suggestionStripView, dictionaryManager);
            inputLogic.setTelemetry(telemetry);
        }
        // Each input view brings a new main keyboard view, so the text logic and the touch
        // listener are attached to it on every bind.
        inputLogic.setKeyboardView(keyboardController.getMainKeyboardView());
        // Two-finger slides of the keys move the slide boards before the keys see the touches.
        keyboardController.getMainKeyboardView().setOnTouchListener((v, event) -> touchHandler.onTouchEvent(event));
        inputLogic.setHighlighterEnabled(getCurrentSettings().highlightRevertEnabled);
        suggestionStripView.setListeners(this, inputViewController);
        // A new gesture listener is made per bind and given the current settings now.
        // onSettingsChanged updates it later.
        suggestionGestureListener = new SuggestionGestureListener(this, suggestionStripView,
                keyboardController.getInputBoardController());
        suggestionGestureListener.setSettings(getCurrentSettings());
        cjkSuggestionStripView.setListeners(this, inputViewController);
        cjkSuggestionGridView.setListener(this);

        final AuxBarView auxBarView = (AuxBarView) view.findViewById(R.id.aux_bar_view);
        // The bar handlers are rebuilt for this view's bars, and the handlers from an earlier view
        // are dropped.
        auxBarKeyHandler = new AuxBarKeyHandler(this, inputLogic, auxBarView, keyboardController);
        diacriticsBarHandler = new DiacriticsBarHandler(this, inputLogic,
                (AuxBarView) view.findViewById(R.id.diacritics_bar_view));
        arrowBarController = new ArrowBarController(this, inputLogic, view);
        fccController.attachView(view);
        clipboardPresenter.attachView(view);
        voiceRecognitionComponents.attachView(view);
        // Initialised only after every bar and panel is attached to the new view.
        inputViewController.init();
        // The autofill session gets the input view and the token from the input method window's
        // layout attributes.
        AutoFillIntegrator.getInstance(this).initSession(this, view, null, inputViewController,
                getWindow().getWindow().getAttributes().token);
    }

    @Override
    public void onSettingsChanged(final KeyboardSettings settings) {
        SoundFeedback.getInstance().configure(settings, this);
        // Each of these preferences counts as true when it was never stored.
        learningManager.setDynamicLearning(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dynamic_learning", true));
        // Learning from the user's sent messages follows "use personalized dictionaries" and its permission.
        OutOfBoxLearning.setEnabled(getApplicationContext(), NuanceSdkHolder.getSdk(),
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_use_personalized_dicts", true)
                        && PermissionUtils.hasPermission(this, "com.garrobex.pim.permission.READ_MESSAGES"));
        // Null on the first call, which onCreate makes before any input view is bound.
        if (suggestionGestureListener != null) {
            suggestionGestureListener.setSettings(settings);
        }
        if (keyboardController != null) {
            keyboardController.updateInputView();
        }
    }

    @Override
    public void onStartInput(final EditorInfo attribute, final boolean restarting) {
        super.onStartInput(attribute, restarting);
        // A null editor info is allowed here, and the text logic then gets a null package name.
        final String packageName = attribute == null ? null : attribute.packageName;
        // restarting means input starts again on the same editor, so the text logic restarts
        // instead of starting fresh.
        if (restarting) {
            inputLogic.restartInput(packageName, getCurrentSettings());
        } else {
            inputLogic.onStartInput(packageName, getCurrentSettings());
        }
        // Korean selects the Hangul converter, and any other language clears it with null.
        inputLogic.composer.selectConverter(LocaleUtils2.isCurrentKorean() ? "HangulConverter" : null);
        // Loads only when the locale or its additional locales changed since the last load.
        reloadDictionaries();
        physicalKeyboardState.reset();
        cycleKeyController.refreshEnabled();
        telemetry.onStartInput(attribute, restarting, CoreSession.getInstance().getCurrentSubtype());
        AutoFillIntegrator.getInstance(this).onStartInput(attribute, restarting);
    }

    @Override
    public void onStartInputView(final EditorInfo attribute, final boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The keyboard for this editor is loaded before its state and the strips are refreshed.
        keyboardController.loadKeyboard(attribute, 0, 0);
        keyboardController.refreshKeyboardState(attribute.imeOptions);
        inputLogic.updateInlineCompositionMode();
        // The strips depend on incognito mode, on whether any text precedes the cursor, and on the
        // current subtype.
        inputViewController.refreshSuggestionStrips(isIncognito(), inputLogic.connection.getPrecedingText().length() > 0,
                CoreSession.getInstance().getCurrentSubtype());
        inputViewController.updateInputBoard();
        // Shift is set at once, while the strip refresh is posted and runs after this method
        // returns.
        updateShiftState();
        uiHandler.postUpdateSuggestionStrip(1);
        // The onboarding card offers the keyboard's tour just above the keyboard.
        final OnboardingTutorial onboarding = getTutorials().getOnboardingTutorial(this);
        if (onboarding != null) {
            // The card is placed using the input view's current height.
            onboarding.onEvent(this, inputView.getHeight());
        }
    }

    @Override
    public void onFinishInputView(final boolean finishingInput) {
        // The keyboard views are hidden and the onboarding is ended before the framework finishes
        // the view.
        keyboardController.hideKeyboardViews();
        final OnboardingTutorial onboarding = getTutorials().getOnboardingTutorial(this);
        if (onboarding != null) {
            onboarding.finishOnboarding();
        }
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        // The text logic finishes its input before the telemetry session closes and autofill is
        // told.
        inputLogic.finishInput();
        telemetry.endSession();
        AutoFillIntegrator.getInstance(this).onFinishInput();
        super.onFinishInput();
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        AutoFillIntegrator.getInstance(this).onShowWindow();
    }

    @Override
    public void onWindowHidden() {
        AutoFillIntegrator.getInstance(this).onWindowHidden();
        super.onWindowHidden();
    }

    @Override
    protected void onCurrentInputMethodSubtypeChanged(final InputMethodSubtype newSubtype) {
        super.onCurrentInputMethodSubtypeChanged(newSubtype);
        // The new language's dictionaries, layout and converter serve the editor at once, not from the
        // next field.
        inputLogic.composer.selectConverter(LocaleUtils2.isCurrentKorean() ? "HangulConverter" : null);
        reloadDictionaries();
        // Null when no editor is bound. Then only the converter and dictionaries change, and the
        // keyboard waits for the next onStartInputView.
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo != null) {
            keyboardController.loadKeyboard(editorInfo, 0, 0);
            updateShiftState();
        }
        // A language switched from the space bar before: the quick switch tutorial shows the faster way.
        if (isHardKeyboardInUse()) {
            final QuickSwitchTutorial hint = getTutorials().getQuickSwitchHintTutorial(this);
            if (hint != null) {
                hint.showHint(this);
            }
        } else {
            final QuickSwitchTutorial2 tutorial = getTutorials().getQuickSwitchTutorial(this);
            if (tutorial != null) {
                tutorial.showLanguageHint(this, isRtl());
            }
        }
        telemetry.onSubtypeChanged(newSubtype);
    }

    @Override
    public void onUpdateSelection(final int oldSelStart, final int oldSelEnd, final int newSelStart,
            final int newSelEnd, final int candidatesStart, final int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // The shift is refreshed only when the text logic returns true for this selection change.
        if (inputLogic.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, getCurrentSettings())) {
            updateShiftState();
        }
        // The cursor-control panel hears only the old and new selection starts.
        fccController.onSelectionChanged(oldSelStart, newSelStart);
        // Cleared after every report, whether or not the text logic acted on it.
        updatingSelection = false;
    }

    @Override
    public void onUpdateCursorAnchorInfo(final CursorAnchorInfo info) {
        // The session stores the anchor info before the keyboard controller is told. The text
        // logic then gets it wrapped.
        CoreSession.getInstance().setCursorAnchor(info);
        keyboardController.updateCursorAnchor();
        inputLogic.onUpdateCursorAnchorInfo(new CursorAnchorInfoCompatWrapper(info));
    }

    /** Reloads the dictionaries when the input language changed. */
    private void reloadDictionaries() {
        final Locale locale = CoreSession.getInstance().getCurrentLocale();
        final Set<Locale> additionalLocales = CoreSession.getInstance().getAdditionalLocales();
        // Example: English is loaded with no additional locales. A new field in English skips the
        // load, while adding French as an additional locale, or switching to German, reloads.
        if (!locale.equals(dictionaryLocale) || !additionalLocales.equals(dictionaryAdditionalLocales)) {
            dictionaryLocale = locale;
            dictionaryAdditionalLocales = additionalLocales;
            // This service is the listener, so onMainDictionaryLoaded runs when the main
            // dictionary is ready.
            dictionaryManager.reloadDictionaries(this, locale, false, false, false, this);
        }
    }

    @Override
    public void onMainDictionaryLoaded(final boolean isDictionaryReady) {
        // reloadDictionaries stores the set before starting the load, so this reads the additional
        // locales that load was for. They load only after the main dictionary.
        final Set<Locale> additionalLocales = dictionaryAdditionalLocales;
        if (!additionalLocales.isEmpty()) {
            dictionaryManager.updateAdditionalLocales(additionalLocales, false, this);
        }
        uiHandler.postUpdateSuggestionStrip(1);
    }

    @Override
    public void onAdditionalLocalesUpdated() {
        // The strip is refreshed so that words from the additional dictionaries can appear.
        uiHandler.postUpdateSuggestionStrip(1);
    }

    // Hardware keys

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The key is handled here unless the text logic is missing, or the input view is hidden
        // and no hardware keyboard is present. A hidden view with a hardware keyboard present is
        // still handled here.
        if (inputLogic == null || !isInputViewShown() && !KeyboardDetector.hasHardwareKeyboard()) {
            return super.onKeyDown(keyCode, event);
        }
        final CapitalizationTutorial capitalization = getTutorials().getCapitalizationTutorial(this);
        if (capitalization != null) {
            // The tutorial learns whether shift is held on the hardware keyboard.
            capitalization.handleKeyDown(this, physicalKeyboardState.matchesMetaState(KeyEvent.META_SHIFT_ON), event);
        }
        // The text logic and telemetry see every key, modifiers included, before any filtering
        // below.
        inputLogic.onHardwareKeyDown(event);
        telemetry.getSessionTracker().recordHardwareKey(event);
        if (ModifierKeyState.isModifierKeyCode(keyCode)) {
            // A modifier only changes the modifier state and is consumed, typing nothing.
            physicalKeyboardState.onKeyDown(keyCode, event);
            return true;
        }
        final int metaState = physicalKeyboardState.getEventMetaState(event);
        // The aux bar may consume the key, using the combined meta state.
        if (auxBarKeyHandler != null && auxBarKeyHandler.handleKeyEvent(event, metaState)) {
            return true;
        }
        // A repeat of a key whose press was never recorded is swallowed.
        if (inputLogic.isRepeatOfUnrecordedKey(event)) {
            return true;
        }
        inputLogic.markKeyPressed(event);
        final InputState state = getCurrentInputState();
        // The mapper gives the key's codes (alt tables, numeric mode, SYM), a held key's as a chain.
        InputEvent2 mapped = keyEventMapper.translate(event, metaState, state.getCapsMode());
        // The cycle controller sees the whole chain before any link is typed.
        cycleKeyController.onCycleKey(mapped);
        // Each link of the chain is typed as its own event, in order.
        for (; mapped != null; mapped = mapped.next) {
            if (mapped.hasFlag20()) {
                // A repeat of a cycling key: its next alternate replaces the character before.
                afterTransaction(inputLogic.onEvent(getCurrentSettings(), Event.createHardwareKeypressEvent(
                        Event.NOT_A_CODE_POINT, KeyCodes.DELETE, KeyEvent.KEYCODE_DEL, null, 0, false), state,
                        InputSource.HARDWARE, state.getCapsMode(), uiHandler));
            }
            // A text link commits its text and ends handling at once. Later links and the
            // typed-key bookkeeping below are skipped.
            if (mapped.text != null) {
                onTextCommit(mapped.text.toString(), metaState);
                return true;
            }
            // A link with no code point carries its code in x.
            final int code = mapped.hasNoCodePoint() ? mapped.x : mapped.codePoint;
            // Code 0 has nothing to type, so the framework handles the key and the remaining links
            // are not typed.
            if (code == 0) {
                return super.onKeyDown(keyCode, event);
            }
            // A negative code goes with NOT_A_CODE_POINT but keeps the code, while a code such as
            // 97 serves as both. A repeat count above 0 marks the event as a repeat.
            final Event hardwareEvent = Event.createHardwareKeypressEvent(code < 0 ? Event.NOT_A_CODE_POINT : code,
                    code, keyCode, null, metaState, event.getRepeatCount() > 0);
            afterTransaction(inputLogic.onEvent(getCurrentSettings(), hardwareEvent, state, InputSource.HARDWARE,
                    state.getCapsMode(), uiHandler));
        }
        // Reached only when every link was typed as a key event. The modifier state is then told
        // that a key was typed, with the auto-caps setting.
        physicalKeyboardState.onKeyTyped(keyCode, getCurrentSettings().autoCapEnabled);
        // Each key typed on the hardware keyboard is a session of the keypad tutorial.
        final CkbTutorial ckb = getTutorials().getCkbTutorial(this);
        if (ckb != null) {
            ckb.markShown(this);
        }
        // Every hardware key that reaches this point is consumed.
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (inputLogic == null) {
            return super.onKeyUp(keyCode, event);
        }
        // The text logic sees each release before the tutorial and the modifier state do.
        inputLogic.onHardwareKeyUp(event);
        final CapitalizationTutorial capitalization = getTutorials().getCapitalizationTutorial(this);
        if (capitalization != null) {
            capitalization.handleKeyUp(this, event);
        }
        if (ModifierKeyState.isModifierKeyCode(keyCode)) {
            physicalKeyboardState.onKeyUp(keyCode, event);
            return true;
        }
        // The framework gets the release only when the text logic did not claim it.
        return inputLogic.markKeyReleased(event) || super.onKeyUp(keyCode, event);
    }

    /**
     * A touch on the hardware keyboard's touch keypad: the cursor-control tutorial looks for a double
     * tap (its own delayed check ends the gesture), the keypad tutorial notes the keypad used.
     */
    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        // Only a down event from the touch keypad counts here, and every motion event still goes
        // on to the framework.
        if (KeyboardDetector.isFromTouchKeypad(event) && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final FccTutorial fcc = getTutorials().getFccTutorial(this);
            if (fcc != null) {
                fcc.onTouch(this, (int) event.getX(), (int) event.getY());
            }
            final CkbTutorial ckb = getTutorials().getCkbTutorial(this);
            if (ckb != null) {
                ckb.markCkbUsed();
            }
        }
        return super.onGenericMotionEvent(event);
    }

    // KeyboardListener: touches of the keyboard views

    @Override
    public void onPressKey(final int keyLabelCode, final int x, final int y, final long timeStamp,
            final boolean fromGesture) {
        // Kept for switchLanguage, which reads it to tell a gesture from a key press.
        pressedByGesture = fromGesture;
        // The keyboard's action keys reach the bars: shift changes the accents' case, -16 toggles
        // the diacritics, any other closes them.
        if (keyLabelCode < 0) {
            auxBarKeyHandler.onActionCode(keyLabelCode);
            diacriticsBarHandler.onActionCode(keyLabelCode);
        }
        // A key without a touch position (a button of the input menu or of the emoji palette) is
        // typed at once; its release, if one follows, types nothing more.
        if (x < 0 && y < 0) {
            // Recorded so that onReleaseKey skips typing when the same code is released. The
            // negative x goes to onCodeInput unchanged.
            typedOnPress = keyLabelCode;
            onCodeInput(keyLabelCode, x, false);
            return;
        }
        // A key with a position is only noted now, and it types on its release.
        pressed(keyLabelCode, x, y);
    }

    private void pressed(final int keyLabelCode, final int x, final int y) {
        lastX = x;
        lastY = y;
        // The text logic hears of the press before telemetry, the keyboard and the feedback.
        inputLogic.onCodePressed(keyLabelCode);
        // The session counts the key (its code in x), and whether a slide board stood open beside it.
        final float slide = keyboardController.getSlideboardViewManager().getTranslation();
        // A translation above 0 is recorded as OPEN_LEFT, below 0 as OPEN_RIGHT, and exactly 0 as
        // CLOSED: -40.0 gives OPEN_RIGHT.
        telemetry.getSessionTracker().recordSoftwareKey(
                InputEvent2.newKeyEvent(keyLabelCode, keyLabelCode, SystemClock.uptimeMillis(), null),
                slide > 0 ? SlideBoard.Side.OPEN_LEFT : slide < 0 ? SlideBoard.Side.OPEN_RIGHT : SlideBoard.Side.CLOSED);
        keyboardController.onKeyPress(keyLabelCode, false, 0, -1);
        // Feedback is played for the main keyboard view.
        SoundFeedback.getInstance().performFeedback(keyLabelCode, keyboardController.getMainKeyboardView());
        // Every press reschedules each registered toggle handler.
        for (ToggleHandler typingHandler : typingHandlers) {
            typingHandler.scheduleToggle();
        }
    }

    /** A key of the accent bar is pressed: only the key feedback. */
    public void onPressKey(final int keyLabelCode, final int metaState) {
        SoundFeedback.getInstance().performFeedback(keyLabelCode, keyboardController.getMainKeyboardView());
    }

    @Override
    public void onReleaseKey(final int keyLabelCode, final boolean sliding) {
        // The key types before the keyboard hears of its release, so a shift update that the
        // input asks for sees the shift key still pressed. A finger that slid off the key types
        // the key it slid to instead.
        final boolean typed = keyLabelCode == typedOnPress;
        // Cleared at every release, so the marker matches only the release that follows its press.
        typedOnPress = Integer.MIN_VALUE;
        if (!sliding && !typed) {
            // The code types at the last touch x.
            onCodeInput(keyLabelCode, lastX, false);
        }
        // The text logic hears of the release only after the key typed.
        inputLogic.onCodeReleased(keyLabelCode);
        // A release that returns to the letters (space on a symbols page) shifts them by the caps mode.
        keyboardController.setKeyboardLocked(keyLabelCode, false, getAutoCapsState(), -1);
        // A second tap of shift within the double-tap time, with no other key between, locks (or
        // unlocks) the capitals.
        if (keyLabelCode != KeyCodes.SHIFT) {
            // Any other key breaks a pending double tap.
            lastShiftRelease = 0;
        } else if (!sliding) {
            final long now = SystemClock.uptimeMillis();
            // With a timeout of 300 ms, releases at 1000 and 1200 ms lock the capitals. The time
            // is then reset to 0, so a third release at 1350 starts a new pair.
            if (now - lastShiftRelease < ModifierKeyHandler.getDoubleTapTimeout()) {
                keyboardController.setKeyboardLocked(KeyCodes.MODE_CHANGE, false, lastX, lastY);
                lastShiftRelease = 0;
            } else {
                lastShiftRelease = now;
            }
        }
    }

    @Override
    public void onCancelInput() {
        keyboardController.handleFunctionKeyUp(0, 0);
    }

    @Override
    public void onPointerMove(final int x, final int y, final boolean newKey) {
        lastX = x;
        lastY = y;
        // Moves extend the gesture's word only while a batch runs and the finger reaches a new
        // key.
        if (inBatchInput && newKey) {
            // The key the finger reached is the gesture's next key.
            final int code = getKeyboardView().detectKey(x, y).getCode();
            // Every key of the gesture uses the shift captured at onStartBatch, so a shift change
            // mid-gesture does not split the word's case.
            inputLogic.composer.addEvent(Event.createSoftwareKeypressEvent(code, code, null, false, 0), batchShiftState);
            // Suggestions are refreshed after each key is added.
            inputLogic.onUpdateBatchInput(getCurrentSettings());
        }
    }

    @Override
    public void onTextCommit(final String text, final long metaState) {
        // Text from the keyboard goes in as one text event with the current caps mode.
        afterTransaction(inputLogic.onTextInput(getCurrentSettings(), Event.createTextEvent(text),
                getCurrentInputState().getCapsMode(), false, uiHandler));
    }

    @Override
    public void onTouchEvent(final InputSource inputSource) {
        // Any touch ends a hardware key's cycle, so the next repeat starts a new one.
        if (cycleKeyController != null) {
            cycleKeyController.cancelCycle();
        }
    }

    /**
     * && binds before ||. With the panel active and no slide, the FCC key returns false and still
     * types, while any other key returns true.
     */
    @Override
    public boolean onInterceptKey(final int keyCode) {
        // No key types while the keyboard slides aside, nor under the cursor-control panel.
        return sliding || fccActive && keyCode != KeyCodes.FCC;
    }

    @Override
    public void onStartBatch() {
        inBatchInput = true;
        // The gesture's word takes the shift shown as it starts: capitalised, or capitals when locked.
        final KeyboardShiftState shift = keyboardController.getKeyboardState().getShiftState();
        // Locked gives 3, shifted without lock gives 1, and anything else 0, the same codes
        // getCapsMode uses.
        batchShiftState = shift.isShiftLocked() ? 3 : shift.isShiftedOrShiftLocked() ? 1 : 0;
        // The text logic starts the batch with that shift and uses this handler for its posts.
        inputLogic.onStartBatchInput(getCurrentSettings(), batchShiftState, uiHandler);
    }

    @Override
    public void onEndBatch() {
        // Cleared before ending, so moves that arrive late add no key.
        inBatchInput = false;
        inputLogic.onEndBatchInput(InputSource.SOFTWARE);
    }

    @Override
    public void onShowMoreKeys() {
        // Showing more keys cancels the gesture's word in the text logic.
        inputLogic.onCancelBatchInput(uiHandler);
    }

    @Override
    public void onDismissMoreKeys() {
        // The main keyboard is refreshed once the more keys popup closes.
        keyboardController.refreshMainKeyboard();
    }

    @Override
    public void onRelease() {
        // A release clears the batch flag even if onEndBatch never came.
        inBatchInput = false;
    }

    /**
     * Types a key code: the service's own keys are handled here, the others go to the text logic,
     * and the keyboard then follows the input (shift, symbols, emoji pages).
     */
    public void onCodeInput(final int code, final int x, final boolean isKeyRepeat) {
        // Read once and shared by every branch.
        final KeyboardSettings settings = getCurrentSettings();
        switch (code) {
            // -17 goes to the first-suggestion pick, and -18 to the text logic's delete swipe,
            // which then dismisses its tutorial.
            case -17:
                showSuggestionsOnSwipe();
                break;
            case -18:
                inputLogic.onDeleteSwipe(settings);
                // The swipe the delete-word tutorial teaches.
                final DeleteWordTutorial2 deleteWord = getTutorials().getDeleteWordTutorial(this);
                if (deleteWord != null) {
                    deleteWord.dismiss(this);
                }
                break;
            case -19:
                // A flick down opens the symbols, or their next page.
                keyboardController.getKeyboardState().handleSwipeSwitch(getAutoCapsState(), -1, true, false);
                break;
            // -30 moves the cursor one step right, and -31 one step left.
            case -30:
            case -31:
                if (code == -30) {
                    moveCursorRight(1);
                } else if (code == -31) {
                    moveCursorLeft(1);
                }
                break;
            case KeyCodes.ACTION:
                showInputSettings();
                break;
            case KeyCodes.FCC:
            case -25:
            case -27:
            case -37:
                // The panels' keys: cursor control, clipboard, voice, password fill.
                keyboardController.onInputBoardButton(code);
                break;
            // OUTPUT_TEXT types nothing here but is still reported to the keyboard below.
            case KeyCodes.OUTPUT_TEXT:
                break;
            default:
                final InputState state = getCurrentInputState();
                // Every other code, printable or not, becomes a software key event for the text
                // logic.
                afterTransaction(inputLogic.onEvent(settings,
                        Event.createSoftwareKeypressEvent(code, code, null, isKeyRepeat, 0), state,
                        InputSource.SOFTWARE, state.getCapsMode(), uiHandler));
                break;
        }
        // Runs after every branch, with the caps mode read after the input changed the text.
        keyboardController.onKeyboardGesture(code, getAutoCapsState(), -1);
    }

    public void onCodeInput(final char code, final int x, final boolean isKeyRepeat) {
        // A char widens to its code: 'a' becomes 97, and no char reaches the negative cases.
        onCodeInput((int) code, x, isKeyRepeat);
    }

    /** A swipe up picks the first suggestion shown: the swipe the word completion tutorials teach. */
    private void showSuggestionsOnSwipe() {
        // Both tutorials are dismissed even when there is no suggestion to pick.
        final WordCompletionVkbTutorial column = getTutorials().getWordCompletionVkbTutorial(this);
        if (column != null) {
            column.dismiss(this);
        }
        final WordCompletionKeyTutorial key = getTutorials().getWordCompletionKeyTutorial(this);
        if (key != null) {
            key.dismiss(this);
        }
        final Candidates candidates = inputLogic.currentSuggestions;
        // Null or empty suggestions pick nothing.
        if (candidates != null && !candidates.isEmpty()) {
            // The first entry goes through the same path as a tap on the strip, telemetry and
            // tutorials included.
            onSuggestionPicked(candidates.getEntry(0));
        }
    }

    /** What the service does after the text logic handled an input. */
    private void afterTransaction(final InputTransaction transaction) {
        if (transaction == null) {
            return;
        }
        // The strip refresh is posted and may merge with others, while the shift update runs now.
        if (transaction.requiresUpdateSuggestions()) {
            uiHandler.postUpdateSuggestionStrip(1);
        }
        // Any nonzero shift request runs the same full update.
        if (transaction.getRequiredShiftUpdate() != 0) {
            updateShiftState();
        }
    }

    // The suggestion strip

    @Override
    public void onSuggestionPicked(final Candidates.SuggestionEntry entry) {
        // The pick is recorded as a software pick before the text logic acts.
        telemetry.getSessionTracker().recordPickSuggestion(InputSource.SOFTWARE);
        afterTransaction(inputLogic.onPickSuggestion(getCurrentSettings(), entry, getCurrentInputState(),
                getCurrentInputState().getCapsMode(), uiHandler, InputSource.SOFTWARE));
        // Code 0 tells the keyboard that an input happened, with the new caps mode.
        keyboardController.onKeyboardGesture(0, getAutoCapsState(), -1);
        // A word completed by the strip: the word completion tutorial shows the swipe that does it.
        if (isHardKeyboardInUse()) {
            final WordCompletionTutorial swipe = getTutorials().getWordCompletionSwipeTutorial(this);
            if (swipe != null) {
                swipe.show(this);
            }
        } else {
            final WordCompletionVkbTutorial column = getTutorials().getWordCompletionVkbTutorial(this);
            if (column != null) {
                column.show(this);
            }
        }
    }

    @Override
    public void onMoreClicked() {
        // The grid is told how it is shown now, and turns the other way: More opens and closes it.
        if (inputViewController != null) {
            // The grid is refilled with the text logic's current suggestions on every click.
            cjkSuggestionGridView.setSuggestions(inputLogic.currentSuggestions);
            inputViewController.setCjkGridVisibility(cjkSuggestionGridView.getVisibility());
        }
    }

    // State asked for by the controllers

    /** The editor's caps mode at the cursor when auto-capitalisation is on, else 0. */
    private int getAutoCapsState() {
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        final KeyboardSettings settings = getCurrentSettings();
        // Returns 0 without asking the editor when auto-caps is off, no editor is bound, or the
        // text logic is missing.
        if (inputLogic == null || editorInfo == null || !settings.autoCapEnabled) {
            return 0;
        }
        // The editor's input type and the language settings decide the caps mode at the cursor.
        return inputLogic.connection.getCursorCapsMode(editorInfo.inputType, settings.languageSettings, false);
    }

    /** The keyboard shifts itself at the start of a sentence, or to the word's capitals. */
    public void updateShiftState() {
        if (inputLogic != null) {
            // Does nothing before the text logic exists. Otherwise the keyboard gets both the caps
            // mode and the recapitalize state.
            keyboardController.updateKeyboardState(getAutoCapsState(), inputLogic.getCurrentRecapitalizeState());
        }
    }

    public InputState getCurrentInputState() {
        // Hardware or on-screen is decided once, here. getCapsMode then reads the chosen source
        // live at every call.
        final boolean hardware = isHardKeyboardInUse();
        final KeyboardDimensions dimensions = hardware ? physicalKeyboardState : keyboardController;
        return new InputState() {
            @Override
            public int getCapsMode() {
                return dimensions.getCapsMode();
            }

            @Override
            public int getKeyboardType() {
                return hardware ? 1 : 0;
            }
        };
    }

    public KeyboardSettings getCurrentSettings() {
        // Read from the settings manager at each call, so callers see changes at once.
        return SettingsManager.getInstance().getCurrent();
    }

    public Locale getCurrentLocale() {
        return CoreSession.getInstance().getCurrentLocale();
    }

    /** The x,y pairs of the keys that type the given code points, -1 where no key does. */
    public int[] getCoordinates(final int[] codePoints) {
        // Two slots per code point: x at 2i and y at 2i+1. An empty input gives an empty array.
        final int[] coordinates = new int[codePoints.length * 2];
        final Keyboard2 keyboard = keyboardController.getKeyboard();
        for (int i = 0; i < codePoints.length; i++) {
            final Key key = keyboard == null ? null : keyboard.getKeyByCode(codePoints[i]);
            // Key centres use integer halves: a key at x 10 with width 25 gives 22. A missing key
            // or keyboard gives -1 for both slots.
            coordinates[i * 2] = key == null ? -1 : key.getX() + key.getWidth() / 2;
            coordinates[i * 2 + 1] = key == null ? -1 : key.getY() + key.getHeight() / 2;
        }
        return coordinates;
    }

    /** The accent bar's name for getCoordinates. */
    public int[] getAlternatives(final int[] codePoints) {
        return getCoordinates(codePoints);
    }

    public int getMetaState() {
        return physicalKeyboardState.getInternalMetaState();
    }

    /** The layout variant the keyboard is built with: always the subtype's own (0). */
    public int getLayoutVariant() {
        return 0;
    }

    public boolean isCapsMode() {
        // True when the detector reports caps lock or the meta state has caps locked.
        return KeyboardDetector.isCapsLock() || physicalKeyboardState.matchesMetaState(KeyEvent.META_CAP_LOCKED);
    }

    public boolean isIncognito() {
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        // True only when the editor sets the no-personalized-learning flag, and false when no
        // editor is bound.
        return editorInfo != null && (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
    }

    public boolean isRtl() {
        return View.LAYOUT_DIRECTION_RTL == android.text.TextUtils.getLayoutDirectionFromLocale(getCurrentLocale());
    }

    public boolean hasHardwareKeyboard() {
        // Whether a hardware keyboard is present at all. isHardKeyboardInUse asks instead whether
        // it is shown for this service.
        return KeyboardDetector.hasHardwareKeyboard();
    }

    public boolean isHardKeyboardInUse() {
        return KeyboardDetector.isHardKeyboardShown(this);
    }

    public boolean isInputViewHidden() {
        return !isInputViewShown();
    }

    public boolean isMainKeyboardHidden() {
        return !keyboardController.isMainKeyboardOnly();
    }

    public boolean isForwardDelete() {
        // Reads the hardware keyboard's shift flag. isAltForwardDelete below reads its alt flag.
        return physicalKeyboardState.hasMetaFlags(KeyEvent.META_SHIFT_ON);
    }

    public boolean isAltForwardDelete() {
        return physicalKeyboardState.hasMetaFlags(KeyEvent.META_ALT_ON);
    }

    /** A held hardware key offers its accented forms, as the keyboard's more keys list them. */
    public boolean isAlternatesEnabled() {
        return true;
    }

    public boolean isUpdatingSelection() {
        return updatingSelection;
    }

    public boolean isUnifiedPanelEnabled() {
        return getCurrentSettings().uimEnabled;
    }

    public boolean isUnifiedMenuAllowed() {
        // Needs both the unified panel setting and a closed cursor-control panel.
        return isUnifiedPanelEnabled() && !fccActive;
    }

    public boolean isPopupTutorialDone() {
        // No tutorial returned counts as done.
        return TutorialManager.getInstance().getSymbolsHintTutorial(this) == null;
    }

    public boolean isSymbolsTutorialDone() {
        return TutorialManager.getInstance().getSymbolsTutorial(this) == null;
    }

    public boolean canShowInputBoard() {
        // Refused while the cursor-control panel is active or the service runs fullscreen.
        return !fccActive && !isFullscreenMode();
    }

    // What the service owns

    public KeyboardController getKeyboardController() {
        return keyboardController;
    }

    public InputLogic getInputLogic() {
        return inputLogic;
    }

    public KeyboardTelemetry getTelemetry() {
        return telemetry;
    }

    public TutorialManager getTutorials() {
        // The tutorials are a shared singleton, and getTutorialManager returns the same one.
        return TutorialManager.getInstance();
    }

    public TutorialManager getTutorialManager() {
        return getTutorials();
    }

    public KeyboardStateMachine getKeyboardState() {
        return keyboardController.getKeyboardState();
    }

    public ModifierKeyState getPhysicalKeyboardState() {
        return physicalKeyboardState;
    }

    public EmojiPalettesView.VisibilityListener getEmojiViewListener() {
        // The input view controller itself is the emoji palette's visibility listener.
        return inputViewController;
    }

    public SuggestionStripView getSuggestionStripView() {
        return suggestionStripView;
    }

    public CJKSuggestionStripView getCjkSuggestionStripView() {
        return cjkSuggestionStripView;
    }

    public CJKSuggestionGridView getCjkSuggestionGridView() {
        return cjkSuggestionGridView;
    }

    public FlickSuggestionView getFlickSuggestionView() {
        return flickSuggestionView;
    }

    public AuxBarKeyHandler getAuxBarKeyHandler() {
        return auxBarKeyHandler;
    }

    public ArrowBarController getArrowBarController() {
        return arrowBarController;
    }

    public InputBoardController getInputBoardController() {
        return keyboardController.getInputBoardController();
    }

    public FccController getFccController() {
        return fccController;
    }

    public ClipboardPresenter getClipboardPresenter() {
        return clipboardPresenter;
    }

    public VoiceRecognitionComponents getVoiceRecognitionComponents() {
        return voiceRecognitionComponents;
    }

    public QuickPhrasesPresenter getQuickPhrasesPresenter() {
        return quickPhrasesPresenter;
    }

    public TouchHandler getTouchHandler() {
        return touchHandler;
    }

    /** Flings on the numeric slide board act as on the suggestion strip. */
    public GestureDetector getGestureDetector() {
        // A new detector is made per call. Before an input view is bound the gesture listener is
        // null, and flings return false.
        return new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                    final float velocityY) {
                return suggestionGestureListener != null
                        && suggestionGestureListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /** Told before the field's text is selected all at once: the word being typed is committed. */
    public BlackBerryIME getSelectionTracker() {
        // Returns the service itself, whose onSelectAll commits the composing word.
        return this;
    }

    public void onSelectAll() {
        inputLogic.finishComposing(getCurrentSettings());
    }

    public MainKeyboardView getKeyboardView() {
        return keyboardController.getMainKeyboardView();
    }

    public AutoFillIntegrator getAutoFillHelper() {
        return AutoFillIntegrator.getInstance(this);
    }

    /** Hears of the words the text logic commits: they are learned, and the engine's keys cleared. */
    public BlackBerryIME getCompositionObserver() {
        // Returns the service itself, whose onWordCommitted is the observer.
        return this;
    }

    /** Whether the text logic shows the word being composed inline in the field. */
    public void setInlineComposition(final boolean enabled) {
        inlineComposition = enabled;
    }

    /** A committed word is learned (as the learning setting allows) and closes the candidate grid. */
    public void onWordCommitted(final Candidates.SuggestionEntry entry, final boolean candidateMode) {
        // Every committed entry is passed to the learning manager.
        learningManager.learnWord(entry);
        if (candidateMode && inputViewController != null) {
            inputViewController.setCjkGridVisibility(View.VISIBLE);
        }
    }

    public void onWordCommitted(final Candidates.SuggestionEntry entry) {
        // Without a candidate mode the grid is left alone.
        onWordCommitted(entry, false);
    }

    // Actions asked for by the controllers

    public void registerTypingHandler(final ToggleHandler typingHandler) {
        // Registering the same handler twice means two toggles per press.
        typingHandlers.add(typingHandler);
    }

    public void dispatchCallback(final int what, final int id, final Callbacks.SuggestionCallback callback) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread. With no keyboard loaded, key height and width go
                // as 0.
                final Keyboard2 keyboard = keyboardController.getKeyboard();
                inputLogic.getSuggestedWords(BlackBerryIME.this, getCurrentSettings(), keyboard,
                        getCurrentInputState().getCapsMode(), keyboard == null ? 0 : keyboard.keyHeight,
                        keyboard == null ? 0 : keyboard.maxKeyWidth, new SuggestionFetcher.Callback() {
                            @Override
                            public void onSuggestions(final Candidates suggestions) {
                                // The suggestions reach the caller's callback as they arrive.
                                callback.onCandidates(suggestions);
                            }
                        });
            }
        });
    }

    /** Sends a key of the service's own to the keyboard, such as -20 after an auto-correction. */
    public void sendInternalKey(final int code, final int count) {
        // A count of 0 or below sends nothing. Each send is a separate gesture with caps mode 0.
        for (int i = 0; i < count; i++) {
            keyboardController.onKeyboardGesture(code, 0, -1);
        }
    }

    public void postUpdate(final int kind) {
        uiHandler.postUpdate(kind);
    }

    public void broadcastAction(final String action, final Bundle extras) {
        // setPackage limits delivery to receivers in this app.
        final Intent intent = new Intent(action).setPackage(getPackageName());
        if (extras != null) {
            // Null extras send the action alone.
            intent.putExtras(extras);
        }
        sendBroadcast(intent);
    }

    public void toggleShift(final boolean isRepeat) {
        // Shift is toggled at the last touch position.
        keyboardController.setKeyboardLocked(KeyCodes.SHIFT, isRepeat, lastX, lastY);
    }

    /**
     * The space bar's long press or a swipe along it switches the language: the quick switch
     * tutorials learn of it, and the swipe is the action the on-screen one teaches.
     */
    public void switchLanguage(final InputSource inputSource) {
        if (isHardKeyboardInUse()) {
            final QuickSwitchTutorial hint = getTutorials().getQuickSwitchHintTutorial(this);
            if (hint != null) {
                hint.markSubtypeChanged(this);
            }
        } else {
            final QuickSwitchTutorial2 tutorial = getTutorials().getQuickSwitchTutorial(this);
            if (tutorial != null) {
                // A switch that follows a gesture press dismisses the tutorial, while one after a
                // key press counts as learned.
                if (pressedByGesture) {
                    tutorial.dismiss(this);
                } else {
                    tutorial.markLearned(this);
                }
            }
        }
        // true limits the switch to this input method's own subtypes.
        switchToNextInputMethod(true);
    }

    public void onAlternateKey(final InputSource inputSource) {
        keyboardController.onKeyboardGesture(KeyCodes.ALTERNATE, 0, -1);
    }

    public void resetKeyboardState() {
        keyboardController.resetShiftState();
    }

    /** A key's cycle ended: its last alternate stays in the word being composed; the strip shows that word's. */
    public void resetComposing() {
        // Only posts a strip refresh and leaves the composing word as it is.
        uiHandler.postUpdateSuggestionStrip(1);
    }

    /** Ends the input in progress, as before the cursor-control panel takes the keyboard's place. */
    public void resetInputState(final boolean finishComposing, final boolean clearSuggestions,
            final boolean clearPendingWord) {
        // Finishing comes before clearing, and the composing state is reset in every case.
        if (finishComposing) {
            inputLogic.finishComposing(getCurrentSettings());
        }
        if (clearSuggestions) {
            clearSuggestions();
        }
        inputLogic.resetComposingState(clearPendingWord);
    }

    public void clearSuggestions() {
        // Posting the empty set replaces any pending show, so older candidates are not shown after
        // this.
        uiHandler.showSuggestions(Candidates.EMPTY);
    }

    public void refreshInputView() {
        // Skipped until both the controller and the text logic exist.
        if (inputViewController != null && inputLogic != null) {
            inputViewController.refreshSuggestionStrips(isIncognito(),
                    inputLogic.connection.getPrecedingText().length() > 0, CoreSession.getInstance().getCurrentSubtype());
        }
    }

    public void onInputStateChanged() {
        updateShiftState();
    }

    public void onKeyboardViewsChanged() {
        // The text logic follows the keyboard view when the views are rebuilt.
        if (inputLogic != null) {
            inputLogic.setKeyboardView(keyboardController.getMainKeyboardView());
        }
    }

    public void updateKeyboardFrame(final View keyboardFrame) {
        keyboardFrame.setVisibility(View.VISIBLE);
    }

    public void updateExitState(final boolean hide, final boolean refresh) {
        if (refresh) {
            refreshInputView();
        }
    }

    public void onDecoratorTapped(final String word) {
        // Suggestions restart on the word at the cursor, without autocommit.
        inputLogic.restartSuggestionsOnWordTouchedByCursor(getCurrentSettings(), false, 1);
    }

    public void refreshAfterDecoratorTap() {
        uiHandler.postUpdateSuggestionStrip(1);
    }

    /** Opens the settings screens. */
    public void showSettings() {
        // NEW_TASK is needed because a service is not an activity. CLEAR_TOP brings an open
        // settings activity forward, closing anything above it in its task.
        startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Opens the settings at the input preferences screen. */
    public void showInputSettings() {
        // EXTRA_SHOW_FRAGMENT opens the preferences fragment directly instead of the header list.
        startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesSettingsFragment.class.getName()));
    }

    public void showMainKeyboard(final boolean resetShift, final boolean animate) {
        // The shift is reset only on request, before the board's visibility is updated.
        if (resetShift) {
            keyboardController.resetShiftState();
        }
        inputViewController.updateBoardVisibility(animate);
    }

    public void hideKeyboard() {
        // Flags 0 hide the window with no conditions attached.
        requestHideSelf(0);
    }

    public void onDismissKey() {
        hideKeyboard();
    }

    public void onInputBoardBarShown() {
        if (suggestionStripView != null) {
            suggestionStripView.onInputBarLaunched();
        }
    }

    public void setFccActive(final boolean active) {
        fccActive = active;
    }

    public void moveCursorLeft(final int count) {
        // The hardware keyboard's held shift goes along with each move. Up and down take no
        // settings.
        inputLogic.moveCursorLeft(getCurrentSettings(), count, physicalKeyboardState.isShiftHeld());
    }

    public void moveCursorRight(final int count) {
        inputLogic.moveCursorRight(getCurrentSettings(), count, physicalKeyboardState.isShiftHeld());
    }

    public void moveCursorUp(final int count) {
        inputLogic.moveCursorUp(count, physicalKeyboardState.isShiftHeld());
    }

    public void moveCursorDown(final int count) {
        inputLogic.moveCursorDown(count, physicalKeyboardState.isShiftHeld());
    }

    public void beginSlide() {
        // Between beginSlide and endSlide every key is intercepted.
        sliding = true;
    }

    public void endSlide() {
        sliding = false;
    }
}
