package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.CursorAnchorInfo;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.DeviceSetupState;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

/**
 * Singleton that creates the tutorials and releases them once complete, using [TimedTutorial] to
 * handle timing, state, etc. of the individual tutorials.
 */
public final class TutorialManager {

    /**
     * The single instance.
     */
    private static TutorialManager instance = null;
    /**
     * Stays false until the device is ready (or, via initializeIfAllowed, a Chinese locale), so
     * getters return null until then.
     */
    private boolean initialized;    // Indicates if tutorial objects have been created

    // Individual tutorials -- hardware keyboard
    private WordCompletionTutorial wordCompletionTutorial;
    private DeleteWordTutorial deleteWordHintTutorial;
    private FccTutorial fccTutorial;
    private CapitalizationTutorial capitalizationTutorial;
    private SymbolsTutorial symbolsHintTutorial;
    private AccentsTutorial accentsTutorial;
    private CkbTutorial ckbTutorial;
    private QuickSwitchTutorial quickSwitchHintTutorial;

    // Individual tutorials -- always created
    private WordCompletionVkbTutorial wordCompletionVkbTutorial;
    private WordCompletionKeyTutorial wordCompletionKeyTutorial;
    private DeleteWordTutorial2 deleteWordTutorial;
    private SymbolsTutorial2 symbolsTutorial;
    private QuickSwitchTutorial2 quickSwitchTutorial;
    private CustomSymbolsTutorial customSymbolsTutorial;
    private OnboardingTutorial onboardingTutorial;

    /**
     * Screen y position of the cursor (insertion marker)
     */
    private int cursorOffset;

    /**
     * Matrix for positioning purposes
     */
    private float[] cursorMatrix = new float[9];

    // Session tracking for all timing
    private KeyboardTelemetry session;

    /**
     * Main accessor for tutorial manager
     */
    public static TutorialManager getInstance() {
        // Null until initialize has been called.
        return instance;
    }

    /**
     * Initialize the singleton.
     *
     * @param context which hosts the tutorial
     */
    public static void initialize(Context context, KeyboardTelemetry session) {
        // Each call replaces the singleton and builds new tutorial objects. References to the old
        // instance are not updated.
        instance = new TutorialManager(context, session);
    }

    /**
     * Check if the device is ready, then create the tutorials
     *
     * @param context which hosts the tutorial
     */
    private TutorialManager(Context context, KeyboardTelemetry session) {
        this.session = session;
        // May create nothing yet. Each getter retries through initializeIfReady or
        // initializeIfAllowed.
        initializeIfReady(context);
    }

    /**
     * refreshTutorials also calls this to rebuild everything. Hardware-only fields are not
     * reassigned when no hardware keyboard is detected.
     */
    void createTutorials(Context context) {

        wordCompletionVkbTutorial = new WordCompletionVkbTutorial(context, session);
        wordCompletionKeyTutorial = new WordCompletionKeyTutorial(context, session);
        deleteWordTutorial = new DeleteWordTutorial2(context, session);
        symbolsTutorial = new SymbolsTutorial2(context, session);
        quickSwitchTutorial = new QuickSwitchTutorial2(context, session);
        customSymbolsTutorial = new CustomSymbolsTutorial(context, session);
        onboardingTutorial = new OnboardingTutorial(context, session);

        // Hardware keyboard only
        if (KeyboardDetector.hasHardwareKeyboard()) {
            capitalizationTutorial = new CapitalizationTutorial(context, session);

            if (KeyboardDetector.hasTouchKeypad()) {
                accentsTutorial = new AccentsTutorial(context, session);
                ckbTutorial = new CkbTutorial(context, session);
                deleteWordHintTutorial = new DeleteWordTutorial(context, session);
                fccTutorial = new FccTutorial(context, session);

                // Symbols only if needed
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The symbols hint stays null when it is disabled in preferences.
                if (SettingsManager.isSymbolsHintEnabled(prefs, context.getResources())) {
                    symbolsHintTutorial = new SymbolsTutorial(context, session);
                }

                // Word completion and quick switch hints
                wordCompletionTutorial = new WordCompletionTutorial(context, session);
                quickSwitchHintTutorial = new QuickSwitchTutorial(context, session);
            }
        }

        initialized = true;
        // Drops tutorials that are already complete right after creation, so their getters return
        // null.
        releaseFinished();
    }

