package com.garrobex.inputmethod.core;

import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.suggestions.CJKSuggestionGridView;
import com.garrobex.inputmethod.core.suggestions.CJKSuggestionStripView;
import com.garrobex.inputmethod.core.suggestions.FlickSuggestionView;
import com.garrobex.inputmethod.core.suggestions.SuggestionStripView;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.arrowbar.ArrowBarController;
import com.garrobex.inputmethod.keyboard.auxbar.AuxBarKeyHandler;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.garrobex.inputmethod.keyboard.inputboard.ClipboardPresenter;
import com.garrobex.inputmethod.keyboard.inputboard.FccController;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardController;
import com.garrobex.inputmethod.voice.VoiceRecognitionComponents;
import com.garrobex.keyboard.R;

/**
 * This class maintains all suggestion strips, input board and providers convenience methods
 */
public class InputViewController implements CJKSuggestionStripView.StripListener,
        SuggestionStripView.Listener,
        AutoFillIntegrator.AutoFillSessionListener,
        EmojiPalettesView.VisibilityListener,
        KeyboardController.ControllerCallbacks,
        ClipboardPresenter.ClipboardVisibilityListener,
        FccController.FccHost,
        VoiceRecognitionComponents.Listener {
    private static final String TAG = "n";
    /**
     * Handling for CJK suggestions.
     */
    private CJKSuggestionStripView cjkSuggestionStrip;
    private CJKSuggestionGridView cjkSuggestionGrid;
    /**
     * Handling for suggestion strip and input board selection.
     */
    private SuggestionStripView suggestionStrip;
    /**
     * We store a handle to the flick view.
     */
    private FlickSuggestionView flickSuggestion;
    /**
     * Auto fill handling.
     */
    private AutoFillIntegrator autofillHandler;
    /**
     * Aux bar
     */
    private AuxBarKeyHandler auxBar;
    /**
     * The system input method.
     */
    private BlackBerryIME ime;
    /**
     * Floating Arrow Bar
     */
    private ArrowBarController floatingPanel;
    /**
     * The keyboard controller, which holds the input board.
     */
    private KeyboardController inputBoard;
    /**
     * Source of the current subtype.
     */
    private CoreSession subtypeHelper;
    /**
     * Settings.
     */
    private SettingsManager settings;

    public InputViewController(final BlackBerryIME blackberryIme) {
        ime = blackberryIme;
    }

    /**
     * Fields other than ime stay null until this runs. inputBoard, settings, subtypeHelper and
     * autofillHandler are used without null checks, so this must run before any method that reads
     * them.
     */
    public void init() {
        settings = SettingsManager.getInstance();
        inputBoard = ime.getKeyboardController();
        subtypeHelper = CoreSession.getInstance();
        autofillHandler = AutoFillIntegrator.getInstance(ime.getApplicationContext());
        suggestionStrip = ime.getSuggestionStripView();
        cjkSuggestionStrip = ime.getCjkSuggestionStripView();
        cjkSuggestionGrid = ime.getCjkSuggestionGridView();
        flickSuggestion = ime.getFlickSuggestionView();
        auxBar = ime.getAuxBarKeyHandler();
        floatingPanel = ime.getArrowBarController();
    }

    /**
     * These four getters retry the lookup when the view was not yet available during init, and
     * cache the view once it is found.
     */
    private SuggestionStripView getSuggestionStrip() {
        if (suggestionStrip == null) {
            suggestionStrip = ime.getSuggestionStripView();
        }
        return suggestionStrip;
    }

    private CJKSuggestionStripView getCjkSuggestionStrip() {
        if (cjkSuggestionStrip == null) {
            cjkSuggestionStrip = ime.getCjkSuggestionStripView();
        }
        return cjkSuggestionStrip;
    }

    private CJKSuggestionGridView getCjkSuggestionGrid() {
        if (cjkSuggestionGrid == null) {
            cjkSuggestionGrid = ime.getCjkSuggestionGridView();
        }
        return cjkSuggestionGrid;
    }

    private FlickSuggestionView getFlickSuggestion() {
        if (flickSuggestion == null) {
            flickSuggestion = ime.getFlickSuggestionView();
        }
        return flickSuggestion;
    }

    public void updateInputBoard() {
        // The enterprise policy wins over everything else. When the board is allowed but
        // canShowStrip is false, the bar is left as it is.
        if (EnterpriseState.isInputBoardDisabled()) {
            // Turn off input board.
            inputBoard.getInputBoardController().hideBar();
        } else if (canShowStrip()) {
            inputBoard.getInputBoardController().showBar(false);
        }
    }

    /**
     * Resets input board if necessary.
     */
    public void resetInputBoard() {
        InputBoardController inputBoardController = inputBoard.getInputBoardController();
        if (inputBoardController != null) {
            // The board should not be fully hidden if FCC is present.
            if (inputBoard.isFccShown()) {
                inputBoardController.hideAllExcept(-42);
            } else {
                inputBoardController.hideAllItems();
            }
        }
    }

    public void dismissInputBoard() {
        inputBoard.getInputBoardController().hideBar();
    }

    @Override
    public void onSuggestionsHidden() {
        getSuggestionStrip().setVisibility(View.GONE);
        inputBoard.getInputBoardController().showBar(true);
    }

    @Override
    public void onCjkStripHidden() {
        getCjkSuggestionStrip().setVisibility(View.GONE);
        inputBoard.getInputBoardController().showBar(true);
    }

    @Override
    public void onSuggestionStripShown() {
        // Reads the field directly, so suggestionStrip must already be set. The bar is offset by
        // the strip's height.
        inputBoard.getInputBoardController().setBarTranslation(suggestionStrip.getHeight(), -1);
    }

    @Override
    public void onAnimationStarted() {
        inputBoard.getInputBoardController().setBarTranslation(cjkSuggestionStrip.getHeight(), -1);
    }

    @Override
    public void onAnimationEnded() {
        InputBoardController inputBoardController = inputBoard.getInputBoardController();
        if (inputBoardController != null) {
            inputBoardController.hideBar();
            inputBoardController.setBarTranslation(0, 0);
        }
    }

    public void setCjkGridVisibility(int visibility) {
        // View.VISIBLE maps to setShown(false) and View.GONE to setShown(true). Any other value,
        // such as View.INVISIBLE, leaves the grid unchanged.
        switch (visibility) {
            case View.VISIBLE:
                getCjkSuggestionGrid().setShown(false);
                break;
            case View.GONE:
                getCjkSuggestionGrid().setShown(true);
                break;
        }
    }

    @Override
    public void onFccShow() {
        // Views are refreshed last, after input state is reset and suggestions are cleared;
        // refreshAllViews then hides both strips and the CJK grid.
        setFlickVisibility(View.INVISIBLE);
        ime.resetInputState(true, true, true);
        ime.clearSuggestions();
        refreshAllViews();
    }

    @Override
    public void onFccHide() {
        inputBoard.getInputBoardController().dismissEmojiPanel();
        setFlickVisibility(View.VISIBLE);
    }

    @Override
    public void onPaletteHidden() {
        inputBoard.onInputBoardButton(0);
        setFlickVisibility(View.VISIBLE);
    }

    @Override
    public void onPaletteShown() {
        inputBoard.onInputBoardButton(8);
        setFlickVisibility(View.INVISIBLE);
    }

    @Override
    public void showClipboard() {
        inputBoard.resetShiftState();
        setFlickVisibility(View.INVISIBLE);
    }

    @Override
    public void hideClipboard() {
        inputBoard.getInputBoardController().dismissEmojiPanel();
        setFlickVisibility(View.VISIBLE);
    }

    @Override
    public void onShow() {
        inputBoard.getInputBoardController().reopenEmojiPanel();
    }

    @Override
    public void onHide() {
        inputBoard.getInputBoardController().closeEmojiBar();
    }

    @Override
    public void onSessionStart() {
        inputBoard.getInputBoardController().hideBoardViewAction();
    }

    @Override
    public void onSessionEnd() {
        // check to see if the input strip is allowed to be on
        KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        // If the strip is allowed and either strip is visible, the input board stays hidden.
        if (isStripAllowed(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype()) &&
                (getCjkSuggestionStrip().isShown() || getSuggestionStrip().isShown())) {
            return;
        }
        // Strip is not showing so show the input board
        if (ime.canShowInputBoard()) {
            inputBoard.getInputBoardController().showBarNow();
        }
    }

    @Override
    public void onKeyboardRequest() {
        InputBoardController inputBoardController = inputBoard.getInputBoardController();
        // There are three cases. If the strip is showing, the bar animates in over it. If the
        // board is already visible, the strips slide in again and the board view is hidden.
        // Otherwise autofill is hidden and the board view is brought up.
        if (getSuggestionStrip().isShown() && ime.canShowInputBoard()) {
            inputBoardController.animateBarIn(suggestionStrip, 1);
            // Tell the suggestion strip to close any palettes it has open
            getSuggestionStrip().closePalettes();
        } else if (inputBoardController.isVisible()) {
            updateBoardVisibility(true);
            if (!getSuggestionStrip().isShown()) {
                AutoFillIntegrator autoFill = autofillHandler;
                if (autoFill != null) {
                    autoFill.onShowWindow();
                }
                inputBoardController.hideBoardView();
            }
        } else {
            // hide the auto fill if it is shown.
            AutoFillIntegrator autoFill = autofillHandler;
            if (autoFill != null && autoFill.isShown()) {
                autofillHandler.hide();
            }
            // Bring up the input board
            if (ime.canShowInputBoard()) {
                inputBoardController.showBoardView();
            }
        }
    }

    @Override
    public void onKeyboardLoaded() {
        // The empty session starts only when no strip can be shown, a hardware keyboard is in use
        // and autofill isn't active. The view is refreshed in every case.
        if (!canShowStrip()) {
            // Only needed for hard keyboards.
            if (ime.isHardKeyboardInUse()) {
                if (!ime.getAutoFillHelper().isActive()) {
                    // No autofill, no suggestions: an empty session, which ends at once
                    onSessionEnd();
                }
            }
        }
        ime.refreshInputView();
    }

    /**
     * Set the visibility of the flick suggestion view.
     *
     * @param visibility View.INVISIBLE or View.VISIBLE
     */
    private void setFlickVisibility(final int visibility) {
        getFlickSuggestion().setVisibility(visibility);
    }

    /**
     * Whether suggestions are allowed or not.
     *
     * @return Returns true if suggestions are allowed, false if otherwise.
     */
    public boolean canShowSuggestions() {
        // Needs init to have run, because settings and autofillHandler are dereferenced without
        // checks.
        return settings.getCurrent().suggestionsEnabled && !autofillHandler.isShown();
    }

    /**
     * Whether the input assist strip can be displayed or not.
     *
     * @return Returns whether the input assist strip can be displayed
     */
    public boolean canShowStrip() {
        KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        // True only when suggestions are on, autofill is hidden and isStripAllowed is false.
        // Callers use it to decide whether to show the input board bar.
        return settings.suggestionsEnabled && !autofillHandler.isShown() &&
                !isStripAllowed(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype());
    }

    /**
     * Determine whether the input assist strip is enabled in the settings.
     *
     * @param settings test settings
     *
     * @return Returns whether the strip is enabled.
     */
    private boolean isSettingEnabled(final KeyboardSettings settings) {
        // Check if the feature is enabled
        return settings.isInputAssistEnabled();
    }

    /**
     * Indicates whether a hardware keyboard is available on the device.
     *
     * @return Returns whether the device has a form factor that has a hardware keyboard
     */
    private boolean hasHardwareKeyboard() {
        return KeyboardDetector.hasHardwareKeyboard();
    }

    /**
     * Determine whether the input assist strip is allowed to be shown based on given subtype.
     *
     * @param settings      test settings.
     * @param incognito     true if incognito.
     * @param inputMethodSubtype Current subtype.
     *
     * @return Returns whether the suggestion strip can be shown or not.
     */
    public boolean isAllowedForSubtype(final KeyboardSettings settings, final boolean incognito, final InputMethodSubtype inputMethodSubtype) {
        // Decided by the current locale from LocaleUtils2, not by the subtype argument. Chinese
        // and Japanese always give false here, and isAllowedForSubtypeOrSpecial gives false for
        // every other locale, so at most one of the regular and CJK strips is allowed at once.
        boolean isCjk = LocaleUtils2.isCurrentChinese();
        boolean isJapanese = LocaleUtils2.isCurrentJapanese();
        if (isCjk || isJapanese) {
            return false;
        }
        return isStripAllowed(settings, incognito, inputMethodSubtype);
    }

    /**
     * Determine whether suggestions are allowed or not.
     *
     * @param settings test settings.
     *
     * @return Returns whether the suggestion strip can be shown or not.
     */
    public boolean isAllowedForSubtypeOrSpecial(final KeyboardSettings settings, final boolean incognito, final InputMethodSubtype inputMethodSubtype) {
        boolean isCjk = LocaleUtils2.isCurrentChinese();
        boolean isJapanese = LocaleUtils2.isCurrentJapanese();
        if (isCjk || isJapanese) {
            return isStripAllowed(settings, incognito, inputMethodSubtype);
        }
        return false;
    }

    /**
     * Returns if the strip is allowed to be shown.
     *
     * @param settings test settings.
     *
     * @return Returns whether the strip is allowed to be shown
     */
    public boolean isStripAllowed(final KeyboardSettings settings, final boolean incognito, final InputMethodSubtype inputMethodSubtype) {
        /* Allowed with a hardware keyboard or when enabled in the settings, unless the feature flag turns it off.
         */
        if ((hasHardwareKeyboard() || isSettingEnabled(settings) || settings.isInputAssistForced()) && !settings.features.stripDisabled) {
            /* Flick input is eligible if we are in a flick capable IME,
             * and the setting is on, the field isn't incognito, and it isn't disabled.
             */
            boolean useFlickInput = hasFlickSuggestion() && InputMethodUtils.isFlickSubtype(inputMethodSubtype)
                    && settings.flickEnabled && settings.flickSuggestionsEnabled
                    && !incognito && !settings.isFlickDisabled();
            /* The suggestion strip must be available, and the strip isn't shown while
             * the aux bar or the arrow bar is showing.
             */
            if (useFlickInput || !hasSuggestionStrip() ||
                    (auxBar != null && auxBar.isBarShowing()) || (floatingPanel != null && floatingPanel.isShowing())) {
                // A null aux bar or arrow bar controller counts as not showing. Either bar showing
                // blocks the strip, even with a hardware keyboard or the forced setting.
                return false;
            }
            return true;
        }
        // Reached when there is no hardware keyboard and the setting is neither enabled nor
        // forced. It is also reached when stripDisabled is set, which overrides all three.
        return false;
    }

    /**
     * Refresh the strip states.
     *
     * @param incognito      True if incognito, false if otherwise.
     * @param hasVisibleText Indicates whether there is visible text.
     */
    public void refreshSuggestionStrips(final boolean incognito, final boolean hasVisibleText,
                                        final InputMethodSubtype inputMethodSubtype) {
        final KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        // While FCC is shown, neither strip's visibility is changed, but the grid is still hidden
        // and the CJK more button is still reset.
        if (hasSuggestionStrip() && !inputBoard.isFccShown()) {
            // Enable the display, clear suggestions if the text is empty
            suggestionStrip.updateVisibility(isAllowedForSubtype(settings, incognito, inputMethodSubtype), hasVisibleText, incognito);
        }
        if (hasCjkSuggestionStrip() && !inputBoard.isFccShown()) {
            // Enable the display, clear suggestions if the text is empty
            cjkSuggestionStrip.setShown(isAllowedForSubtypeOrSpecial(settings, incognito, inputMethodSubtype));
        }
        if (hasCjkSuggestionGrid()) {
            // Make sure we hide this when we're supposed to be hiding everything
            cjkSuggestionGrid.setShown(false);
        }
        if (hasCjkSuggestionStrip()) {
            cjkSuggestionStrip.resetMoreButton();
        }
    }

    /**
     * Refreshes all views.
     */
    public void refreshAllViews() {
        if (hasSuggestionStrip()) {
            suggestionStrip.updateVisibility(false, ime.isFullscreenMode(), ime.isIncognito());
        }
        if (hasFlickSuggestion()) {
            flickSuggestion.reset();
        }

        if (hasCjkSuggestionStrip()) {
            cjkSuggestionStrip.setShown(false);
            cjkSuggestionStrip.resetMoreButton();
        }

        if (hasCjkSuggestionGrid()) {
            cjkSuggestionGrid.setShown(false);
        }
    }

    /**
     * Changes visibility of the suggestion strip.
     *
     * @param isVisible Indicates if the strip will be visible.
     */
    public void slideSuggestionStrip(final boolean isVisible) {
        final KeyboardSettings settings = this.settings.getCurrent();
        // Does nothing unless the regular strip exists and is allowed for the current locale. This
        // is checked again on every call, not cached.
        if (hasSuggestionStrip() && isAllowedForSubtype(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype())) {
            // Animate the suggestion strip if necessary
            if (isVisible) {
                final Resources res = ime.getApplicationContext().getResources();
                float density = DisplayUtils.getDensity(res);
                final int animTimeMs = res.getInteger(R.integer.config_input_board_bar_slide_in_animation);
                suggestionStrip.slideIn(ime.isFullscreenMode(), ime.isIncognito(), density, animTimeMs);
            } else {
                // Any running slide is stopped before visibility is set directly, and the input
                // board bar is hidden afterwards.
                suggestionStrip.stopAnimation();
                suggestionStrip.updateVisibility(true, ime.isFullscreenMode(), ime.isIncognito());
                dismissInputBoard();
            }
        }
    }

    /**
     * Changes visibility of the cjk strip.
     *
     * @param isVisible Indicates if the strip will be visible.
     */
    public void slideCjkStrip(final boolean isVisible) {
        final KeyboardSettings settings = this.settings.getCurrent();
        if (hasCjkSuggestionStrip() && isAllowedForSubtypeOrSpecial(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype())) {
            // Animate the suggestion strip if necessary
            if (isVisible) {
                final Resources res = ime.getApplicationContext().getResources();
                float density = DisplayUtils.getDensity(res);
                final int animTimeMs = res.getInteger(R.integer.config_input_board_bar_slide_in_animation);
                cjkSuggestionStrip.animateIn(isAllowedForSubtypeOrSpecial(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype()), density, animTimeMs);
            } else {
                cjkSuggestionStrip.stopAnimation();
                cjkSuggestionStrip.setShown(isAllowedForSubtypeOrSpecial(settings, ime.isIncognito(), subtypeHelper.getCurrentSubtype()));
                dismissInputBoard();
            }
        }
        // The grid is hidden even when the CJK strip is absent or not allowed.
        if (hasCjkSuggestionGrid()) {
            // Make sure we hide this when we're supposed to be hiding everything
            cjkSuggestionGrid.setShown(false);
        }
    }

    public void updateBoardVisibility(boolean needsAnimation) {
        // Both strips are updated first. The input board bar is then shown only when canShowStrip
        // holds, which excludes the case where a strip is allowed.
        slideSuggestionStrip(needsAnimation);
        slideCjkStrip(needsAnimation);
        if (canShowStrip()) {
            InputBoardController inputBoardController = inputBoard.getInputBoardController();
            if (inputBoardController != null) {
                inputBoardController.showBar(false);
            }
        }
    }

    /**
     * @return Returns whether the flick view exists.
     */
    private boolean hasFlickSuggestion() {
        // The has* checks read the fields, not the lazy getters, so a view not yet fetched counts
        // as absent.
        return flickSuggestion != null;
    }

    /**
     * @return Returns whether the cjk strip exists.
     */
    private boolean hasCjkSuggestionStrip() {
        return cjkSuggestionStrip != null;
    }

    /**
     * @return Returns whether the cjk grid exists.
     */
    private boolean hasCjkSuggestionGrid() {
        return cjkSuggestionGrid != null;
    }

    /**
     * @return Returns whether the suggestion strip exists.
     */
    private boolean hasSuggestionStrip() {
        return suggestionStrip != null;
    }
}
