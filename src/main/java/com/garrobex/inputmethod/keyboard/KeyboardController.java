package com.garrobex.inputmethod.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.compat.HardwareAccelerationCompat;
import com.garrobex.inputmethod.compat.SubtypeCompat;
import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.InputMethodHelper;
import com.garrobex.inputmethod.core.InputView;
import com.garrobex.inputmethod.core.KeyCodeMapper;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.events.EventInfo;
import com.garrobex.inputmethod.events.KeyProcessor;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.garrobex.inputmethod.keyboard.inputboard.FccView;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardController;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelResolver;
import com.garrobex.inputmethod.keyboard.internal.KeyEventSource;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutInfo;
import com.garrobex.inputmethod.keyboard.internal.KeyboardStateMachine;
import com.garrobex.inputmethod.keyboard.slideboard.NumericSubpanelKeyboardView;
import com.garrobex.inputmethod.keyboard.slideboard.QuickPhrasesView;
import com.garrobex.inputmethod.keyboard.slideboard.SlideBoardManager;
import com.garrobex.inputmethod.tutorial.SymbolsTutorial;
import com.garrobex.inputmethod.tutorial.SymbolsTutorial2;
import com.garrobex.inputmethod.tutorial.TutorialManager;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.KeyboardOverlayView;

import java.util.Locale;

/**
 * Controls the keyboard and orchestrates the state transitions.
 */