    /**
     * Create the tutorials once the device is ready
     */
    void initializeIfReady(Context context) {

        if (!initialized && DeviceSetupState.isDeviceReady(context.getContentResolver())) {
            createTutorials(context);
        }
    }

    /**
     * Create the tutorials once the device is ready, or right away in a Chinese locale
     */
    void initializeIfAllowed(Context context) {

        // Allow CKB tutorial to still activate in Chinese locales
        if (!initialized && (LocaleUtils2.isCurrentChinese() || DeviceSetupState.isDeviceReady(context.getContentResolver()))) {
            createTutorials(context);
        }
    }

    /**
     * Release tutorial instances which are no longer required
     */
    void releaseFinished() {

        // Nothing to release before the tutorials are created
        if (!initialized) return;

        // Nulling a field retires that tutorial, and its getter returns null from then on.
        if (wordCompletionTutorial != null && wordCompletionTutorial.isComplete()) {
            wordCompletionTutorial = null;
        }
        if (deleteWordHintTutorial != null && deleteWordHintTutorial.isFinished()) {
            deleteWordHintTutorial = null;
        }
        if (fccTutorial != null && fccTutorial.isFinished()) {
            fccTutorial = null;
        }
        if (capitalizationTutorial != null && capitalizationTutorial.isFinished()) {
            capitalizationTutorial = null;
        }
        if (symbolsHintTutorial != null && symbolsHintTutorial.isFinished()) {
            symbolsHintTutorial = null;
        }
        if (accentsTutorial != null && accentsTutorial.isFinished()) {
            accentsTutorial = null;
        }
        if (ckbTutorial != null && ckbTutorial.isFinished()) {
            ckbTutorial = null;
        }
        if (quickSwitchHintTutorial != null && quickSwitchHintTutorial.isFinished()) {
            quickSwitchHintTutorial = null;
        }
        if (wordCompletionVkbTutorial != null && wordCompletionVkbTutorial.isComplete()) {
            wordCompletionVkbTutorial = null;
        }
        if (wordCompletionKeyTutorial != null && wordCompletionKeyTutorial.isComplete()) {
            wordCompletionKeyTutorial = null;
        }
        if (deleteWordTutorial != null && deleteWordTutorial.isComplete()) {
            deleteWordTutorial = null;
        }
        if (symbolsTutorial != null && symbolsTutorial.isComplete()) {
            symbolsTutorial = null;
        }
        if (quickSwitchTutorial != null && quickSwitchTutorial.isComplete()) {
            quickSwitchTutorial = null;
        }
        if (customSymbolsTutorial != null && customSymbolsTutorial.isFinished()) {
            customSymbolsTutorial = null;
        }
    }

    /**
     * Delete-word hint tutorial
     *
     * @return shared instance
     */
    public DeleteWordTutorial getWordCompletionTutorial(Context context) {
        initializeIfReady(context);
        return deleteWordHintTutorial;
    }

    /**
     * FCC tutorial
     *
     * @return shared instance
     */
    public FccTutorial getFccTutorial(Context context) {
        initializeIfReady(context);
        return fccTutorial;
    }

    /**
     * Capitalization tutorial
     *
     * @return shared instance
     */
    public CapitalizationTutorial getCapitalizationTutorial(Context context) {
        initializeIfReady(context);
        return capitalizationTutorial;
    }

    /**
     * Symbols hint tutorial
     *
     * @return shared instance
     */
    public SymbolsTutorial getSymbolsHintTutorial(Context context) {
        initializeIfReady(context);
        return symbolsHintTutorial;
    }

    /**
     * Accent practice tutorial
     *
     * @return shared instance
     */
    public AccentsTutorial getAccentsTutorial(Context context) {
        initializeIfReady(context);
        return accentsTutorial;
    }

    /**
     * CKB tutorial
     * Only return the tutorial if the initial FCC is complete
     *
     * @return CKB tutorial
     */
    public CkbTutorial getCkbTutorial(Context context) {

        initializeIfReady(context);
        // Checked after initialization. While the FCC tutorial is unfinished no CKB tutorial is
        // returned; once FCC has been released (null) this check passes.
        if (fccTutorial != null && !fccTutorial.isFinished()) {
            return null;
        }

        return ckbTutorial;
    }

    /**
     * Word completion tutorial -- swipe handler
     *
     * @return shared instance
     */
    public WordCompletionTutorial getWordCompletionSwipeTutorial(Context context) {
        initializeIfReady(context);
        return wordCompletionTutorial;
    }

    /**
     * Quick switch hint tutorial
     *
     * @return shared instance
     */
    public QuickSwitchTutorial getQuickSwitchHintTutorial(Context context) {
        // Unlike the other getters, this one can create the tutorials in a Chinese locale before
        // device setup is finished.
        initializeIfAllowed(context);
        return quickSwitchHintTutorial;
    }

    // -----------------------------------------------------------------------------------------

    /**
     * Word completion VKB tutorial
     *
     * @return shared instance
     */
    public WordCompletionVkbTutorial getWordCompletionVkbTutorial(Context context) {
        initializeIfReady(context);
        return wordCompletionVkbTutorial;
    }

    /**
     * Word completion Key tutorial
     *
     * @return shared instance
     */
    public WordCompletionKeyTutorial getWordCompletionKeyTutorial(Context context) {
        initializeIfReady(context);
        return wordCompletionKeyTutorial;
    }

    /**
     * Delete-word tutorial
     *
     * @return shared instance
     */
    public DeleteWordTutorial2 getDeleteWordTutorial(Context context) {
        initializeIfReady(context);
        return deleteWordTutorial;
    }

    /**
     * Access to the symbols tutorial
     *
     * @return shared instance
     */
    public SymbolsTutorial2 getSymbolsTutorial(Context context) {
        initializeIfReady(context);
        return symbolsTutorial;
    }

    /**
     * Access to the quick switch tutorial
     *
     * @return shared instance
     */
    public QuickSwitchTutorial2 getQuickSwitchTutorial(Context context) {
        initializeIfReady(context);
        return quickSwitchTutorial;
    }

    /**
     * Custom symbols tutorial
     *
     * @return shared instance
     */
    public CustomSymbolsTutorial getCustomSymbolsTutorial(Context context) {
        initializeIfReady(context);
        return customSymbolsTutorial;
    }

    /**
     * Onboarding tutorial (placement for positioning)
     *
     * @return shared instance
     */
    public OnboardingTutorial getOnboardingTutorial(Context context) {
        initializeIfReady(context);
        return onboardingTutorial;
    }

    // -----------------------------------------------------------------------------------------

    /**
     * Accessor for cursor offset for positioning
     *
     * @return cursor offset
     */
    public int getCursorOffset() {
        return cursorOffset;
    }

    /**
     * Update the cursor offset when the cursor anchor matrix changes
     *
     * @param info cursor anchor info
     */
    public void updateCursorOffset(CursorAnchorInfo info) {

        float markerX = info.getInsertionMarkerHorizontal();
        float markerY = info.getInsertionMarkerBottom();
        // Fills the reused 9-element array in row-major order, so no allocation happens per
        // update. Example: y-scale 1, y-translation 200 and marker bottom 600 give 800. The
        // perspective row is not applied, and the cast truncates.
        info.getMatrix().getValues(cursorMatrix);

        // Second row of the matrix gives the screen y
        cursorOffset = (int) ((cursorMatrix[3] * markerX) + (cursorMatrix[4] * markerY) + cursorMatrix[5]);
    }

    /**
     * Recreate the tutorials if already created and the device is ready
     *
     * @param context which hosts tutorial
     */
    public void refreshTutorials(Context context) {

        // Only rebuilds once tutorials exist. Before that, the getters create them on demand.
        if (initialized && DeviceSetupState.isDeviceReady(context.getContentResolver())) {
            createTutorials(context);
        }
    }
}