public final class KeyboardController implements BlackBerryIME.KeyboardDimensions, KeyCodeMapper, KeyProcessor,
        KeyboardStateMachine.KeyboardCallbacks {
    private static final String logTag = "i";

    /**
     * The singleton lives for the process and holds the IME and its views until destroy clears
     * them.
     */
    @SuppressLint("StaticFieldLeak")
    private static final KeyboardController INSTANCE = new KeyboardController();

    private CoreSession mInputState;
    private BlackBerryIME mIme;
    private ControllerCallbacks mCallbacks;
    private InputView mInputView;

    private final KeyLabelResolver mKeyLabels = new KeyLabelResolver();
    private KeyboardTheme mThemeConfig;
    private Context mThemedContext;
    private KeyboardBuilderHost mKeyboardSpecs;

    private KeyboardStateMachine mKeyboardState;
    private View mMainKeyboardFrame;
    private MainKeyboardView mMainKeyboardView;
    private EmojiPalettesView mEmojiPalettesView;
    private FccView mFccView;
    private UnifiedInputMenu mUnifiedInputMenu;
    private InputBoardController mInputBoardController;
    private SlideBoardManager mSlideboardViewManager;
    private SharedPreferences mPreferences;

    private boolean mHardwareAcceleratedDrawing;

    /**
     * The listener that we register to get notified when any keyboard preferences are changed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the overlay preference is handled. The overlay view is looked up each time
            // because the input view can be replaced.
            if (key.equals("pref_show_keyboard_overlay")) {
                if (mInputView != null) {
                    KeyboardOverlayView kov =
                            (KeyboardOverlayView) mInputView.findViewById(R.id.kbd_overlay_view);

                    if (kov != null) {
                        if (sharedPreferences.getBoolean(key, false)) {
                            kov.setVisibility(View.VISIBLE);
                        } else {
                            kov.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    private KeyboardController() {
    }

    /**
     * Get an instance of the controller for communicating with Android.
     */
    public static KeyboardController getInstance() {
        return INSTANCE;
    }

    public EmojiPalettesView getEmojiPalettesView() {
        return mEmojiPalettesView;
    }

    /**
     * Attach the controller to the provided android classes.
     * @param ime Android IME to communicate with.
     * @param callbacks Custom IME callbacks that we should communicate to the IME with.
     */
    public static void attach(BlackBerryIME ime, ControllerCallbacks callbacks) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ime);
        INSTANCE.initialize(ime, callbacks, preferences);
    }

    /**
     * @param ime Android IME to communicate with.
     * @param callbacks Custom IME callbacks that we should communicate to the IME with.
     * @param preferences Preference manager to listen on.
     */
    private void initialize(BlackBerryIME ime, ControllerCallbacks callbacks,
            SharedPreferences preferences) {
        mIme = ime;
        mCallbacks = callbacks;

        mPreferences = preferences;
        // SharedPreferences holds change listeners weakly, so the listener is kept in a field to
        // stay registered.
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        mInputState = CoreSession.getInstance();
        mKeyboardState = new KeyboardStateMachine(this, ime.getTelemetry());
        // This is checked once at attach and reused whenever updateInputView rebuilds the view.
        mHardwareAcceleratedDrawing = HardwareAccelerationCompat.isHardwareAccelerationEnabled(mIme);
    }

    /**
     * @return true if the controller is ready for communication.
     */
    public boolean isReady() {
        // This also needs a built keyboard set, so it stays false until loadKeyboard first
        // reaches the build.
        return mIme != null && mCallbacks != null && mPreferences != null && mInputState != null
                && mKeyboardState != null && mKeyboardSpecs != null;
    }

    /**
     * Recreate the keyboard view if the theme changed.
     */
    public void updateInputView() {
        final KeyboardTheme theme = KeyboardTheme.fromPreferences(mPreferences);
        if (updateTheme(mIme, theme)) {
            // Without an existing keyboard view, only the theme is recorded. The next
            // createInputView inflates with it.
            if (mMainKeyboardView != null) {
                mIme.setInputView(createInputView(mHardwareAcceleratedDrawing));
            }
        }
    }

    /**
     * @param context to get the application context from.
     * @param config Theme configuration
     * @return true if the theme changed.
     */
    private boolean updateTheme(Context context, KeyboardTheme config) {
        // The first call always reports a change because no themed context exists yet. After that,
        // a change is detected only by equals on the theme.
        if (mThemedContext != null && config.equals(mThemeConfig)) {
            return false;
        }

        mThemeConfig = config;
        mThemedContext = new ContextThemeWrapper(context.getApplicationContext(), config.themeResId);
        // Keyboards cached under the old theme are dropped so the next build uses the new themed
        // context.
        KeyboardBuilderHost.clearKeyboardCache();
        return true;
    }

    /**
     * Update a secondary key on the keyboard, if it exists.
     * @param primaryCode Primary key code of the key.
     * @param primaryOutputGlyph Icon name of the secondary spec.
     */
    private void updateSecondaryKey(int primaryCode, String primaryOutputGlyph) {
        final Keyboard2 keyboard = getKeyboard();
        if (keyboard == null) {
            return;
        }

        Key key = null;
        switch (primaryCode) {
            case -23:
                key = keyboard.getKeyByStyle("inputBoardToggleKeyStyle");
                // Some keyboards carry the toggle under the numeric style instead.
                if (key == null) {
                    key = keyboard.getKeyByStyle("numInputBoardToggleKeyStyle");
                }
                break;

            case -10:
                key = keyboard.getKeyByCode(32);
                break;

            default:
                return;
        }

        if (key == null) {
            // Key does not exist on this keyboard.
            return;
        }

        final boolean secondaryKeyExists = key.hasSecondarySpec();
        final boolean enableSecondaryKey = isSecondaryKeyEnabled(primaryCode);

        // A key is rebuilt only when its state differs from the wanted one. For example, a key
        // that already has a secondary spec and should keep it is left alone.
        if (secondaryKeyExists == enableSecondaryKey) {
            // No need to change the key's secondary label.
            return;
        }

        KeyLabelCode secondaryKeySpec;
        if (enableSecondaryKey) {
            secondaryKeySpec = new KeyLabelCode(
                    null, KeyboardLayoutInfo.getIconId(primaryOutputGlyph), primaryCode, null);
        } else {
            secondaryKeySpec = KeyLabelCode.empty();
        }

        // Every attribute is copied except the secondary spec. The corner hint is always set to
        // top right.
        Key newKey = new Key(
                key.getLabelCode(),
                secondaryKeySpec,
                CornerHintStyle.TOP_RIGHT_CORNER,
                key.getHintLabel(),
                key.getLabelFlags(),
                key.getBackgroundType(),
                key.getWidth(),
                key.getHeight(),
                key.getX() + keyboard.keyboardMode,
                key.getY() + keyboard.keyWidthUnit,
                keyboard.keyboardMode,
                keyboard.keyWidthUnit,
                key.getStyleName(),
                key.getMoreKeys(),
                key.getPopupTexts(),
                key.getPopupColumns(),
                key.getLabelAlignment(),
                key.getPopupFlags());

        if (!keyboard.replaceKey(key, newKey)) {
            Log.e(logTag, "Could not replace the secondary key spec of the key");
        }
    }

    private boolean isSecondaryKeyEnabled(int primaryCode) {
        KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        switch (primaryCode) {
        case -23:
            return settings.showInputMenuSecondaryKey;
        case -10:
            // The secondary legend needs both the helper and the setting to allow the switch key.
            return InputMethodHelper.getInstance().isLanguageSwitchKeyEnabled(false)
                    && settings.showLanguageSwitchSecondaryKey;
        }

        return false;
    }

    /**
     * Load a keyboard layout for a given editor type.
     * @param attribute An EditorInfo class with information about the current input field.
     * @param packId The language pack ID.
     * @param variantId The variant ID.
     */
    public void loadKeyboard(EditorInfo attribute, int packId, int variantId) {
        if (mIme == null) {
            // The IME hasn't been attached yet, so we can't load the keyboard.
            return;
        }

        // The themed context must already exist, which means createInputView or updateInputView
        // has run.
        KeyboardBuilderHost.KeyboardBuilder kbl = new KeyboardBuilderHost.KeyboardBuilder(mThemedContext, attribute);

        Resources res = mThemedContext.getResources();

        kbl.setKeyboardGeometry(DisplayUtils.getScreenWidth(res),
                DisplayUtils.getScreenHeight(res));

        kbl.setSubtype(resolveSubtype(attribute, mInputState.getCurrentSubtype()));

        kbl.setEnterpriseMode(EnterpriseState.isEnterpriseMode());
        kbl.setLayoutVariant(mIme.getLayoutVariant());
        kbl.setLayoutPreference(SettingsManager.getLayoutPreference());

        kbl.setUnifiedPanelEnabled(mIme.isUnifiedPanelEnabled());

        mKeyboardSpecs = kbl.build();

        // If the build fails, the method returns before the slide boards and callbacks are told.
        // The new specs stay assigned anyway.
        try {
            mKeyboardState.startInput(
                    packId, variantId, mInputState.getCurrentLocale(), attribute.inputType, attribute.packageName);
            mKeyLabels.load(mInputState.getCurrentLocale(), mThemedContext);
        } catch (KeyboardBuilderHost.BuildException e) {
            Log.w(logTag, "loading keyboard failed: " + e.keyboardName, e.getCause());
            return;
        }

        if (mSlideboardViewManager != null) {
            // The slide board manager and the keyboard view are created together in
            // createInputView, so a non-null manager implies the view exists.
            mSlideboardViewManager.onKeyboardStateChanged(mMainKeyboardView.getKeyboard());
        } else {
            Log.e(logTag, "mSlideboardViewManager is not initialized.");
        }

        mCallbacks.onKeyboardLoaded();
    }

    InputMethodSubtype resolveSubtype(EditorInfo attribute, InputMethodSubtype currentSubtype) {
        Locale currentSubtypeLocale = InputMethodUtils.getSubtypeLocale(currentSubtype);

        final int inputType = attribute.inputType;
        // The variation mask is shared by the text and number classes, so each comparison below
        // must be paired with its class.
        final int variation = inputType & EditorInfo.TYPE_MASK_VARIATION;

        final int type = inputType & EditorInfo.TYPE_MASK_CLASS;

        final boolean isPasswordField = (type == EditorInfo.TYPE_CLASS_TEXT
                && (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (type == EditorInfo.TYPE_CLASS_NUMBER
                    && variation == EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);

        // Only password fields under a pinyin locale are swapped for an English qwerty subtype.
        // For example, text class with the password variation gives qwerty, while the same locale
        // on a plain text field keeps the current subtype.
        if (isPasswordField && LocaleUtils2.isPinyin(currentSubtypeLocale)) {
            return SubtypeCompat.createSubtype(
                    R.string.subtype_no_language_qwerty,
                    R.drawable.ic_ime_switcher_dark,
                    Locale.ENGLISH.toString(),
                    "keyboard",
                    "KeyboardLayoutSet=qwerty,AsciiCapable,EnabledWhenDefaultIsNotAsciiCapable,EmojiCapable",
                    false,
                    false,
                    0);
        } else {
            return currentSubtype;
        }
    }

    public void refreshKeyboardState(int imeOptions) {
        // Refresh keyboard state if main keyboard or emoji keyboard exists.
        if (getKeyboard() != null || isEmojiPalettesShown()) {
            mKeyboardState.saveKeyboardState(imeOptions);
        }
    }

    @UsedForTesting
    public KeyboardStateMachine getKeyboardState() {
        return mKeyboardState;
    }

    /**
     * Refresh the keyboard.
     */
    public void refreshMainKeyboard() {
        if (mMainKeyboardView != null) {
            mMainKeyboardView.refreshKeyboard();
        }
    }

    /**
     * Set a keyboard on the keyboard view and apply the current settings to the view.
     * @param keyboard The keyboard to show.
     */
    private void setKeyboard(Keyboard2 keyboard) {
        // Apply input keyboard settings to keyboard view.
        final KeyboardSettings settings = SettingsManager.getInstance().getCurrent();

        // This runs before the view null check and touches the frame and the emoji view, so
        // setKeyboard requires createInputView to have run.
        applySettings(settings);

        if (mMainKeyboardView != null) {
            mMainKeyboardView.setKeyboard(keyboard);

            mInputView.setKeyboardTopPadding(keyboard.keyPadding);

            mMainKeyboardView.setKeyPreviewSettings(
                    settings.keyPreviewEnabled, settings.keyPreviewDelay);

            mMainKeyboardView.setGestureSettings(
                    settings.swipeInputEnabled, settings.swipeTrailEnabled, settings.swipePreviewEnabled,
                    settings.swipeDeleteEnabled, settings.swipeCursorEnabled,
                    settings.swipeSpaceEnabled, settings.swipeSelectEnabled);

            mMainKeyboardView.setCursorAnchor(
                    mInputState.getCursorAnchor());

            // Hints are now either on or off.
            mMainKeyboardView.setHintsEnabled(shouldShowHints());

            mMainKeyboardView.setMappedMode(mKeyboardState.isMappedMode());
        } else {
            Logger2.warning(logTag, "keyboardView is null");
        }

        // Update secondary legends on some keys if necessary.
        updateSecondaryKey(-10, "language_switch_key");
        updateSecondaryKey(-23, "show_input_menu_key");

        // This runs last so the menu, speech engine and overlay see the keys after any
        // replacement.
        refreshKeyboardViews();
    }

    /**
     * Set various keyboard dependent views.
     */
    public void refreshKeyboardViews() {
        mIme.onKeyboardViewsChanged();

        if (mUnifiedInputMenu != null) {
            mUnifiedInputMenu.onKeyboardLoaded(getKeyboard());
        }

        syncLayout();
    }

    /**
     * Update the keyboard overlay.
     */
    public void updateKeyboardOverlay() {
        /* sync with the keyboard overlay */
        KeyboardOverlayView kov = (KeyboardOverlayView) mInputView.findViewById(R.id.kbd_overlay_view);

        // This requires an inflated input view that contains the overlay. The method only ever
        // hides it, and showing it is left to the preference listener.
        kov.setKeys(NuanceSdkHolder.getSdk().getKeys());

        if (!mPreferences.getBoolean("pref_show_keyboard_overlay", false)) {
            kov.setVisibility(View.GONE);
        }
    }

    /**
     * Let the speech engine know that the keyboard layout changed.
     */
    public void syncLayout() {
        Keyboard2 kd = getKeyboard();
        if (kd != null) {
            // Called after every keyboard change through refreshKeyboardViews. It does nothing
            // when no keyboard is shown.
            NuanceSdkHolder.getSdk().syncKeyboardLayout(kd.isPopupKeyboard(),
                    LocaleUtils2.getKeyboardVariant(mInputState.getCurrentLocale()), kd.layoutWidth, kd.layoutHeight);

            updateKeyboardOverlay();
            refreshKeyboardSwitchState();
        }
    }

    @Override
    public boolean isKeyboardShown() {
        Keyboard2 kbd = getKeyboard();
        // This reports whether the current keyboard is a popup keyboard, not whether the view is
        // visible. It returns false when no keyboard view exists.
        return kbd == null ? false : kbd.isPopupKeyboard();
    }

    /**
     * Get the currently shown keyboard.
     * @return The keyboard or null if no keyboard view exists.
     */
    public Keyboard2 getKeyboard() {
        if (null != mMainKeyboardView) {
            return mMainKeyboardView.getKeyboard();
        } else {
            return null;
        }
    }

    /**
     * Returns the alternate keyboard to the current keyboard layout, or null if no alternate
     * keyboard layout exists.
     */
    public Keyboard2 getAlternateKeyboard() {
        final boolean inCapsMode = mIme.isCapsMode();
        Keyboard2 result = mKeyboardSpecs.getKeyboard(0, !inCapsMode);

        if (null != result) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the buildup keyboard for the current keyboard set ID
     * @return The default keyboard
     */
    public Keyboard2 getDefaultKeyboard() {
        return mKeyboardSpecs.getKeyboard(0, false);
    }

    /**
     * @return The unified input menu
     */
    public UnifiedInputMenu getUnifiedInputMenu() {
        return mUnifiedInputMenu;
    }

    /**
     * Get the current input board controller.
     */
    public InputBoardController getInputBoardController() {
        return mInputBoardController;
    }

    public SlideBoardManager getSlideboardViewManager() {
        return mSlideboardViewManager;
    }

    public void updateKeyboardState(int pressedHardwareModifierFlags, int pressedOnscreenModifierFlags) {
        mKeyboardState.setActiveKeyCode(pressedHardwareModifierFlags, pressedOnscreenModifierFlags);
    }

    /**
     * Pass a lock key to the keyboard state and refresh the view when mapped mode ends.
     * @param code Key code
     * @param x X location touched.
     * @param y Y location touched.
     */
    public void setKeyboardLocked(int code, boolean automatic, int x, int y) {
        final boolean wasMapped = mKeyboardState.isMappedMode();

        mKeyboardState.handleFunctionKey(code, automatic, x, y);

        // The view is refreshed only when mapped mode ends. Entering mapped mode does nothing
        // here.
        if (wasMapped && !mKeyboardState.isMappedMode()) {
            // We've switched out of mapped mode
            mMainKeyboardView.clearMappedState();

            // Redraw the current keyboard to reflect new state
            mMainKeyboardView.setHintsEnabled(shouldShowHints());

            mIme.onInputStateChanged();
        }
    }

    /**
     * The key is pressed.
     * @param keyCode The key code.
     * @param keyRepeat Whether the key is repeating.
     */
    public void onKeyPress(int keyCode, boolean keyRepeat, int hardwareModifierFlags, int onscreenModifierFlags) {
        if (mKeyboardState != null) {
            // The state machine gets the press even when no keyboard exists. Tutorials are fed
            // only once one does.
            mKeyboardState.handleKeyCode(keyCode, keyRepeat, hardwareModifierFlags, onscreenModifierFlags);
        }

        Keyboard2 kd = getKeyboard();
        if (kd == null) {
            Log.w(logTag, "failed to get keyboard");
            return;
        }

        /*
         * pass the key to the tutorial, if one is active
         */
        if (kd.isPopupKeyboard()) {
            if (!mIme.isPopupTutorialDone()) {
                SymbolsTutorial tut = TutorialManager.getInstance().getSymbolsHintTutorial(mIme);
                if (tut != null) {
                    tut.onKeyPressed(mIme, keyCode);
                }
            }
        } else {
            if (!mIme.isSymbolsTutorialDone()) {
                SymbolsTutorial2 tut = TutorialManager.getInstance().getSymbolsTutorial(mIme);
                if (tut != null) {
                    tut.showOnKeyCode(mIme, keyCode);
                }
            }
        }
    }

    /**
     * The key is pressed (for visual feedback).
     * @param event a key event
     * @param x The x pressed location of the key.
     * @param y The y pressed location of the key.
     */
    public void onKeyEvent(KeyEvent event, int x, int y) {
        mKeyboardState.onKeyPressed(event.getKeyCode(), x, y);
    }

    /**
     * Key has been repeated.
     * @param x The x pressed location of the key.
     * @param y The y pressed location of the key.
     */
    public void onKeyRepeat(int x, int y) {
        mKeyboardState.onRepeatKey(x, y);
    }

    /**
     * Open the input menu
     */
    @Override
    public void openUnifiedMenu() {
        UnifiedInputMenu uim = getUnifiedInputMenu();
        if (uim != null
                && UnifiedInputMenu.isUimEnabled()
                && mIme.isUnifiedMenuAllowed()) {

            if (uim.isShown()) {
                uim.hide();
            } else {
                uim.show();
            }
        } else {
            // The callbacks handle the request when the menu is missing, unsupported or not
            // allowed.
            mCallbacks.onKeyboardRequest();
        }
    }

    @Override
    public void resetShiftState() {
        if (mEmojiPalettesView != null) {
            // The emoji switching flag is cleared before the keyboard returns to page 0.
            mEmojiPalettesView.setSwitchingToEmoji(false);
        }
        switchPage(0);
        refreshKeyboardSwitchState();
    }

    @Override
    public void clearKeyboardStateAlt() {
        KeyboardDetector.setKeyboardOverride(true);
        setKeyboard(mKeyboardSpecs.getKeyboard(0, false));

        mIme.isCapsMode();
        mIme.updateKeyboardFrame(mMainKeyboardFrame);

        notifySymbolsExit();
    }

    @Override
    public void showShiftMode() {
        switchPage(1);
    }

    @Override
    public void showCapsLock() {
        switchPage(2);
    }

    @Override
    public void enableShiftLock() {
        switchPage(3);
    }

    @Override
    public void enableShiftLockAfter() {
        switchPage(4);
    }

    /**
     * Switch to the given loadout index.
     */
    private void switchPage(int index) {
        // This requires createInputView to have run, since the input board controller is created
        // there. The bar's keys follow the page; the panels in the keyboard's place stay open, as
        // the page changes beneath them when they open (FCC, voice) and as FCC's selection moves.
        mInputBoardController.refreshBar();
        final boolean alt = !mIme.isCapsMode();
        setKeyboard(mKeyboardSpecs.getKeyboard(index, alt));
    }

    @Override
    public void setShiftLatched(boolean latched) {
        MainKeyboardView keyboardView = getMainKeyboardView();

        if (keyboardView != null) {
            keyboardView.setShiftLatched(latched);
        }
    }

    @Override
    public void updateCandidates(int hardwareModifierFlags, int onscreenModifierFlags) {
        mKeyboardState.setActiveKeyCode(hardwareModifierFlags, onscreenModifierFlags);
    }

    /**
     * Show the VKB symbols keyboard.
     * @param isCustomSymbols True if custom symbols keyboard is to be displayed
     * @param customSymbolsStartPage Page to start on when using custom symbols
     */
    @Override
    public void showVkbSymbolsKeyboard(int symbolsIndex,
            final boolean alpha,
            final boolean isCustomSymbols,
            final int customSymbolsStartPage) {
        mInputBoardController.dismissBar();

        Keyboard2 newKeyboard;
        if (isCustomSymbols) {
            mKeyboardSpecs.setCustomSymbolsStartPage(customSymbolsStartPage);
            // Custom symbols always use index 8 and ignore symbolsIndex. The start page is stored
            // on the specs before the fetch. The alternate variant is chosen only when alpha is
            // requested and the IME is not in caps mode.
            newKeyboard = mKeyboardSpecs.getKeyboard(8, alpha && !mIme.isCapsMode());
        } else {
            // Symbol pages sit after loadout indices 0 to 4, which switchPage uses. When paging
            // and custom-first are both on, the index drops by one. For example, symbolsIndex 1
            // gives page 6, or page 5 with both settings on.
            int pageIndex = symbolsIndex + 5;
            boolean vkbPagingEnabled = isVkbPagingEnabled();
            boolean vkbCyclicEnabled = isVkbCyclicEnabled();
            if (vkbPagingEnabled && vkbCyclicEnabled) {
                // The custom page comes first, so shift the index down by one.
                --pageIndex;
            }

            newKeyboard = mKeyboardSpecs.getKeyboard(pageIndex, alpha && !mIme.isCapsMode());
            replaceCurrencyKey(newKeyboard);
        }

        setKeyboard(newKeyboard);
    }

    /**
     * Show the PKB symbols keyboard.
     * @param isCustomSymbols True if custom symbols keyboard is to be displayed
     * @param customSymbolsStartPage Page to start on when using custom symbols
     */
    @Override
    public void showPkbSymbolsKeyboard(int symbolsIndex,
            final boolean isCapsLockMode,
            final boolean isCustomSymbols,
            final int customSymbolsStartPage) {
        mInputBoardController.dismissBar();
        // The PKB path always turns slide boards off. The VKB path leaves them as they were.
        mSlideboardViewManager.hideAll();

        Keyboard2 newKeyboard;
        if (isCustomSymbols) {
            mKeyboardSpecs.setCustomSymbolsStartPage(customSymbolsStartPage);
            newKeyboard = mKeyboardSpecs.getPkbKeyboard(8, isCapsLockMode);
        } else {
            // Same index rule as the VKB path, but driven by the PKB paging and custom-first
            // preferences.
            int pageIndex = symbolsIndex + 5;
            boolean pkbPagingEnabled = isPkbPagingEnabled();
            boolean pkbCyclicEnabled = isPkbCyclicEnabled();
            if (pkbPagingEnabled && pkbCyclicEnabled) {
                // The custom page comes first, so shift the index down by one.
                --pageIndex;
            }

            newKeyboard = mKeyboardSpecs.getPkbKeyboard(pageIndex, isCapsLockMode);
            replaceCurrencyKey(newKeyboard);
        }

        // Only the PKB path does this. The key is disabled in place on the fetched keyboard, and
        // if the keyboard has no such key nothing happens.
        if (!newKeyboard.keyboardId.periodKeyEnabled) {
            // Disable the key with code -27 on this keyboard.
            Key key = newKeyboard.getKeyByCode(-27);
            if (key != null) {
                key.setEnabled(false);
            }
        }

        setKeyboard(newKeyboard);
    }

    /**
     * Let the keyboard know that the keyboard has finished changing.
     */
    @Override
    public void finishKeyboardSwitch() {
        // Without the unified panel there is no layout to update.
        if (!mIme.isUnifiedPanelEnabled()) {
            return;
        }

        mInputBoardController.refreshBar();
    }

    /**
     * Let the keyboard know that the keyboard has started changing.
     */
    @Override
    public void beginKeyboardSwitch() {
        mInputBoardController.dismissBar();
    }

    /**
     * Replace the currency key if necessary.
     * @param keyboard The current keyboard.
     */
    private void replaceCurrencyKey(Keyboard2 keyboard) {
        // An empty currency symbol leaves the key untouched. Only the first character is used, so
        // "kr" gives 'k'.
        if (SettingsManager.getInstance().getCurrent().currencySymbol.length() > 0) {
            Key currencyKey = keyboard.getKeyByStyle("currencyExtendedKeyStyle");
            if (currencyKey == null) {
                Log.e(logTag, "Cannot find currency key on keyboard to replace");
                return;
            }

            char c = SettingsManager.getInstance().getCurrent().currencySymbol.charAt(0);

            // The key is replaced only when its code differs, so repeated calls after a
            // replacement change nothing.
            if (c != currencyKey.getCode()) {
                KeyLabelCode newKeyLabelCode = new KeyLabelCode(String.valueOf(c), 0, c,
                        String.valueOf(c));

                Key newpKey = new Key(newKeyLabelCode, KeyLabelCode.empty(),
                        CornerHintStyle.HIDDEN, currencyKey.getHintLabel(), 0, 1,
                        currencyKey.getWidth(), currencyKey.getHeight(),
                        currencyKey.getX() + keyboard.keyboardMode,
                        currencyKey.getY() + keyboard.keyWidthUnit,
                        keyboard.keyboardMode,
                        keyboard.keyWidthUnit,
                        "currencyExtendedKeyStyle",
                        currencyKey.getMoreKeys(), currencyKey.getPopupTexts(),
                        currencyKey.getPopupColumns(),
                        8,
                        currencyKey.getPopupFlags());
                if (!keyboard.replaceKey(currencyKey, newpKey)) {
                    Log.e(logTag, "Cannot replace currency key: " + c + " on keyboard");
                }

            }
        }
    }

    private void refreshKeyboardSwitchState() {
        final Keyboard2 keyboard = getKeyboard();

        if (keyboard == null) {
            return;
        }

        // This applies only to Cangjie locales. Other locales leave the keyboard untouched.
        if (LocaleUtils2.isCangjie(mInputState.getCurrentLocale())) {
            Key toCangjieKey;
            Key replaceKey;
            KeyLabelCode newKeyLabel;
            String keyStyle;
            String keyIcon;

            // The found key takes the other style and label. Each call therefore flips which style
            // the next lookup must search for.
            if (SettingsManager.getInstance().getCurrent().cangjieLayout == 1) {
                toCangjieKey = keyboard.getKeyByStyle("toQuickCangjieKeyStyle");
                newKeyLabel = new KeyLabelCode("\u901F", 0,
                        -40,
                        null);
                keyStyle = "toCangjieKeyStyle";
                keyIcon = "\u5009";
            } else {
                toCangjieKey = keyboard.getKeyByStyle("toCangjieKeyStyle");
                newKeyLabel = new KeyLabelCode("\u5009", 0,
                        -39,
                        null);
                keyStyle = "toQuickCangjieKeyStyle";
                keyIcon = "\u901F";
            }

            if (toCangjieKey != null) {
                replaceKey = new Key(newKeyLabel, KeyLabelCode.empty(),
                        CornerHintStyle.HIDDEN, keyIcon, 0, 1,
                        toCangjieKey.getWidth(), toCangjieKey.getHeight(),
                        toCangjieKey.getX() + keyboard.keyboardMode,
                        toCangjieKey.getY() + keyboard.keyWidthUnit,
                        keyboard.keyboardMode,
                        keyboard.keyWidthUnit,
                        keyStyle,
                        toCangjieKey.getMoreKeys(), toCangjieKey.getPopupTexts(),
                        toCangjieKey.getPopupColumns(),
                        8,
                        toCangjieKey.getPopupFlags());
                if (!keyboard.replaceKey(toCangjieKey, replaceKey)) {
                    Log.e(logTag, "Could not replace Cangjie Switch Key");
                }
            } else {
                Log.d(logTag, "Could not find Cangjie Switch Key");
            }
        }
    }

    /**
     * Apply keyboard input settings to the keyboard view.
     */
    private void applySettings(KeyboardSettings settings) {
        // The frame is hidden only when the setting is on, caps mode is off and the device is not
        // hardware-keyboard-only.
        mMainKeyboardFrame.setVisibility(settings.hideKeyboardFrame
                && !mIme.isCapsMode()
                && !KeyboardDetector.isHardKeyboardOnly(mThemedContext)
                ? View.GONE : View.VISIBLE);

        // Setting any keyboard leaves the emoji palettes hidden and reset.
        mEmojiPalettesView.setVisibility(View.GONE);

        // Reset the emoji panel holder to initial state.
        mEmojiPalettesView.clearPages();
    }

    /**
     * Show the emoji palettes instead of the main keyboard.
     */
    @Override
    public void enterEmojiPalettes() {
        // With the unified panel, the layout is updated and the panel reset only when the board is
        // collapsed.
        if (mIme.isUnifiedPanelEnabled()) {
            if (!mInputBoardController.hasActiveItem()) {
                mInputBoardController.refreshBar();
                mInputBoardController.hideAllItems();
            }
            mInputBoardController.setEmojiBarVisibility(0);
        }
        showEmojiPalettes();
        // The state machine is reset only after the palettes have been shown.
        mKeyboardState.enterEmoji();
        mInputBoardController.refreshBar();
    }

    /**
     * Show the emoji palettes keyboard and hide the main keyboard frame.
     */
    private void showEmojiPalettes() {
        // Without main keyboard 0, the emoji palettes are not shown. The caller still resets the
        // state machine afterwards.
        Keyboard2 nonEmojiKeyboard = mKeyboardSpecs.getMainKeyboard(0);
        if (nonEmojiKeyboard == null) {
            Log.e(logTag, "Emoji keyboard is unable to access the main keyboard");
            return;
        }

        mMainKeyboardFrame.setVisibility(View.GONE);

        String localeString = nonEmojiKeyboard.keyboardId.mLocale.getLanguage();

        mEmojiPalettesView.updateKeyboard(
                mKeyLabels.getLabel("keylabel_to_alpha"),
                mKeyLabels.getLabel("keylabel_to_symbol"),
                mMainKeyboardView.getKeyVisualAttribute(),
                nonEmojiKeyboard.layoutInfo,
                localeString);
        mEmojiPalettesView.setVisibility(View.VISIBLE);
        mEmojiPalettesView.setTabChanged(false);
        mEmojiPalettesView.setSwitchingToEmoji(true);
        refreshKeyboardViews();
    }

    @Override
    public boolean isVkbPagingEnabled() {
        return mPreferences.getBoolean("enable_symbol_customization_vkb", false);
    }

    @Override
    public boolean isVkbCyclicEnabled() {
        return mPreferences.getBoolean("vkb_custom_page_first", false);
    }

    @Override
    public boolean isPkbPagingEnabled() {
        return mPreferences.getBoolean("enable_symbol_customization_pkb", false);
    }

    @Override
    public boolean isPkbCyclicEnabled() {
        return mPreferences.getBoolean("pkb_custom_page_first", false);
    }

    @Override
    public int getPkbStateCode() {
        return mIme.getPhysicalKeyboardState().getCapsMode();
    }

    @Override
    public void prepareCustomSymbols() {
        mIme.getPhysicalKeyboardState().reset();
    }

    @Override
    public KeyEventSource getKeyEventSource() {
        return mIme.getPhysicalKeyboardState().getTimer();
    }

    /**
     * Let the IME know that the symbols keyboard was left.
     */
    @Override
    public void notifySymbolsExit() {
        mIme.updateExitState(false, true);
    }

    /**
     * Notify the IME that the input state changed.
     */
    @Override
    public void notifyInput() {
        mIme.onInputStateChanged();
    }

    /**
     * Hide the candidates of the main keyboard view.
     */
    @Override
    public void hideCandidates() {
        MainKeyboardView keyboardView = getMainKeyboardView();

        if (keyboardView != null) {
            keyboardView.hideCandidates();
        }
    }

    /**
     * Clear the composition of the main keyboard view.
     */
    @Override
    public void clearComposition() {
        MainKeyboardView keyboardView = getMainKeyboardView();

        if (keyboardView != null) {
            keyboardView.clearComposition();
        }
    }

    /**
     * Show the popups of the main keyboard view.
     */
    public void showPopups() {
        MainKeyboardView keyboardView = getMainKeyboardView();

        if (keyboardView != null) {
            keyboardView.showPopups();
        }
    }

    /**
     * @return true if the main keyboard view has input pending.
     */
    @Override
    public boolean hasPendingInput() {
        MainKeyboardView keyboardView = getMainKeyboardView();

        if (keyboardView != null) {
            return keyboardView.hasPendingInput();
        }

        return false;
    }

    /**
     * @return true if the autocorrect option is turned on
     */
    @Override
    public boolean isAutoCorrectActive() {
        return KeyboardDetector.isAutoCorrectEnabled(mThemedContext);
    }

    /**
     * Handle special gesture and key sweep.
     * @param keyCode The key code.
     * @param hardwareModifiers Any hardware modifiers set.
     * @param onScreenModifiers Any on-screen modifiers set.
     */
    public void onKeyboardGesture(int keyCode, int hardwareModifiers, int onScreenModifiers) {
        mKeyboardState.handleKeyEvent(keyCode, hardwareModifiers, onScreenModifiers);
        if (mUnifiedInputMenu != null) {
            mUnifiedInputMenu.dispatchAction(keyCode);
        }
    }

    /**
     * @return true if the emoji keyboard palette view is shown.
     */
    public boolean isEmojiPalettesShown() {
        return mEmojiPalettesView != null && mEmojiPalettesView.isShown();
    }

    /**
     * @return true if the fcc keyboard palette view is shown.
     */
    public boolean isFccShown() {
        return mFccView != null && mFccView.isShown();
    }

    /**
     * @return true if the main keyboard is shown.
     */
    public boolean isMainKeyboardOnly() {
        // A shown emoji palette always counts as not main-only.
        if (isEmojiPalettesShown()) {
            return false;
        }
        return mMainKeyboardView != null && mMainKeyboardView.isShowingMainKeyboard();
    }

    /**
     * @return a view containing the active keyboard.
     */
    public View getActiveKeyboardView() {
        if (isEmojiPalettesShown()) {
            return mEmojiPalettesView;
        }

        return mMainKeyboardView;
    }

    /**
     * @return the main keyboard view or null if none exists.
     */
    public MainKeyboardView getMainKeyboardView() {
        return mMainKeyboardView;
    }

    /**
     * Hide all keyboard views.
     */
    public void hideKeyboardViews() {
        if (mMainKeyboardView != null) {
            mMainKeyboardView.dismissAllPopups();
            mMainKeyboardView.resetKeyboard();
        }

        // Reset the emoji panel holder to initial state.
        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.clearPages();
        }
    }

    /**
     * Reset all the states in the controller, freeing any unused resources and preparing for a new
     * IME attachment.
     */
    public void destroy() {
        if (mMainKeyboardView != null) {
            mMainKeyboardView.release();
            mMainKeyboardView = null;
        }

        if (mUnifiedInputMenu != null) {
            mUnifiedInputMenu.release();
            mUnifiedInputMenu = null;
        }

        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.setViewListener(null);
            mEmojiPalettesView.release();
            mEmojiPalettesView = null;
        }

        if (null != mInputBoardController) {
            mInputBoardController.release();
            mInputBoardController = null;
        }

        if (null != mSlideboardViewManager) {
            mSlideboardViewManager.release();
            mSlideboardViewManager = null;
        }

        // The state machine, session, specs and theme survive destroy. Only the IME link,
        // callbacks and views are dropped.
        mCallbacks = null;
        mIme = null;

        // After destroy, isReady is false and attach must run again. A second destroy without
        // attach would dereference null preferences.
        mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        mPreferences = null;
    }

    /**
     * @return returns the keyboard view.
     */
    @SuppressLint("InflateParams")
    public View createInputView(boolean useHardwareAcceleration) {
        // The old view is prepared before the fields are pointed at the newly inflated views.
        if (mMainKeyboardView != null) {
            mMainKeyboardView.prepareForReplacement();
        }

        // The theme must be settled before inflating so the layout uses the themed context. On the
        // first call this creates that context.
        updateTheme(mIme, KeyboardTheme.fromPreferences(mPreferences));

        mInputView = (InputView) LayoutInflater.from(mThemedContext).inflate(R.layout.input_view, null);
        mMainKeyboardFrame = mInputView.findViewById(R.id.main_keyboard_frame);
        mEmojiPalettesView = (EmojiPalettesView) mInputView.findViewById(R.id.emoji_palettes_view);
        mFccView = (FccView) mInputView.findViewById(R.id.fcc_view);

        // Setup the unified input menu.
        mUnifiedInputMenu = new UnifiedInputMenu(mIme, mIme,
                (ViewGroup) mInputView.findViewById(R.id.unified_input_menu));

        // Setup the main keyboard view.
        mMainKeyboardView = (MainKeyboardView) mInputView.findViewById(R.id.keyboard_view);

        mMainKeyboardView.setTelemetry(mIme.getTelemetry());

        mMainKeyboardView.setHardwareAcceleratedDrawingEnabled(useHardwareAcceleration);
        mMainKeyboardView.setKeyboardActionListener(mIme);
        // Both controllers are recreated with every input view and use the application context.
        mSlideboardViewManager = new SlideBoardManager(mIme.getApplicationContext(), mInputView, mIme);
        mInputBoardController = new InputBoardController(mIme.getApplicationContext(), mInputView, mIme);

        // Add slideboards
        NumericSubpanelKeyboardView numericSubpanelKeyboardView = createNumericSubpanel();
        QuickPhrasesView quickPhrasesView = createQuickPhrasesView();

        mSlideboardViewManager.addBoard(numericSubpanelKeyboardView);
        mSlideboardViewManager.addBoard(quickPhrasesView);

        // Setup the emoji palettes view.
        mEmojiPalettesView.setHardwareAcceleratedDrawingEnabled(useHardwareAcceleration);
        mEmojiPalettesView.setKeyboardActionListener(mIme);
        // This listener is cleared again in destroy.
        mEmojiPalettesView.setViewListener(mIme.getEmojiViewListener());

        return mInputView;
    }

    /**
     * @return returns the numeric slideboard subpanel.
     */
    private NumericSubpanelKeyboardView createNumericSubpanel() {
        ViewGroup parent = (ViewGroup) mInputView.findViewById(R.id.keyboard_frame);
        return (NumericSubpanelKeyboardView) LayoutInflater.from(mThemedContext).inflate(R.layout.slideboard_numeric_subpanel, parent, false);
    }

    /**
     * @return returns the quick phrases slideboard subpanel.
     */
    private QuickPhrasesView createQuickPhrasesView() {
        ViewGroup parent = (ViewGroup) mInputView.findViewById(R.id.keyboard_frame);
        return (QuickPhrasesView) LayoutInflater.from(mThemedContext).inflate(R.layout.slideboard_quickphrases, parent, false);
    }

    public KeyboardListener getKeyboardSettings() {
        return mIme;
    }

    public void updateCursorAnchor() {
        if (mMainKeyboardView != null) {
            mMainKeyboardView.setCursorAnchor(mInputState.getCursorAnchor());
        }
    }

    public boolean isAutoCapEnabled() {
        return mKeyboardState.isAutoCapEnabled();
    }

    public boolean isMappedMode() {
        return mKeyboardState.isMappedMode();
    }

    /** A symbols page is shown, where letters are not shifted. */
    public boolean isAlternateLayout() {
        return mKeyboardState.isSymbolsActive();
    }

    public boolean isCustomSymbolsLayout() {
        return mKeyboardState.isVkbCustomSymbolsShown();
    }

    public boolean isRecapitalizing() {
        return mKeyboardState.isRecapitalizing();
    }

    public boolean isAlphabetMode() {
        return mKeyboardState.isAlphabetMode();
    }

    public boolean isPredictiveModeLocked() {
        return mKeyboardState.isPredictiveModeLocked();
    }

    @Override
    public boolean isVisible() {
        // Both conditions must hold, so a predictive lexicon that is not recapitalizing reports
        // false.
        return mKeyboardState.getLexicon().isPredictive() && mKeyboardState.isRecapitalizing();
    }

    @Override
    public int getCapsMode() {
        // The checks run in this order, so the first match wins. A lexicon that is numeric and
        // numeric-locked but not recapitalizing falls through to 0.
        if (mKeyboardState.getLexicon().isClassic()) {
            return 5;
        } else if (mKeyboardState.getLexicon().isPredictive()) {
            return 1;
        } else if (mKeyboardState.getLexicon().isNumeric() && !mKeyboardState.getLexicon().isNumericLocked()) {
            return 3;
        } else if (mKeyboardState.getLexicon().isNumericLocked() && mKeyboardState.isRecapitalizing()) {
            return 3;
        }

        return 0;
    }

    public int getKeyboardSetId() {
        // Returns -1 before any keyboard set has been built.
        return mKeyboardSpecs == null ? -1 : mKeyboardSpecs.getKeyboardSetId();
    }

    /**
     * Process a key event for the tutorial.
     */
    public boolean handleTutorialKey(int code, int metaModifiers, boolean controlDown, boolean altDown) {

        mInputBoardController.dismissBar();

        Keyboard2 kd = getKeyboard();
        if (kd == null) {
            return false;
        }
        Key requiredKey = kd.getKeyByCode(-3);
        // Tutorial keys are taken only when the keyboard has the key -3, or when it is a popup
        // keyboard without a number row. Otherwise false is returned without touching the state
        // machine. The input board is collapsed in either case.
        if (requiredKey == null &&
                !(kd.isPopupKeyboard() && !kd.hasNumberRow())) {
            return false;
        }

        mKeyboardState.handleKeyEvent(code, metaModifiers, -1);

        // With control held, the tutorial matching the keyboard kind is dismissed. Without it,
        // only the popup tutorial advances, whatever the keyboard kind.
        if (controlDown) {
            if (kd.isPopupKeyboard()) {
                SymbolsTutorial tut = TutorialManager.getInstance().getSymbolsHintTutorial(mIme);
                if (tut != null) {
                    tut.markDismissed(mIme);
                }
            } else {
                SymbolsTutorial2 tut = TutorialManager.getInstance().getSymbolsTutorial(mIme);
                if (tut != null) {
                    tut.dismiss(mIme);
                }
            }
        } else {
            if (!mIme.isPopupTutorialDone()) {
                SymbolsTutorial tut = TutorialManager.getInstance().getSymbolsHintTutorial(mIme);
                if (tut != null) {
                    tut.markShown(mIme);
                }
            }
        }
        return true;
    }

    public void handleFunctionKeyUp(int keyCode, int metaState) {
        mKeyboardState.handleFunctionKey(keyCode, false, metaState, -1);
    }

    public Key getKeyForScanCode(int scanCode, boolean animate) {
        // Outside mapped mode no key is found or highlighted.
        if (mKeyboardState.isMappedMode()) {
            Keyboard2 kbd = getKeyboard();
            if (kbd != null) {
                Key key = kbd.getKeyFromCodeMap(scanCode);
                if (key != null) {
                    mMainKeyboardView.highlightKey(key, animate);
                }
                return key;
            }
        }
        return null;
    }

    @Override
    public String[] getCompletions(String text) {
        Keyboard2 kbd = getKeyboard();
        if (kbd != null) {
            return kbd.getCompletions(text);
        }
        return null;
    }

    @Override
    public String[] getAlternates(String text) {
        Keyboard2 kbd = getKeyboard();
        if (kbd != null) {
            // For element ids below 100, when a default keyboard exists, alternates come from the
            // PKB keyboard with the same element id in its caps-lock variant, not from the shown
            // keyboard.
            if (kbd.keyboardId.elementId < 100 && isDefaultKeyboardAvailable()) {
                return mKeyboardSpecs.getPkbKeyboard(kbd.keyboardId.elementId, true).getAlternates(text);
            } else {
                return kbd.getAlternates(text);
            }
        }
        return null;
    }

    public String[] getKeyTexts(int keyCode) {
        Keyboard2 keyboard = getKeyboard();
        if (null != keyboard) {
            return keyboard.getMoreKeyLabels(keyCode);
        }
        return null;
    }

    @Override
    public String getKeyText(KeyEvent keyEvent) {
        String text = null;
        Key key = getKeyForScanCode(keyEvent.getScanCode(), true);
        if (key != null) {
            text = key.getPrefix();
            text = text == null ? key.getLabel() : text + key.getLabel();
        }
        return text;
    }

    /**
     * @return true if the default keyboard is available
     */
    public boolean isDefaultKeyboardAvailable() {
        return mKeyboardSpecs != null ? mKeyboardSpecs.hasDefaultKeyboard() : false;
    }

    /**
     * Map a KeyEvent from the hardware keyboard into an IME KeyEvent
     */
    @Override
    public EventInfo.ModifierEvent handleKey(KeyEvent event, int repeats) {

        // Only events from device 0 are mapped here.
        if (event.getDeviceId() != 0) {
            return null;
        }

        String metaText = null;
        final int keyCode = event.getKeyCode();
        int result = keyCode;

        // The lookup goes by scan code, not key code, and highlights the found key as a side
        // effect.
        Key key = getKeyForScanCode(event.getScanCode(), true);
        // Only keys flagged as mapped translate here. Any other hit falls through to the
        // keyboard-wide mapping, which also applies only in mapped mode.
        if (key != null && key.isMapped()) {
            KeyLabelCode keyLabel = key.getLabelCode();

            if (keyLabel != null && keyLabel.getOutputText() != null) {
                metaText = keyLabel.getOutputText();
                result = -4;
            } else {
                result = key.getCode();
            }
        } else {
            Keyboard2 kbd = getKeyboard();
            if (kbd != null && mKeyboardState.isMappedMode()) {
                // A result of 0 from the keyboard-wide mapping means no mapping. The incoming key
                // code is restored so the final comparison returns null.
                if ((result = kbd.mapKeyEvent(event)) == 0) {
                    result = keyCode;
                }
            }
        }

        // A text result always wins and yields a text event. Otherwise a code event is returned
        // only when mapping changed the code, and null means the event is left as it came. For
        // example, a mapped key whose code equals the incoming key code returns null.
        return metaText != null ? new EventInfo.ModifierEvent(metaText) :
            result != keyCode ? new EventInfo.ModifierEvent(result) : null;
    }

    /**
     * @return the meta state flags in use for the keyboard
     */
    public KeyProcessor.MetaStateMask getKeyboardAction() {
        // Outside mapped mode, or with no keyboard, no meta state is applied.
        if (mKeyboardState.isMappedMode()) {
            Keyboard2 kbd = getKeyboard();
            if (kbd != null) {
                return kbd.getModifierState();
            }
        }
        return KeyProcessor.MetaStateMask.NONE;
    }

    /**
     * Determine if we should show hints on the keys.
     */
    private boolean shouldShowHints() {
        // Hints are hidden only when a popup keyboard is shown, predictive mode is locked and
        // mapped mode is off. Any one of these failing turns hints on.
        return (!isKeyboardShown() || !mKeyboardState.isPredictiveModeLocked() || mKeyboardState.isMappedMode());
    }

    /**
     * Interface used for communication back to core from the controller.
     */
    public interface ControllerCallbacks {
        /**
         * A keyboard swap was requested.
         */
        void onKeyboardRequest();

        /**
         * Keyboard has been fully loaded and has started.
         */
        void onKeyboardLoaded();
    }

    public Context getContext() {
        return mIme;
    }

    /**
     * @return true if the input board is showing and false otherwise.
     */
    public boolean isInputBoardShowing() {
        return mInputBoardController != null && mInputBoardController.isVisible();
    }

    public void onInputBoardButton(int buttonId) {
        // Button 0 resets the shift state, and every other id goes to the input board.
        if (buttonId == 0) {
            resetShiftState();
        } else {
            mInputBoardController.handleButton(buttonId);
        }
    }

    public void requestHideIme() {
        if (mIme != null) {
            mIme.hideKeyboard();
        }
    }

    public KeyCodeMapper asKeyboardListener() {
        return this;
    }

    public KeyProcessor asKeyboardHost() {
        return this;
    }
}
