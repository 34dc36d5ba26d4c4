/*
 * Drives the bar of item keys above the keyboard and an emoji bar that shares its layout. showBar
 * or animateBarIn loads the bar's keyboard, and taps come back through onKeyUp and onLongPress
 * into handleKey. Items are kept in a map from key code to InputBoardItem, and applyKeyboardState
 * copies each item's shown and active flags onto its key, selecting the alphabet key (-3) only
 * when no shown item is active. Key events are ignored while the slide-in animation runs. A
 * ToggleHandler registered with the IME disables every bar key and later restores them.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings2.InputLogic;
import com.garrobex.inputmethod.core.suggestions.SuggestionStripView;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardTheme;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutInfo;
import com.garrobex.inputmethod.voice.VoiceRecognitionComponents;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InputBoardController implements SimplifiedKeyboardView.OnKeyEventListener {
    private static final String LOG_TAG = "i";
    private final BlackBerryIME ime;
    private final Context themedContext;
    private final KeyboardBuilderHost keyboardLoader;
    private final KeyboardController keyboardSwitcher;
    private final SimplifiedKeyboardView emojiBarView;
    private final SimplifiedKeyboardView inputBoardBarView;
    /**
     * Enabled flags of the bar keys in key order, filled by saveAndDisableKeys and read back by
     * restoreKeys.
     */
    private final List<Boolean> savedKeyStates;
    private final ToggleHandler toggleHandler;
    /**
     * Items by their key code; a later item with the same code replaces the earlier one. Set to
     * null by release, after which no method that walks items may be called.
     */
    private Map<Integer, InputBoardItem> inputBoardItems;
    /**
     * True only from the start to the end of the slide-in animation; while true, bar key events
     * are ignored and getBarHeight reports 0.
     */
    private boolean animating;
    /**
     * Alphabet key of the last layout loaded by showBar or animateBarIn, kept so updateAlphabetKey
     * can put it back after swapping in the settings key.
     */
    private Key alphabetKey;

    public Map<Integer, InputBoardItem> getInputBoardItems() {
        return inputBoardItems;
    }

    public InputBoardController(Context appContext, View keyboardView, BlackBerryIME hostIME) {
        // Initialize the input board bar view
        inputBoardBarView = (SimplifiedKeyboardView) keyboardView.findViewById(R.id.unified_input_menu_bar_view);
        emojiBarView = (SimplifiedKeyboardView) keyboardView.findViewById(R.id.unified_input_menu_bar_view_emoji);
        // Both bars start hidden and report key events to this controller.
        emojiBarView.setVisibility(View.GONE);
        inputBoardBarView.setVisibility(View.GONE);
        inputBoardBarView.setOnKeyEventListener(this);
        emojiBarView.setOnKeyEventListener(this);

        final KeyboardTheme keyboardTheme = KeyboardTheme.getKeyboardTheme(PreferenceManager.getDefaultSharedPreferences(appContext));

        // Theme is read from the default shared preferences, and the bar's layout is built inside
        // this themed context.
        themedContext = new ContextThemeWrapper(appContext, keyboardTheme.themeResId);

        // Needs themedContext, so it must come after the line above.
        keyboardLoader = buildKeyboardLoader();

        ime = hostIME;
        keyboardSwitcher = KeyboardController.getInstance();

        setAnimating(false);

        inputBoardItems = new HashMap<>();
        // Must follow the assignment of ime, since registerDefaultItems reads its items from the
        // IME.
        registerDefaultItems();

        savedKeyStates = new ArrayList<>();

        ToggleHandler.ToggleListener toggleListener = new ToggleHandler.ToggleListener() {

            // Records each key's enabled flag in key order and disables the key; with no keyboard
            // on the bar the list stays empty.
            @Override
            public void saveAndDisableKeys() {
                savedKeyStates.clear();
                Keyboard2 keyboard = inputBoardBarView.getKeyboard();
                if (keyboard != null) {
                    for (Key key : keyboard.getKeys()) {
                        savedKeyStates.add(key.isEnabled());
                        key.setEnabled(false);
                    }
                }
            }

            @Override
            public void restoreKeys() {
                Keyboard2 keyboard = inputBoardBarView.getKeyboard();
                if (keyboard != null) {
                    List<Key> keys = keyboard.getKeys();
                    // Restores only when the key count matches the saved list, so a layout swapped
                    // in since saving keeps its own flags; for example, 7 saved flags and 8 keys
                    // restores nothing.
                    if (savedKeyStates.size() == keys.size()) {
                        for (int i = 0; i < keys.size(); i++) {
                            keys.get(i).setEnabled(savedKeyStates.get(i));
                        }
                    }
                }
            }
        };

        // Delay in milliseconds before restoreKeys runs after the most recent scheduleToggle call.
        int time = inputBoardBarView.getResources().getInteger(R.integer.config_typing_delay_inputboard_bar);
        toggleHandler = new ToggleHandler(toggleListener, time);
        hostIME.registerTypingHandler(toggleHandler);
    }

    /**
     * Reports 0 while the bar is hidden or still sliding in, so callers lay out as if no bar were
     * present until the animation ends.
     */
    public int getBarHeight() {
        if (inputBoardBarView.isShown() && !isAnimating()) {
            return inputBoardBarView.getHeight();
        } else {
            return 0;
        }
    }

    public void setBarTranslation(int yDistance, int zDistance) {
        inputBoardBarView.setTranslationY(yDistance);
        inputBoardBarView.setTranslationZ(zDistance);
    }

    public int getEmojiBarHeight() {
        if (!emojiBarView.isShown()) {
            return 0;
        } else {
            return emojiBarView.getHeight();
        }
    }

    /**
     * Clears the animating flag, detaches this controller from both bars and drops the item map.
     */
    public void release() {
        setAnimating(false);
        inputBoardBarView.setOnKeyEventListener(null);
        emojiBarView.setOnKeyEventListener(null);
        inputBoardItems = null;
    }

    /**
     * Acts only when a bar is visible and some item is shown: it hides every item except -37 and
     * then refreshes.
     */
    public void dismissBar() {
        if (isVisible() && hasActiveItem()) {
            hideAllExcept(-37);
            refreshBar();
        }
    }

    /**
     * Loads and shows the layout only when nothing is animating and either the bar is hidden or
     * the user asked for it; otherwise it only refreshes the current layout. Both bars get the
     * same keyboard object, and the suggestion strip is hidden in the bar's place.
     */
    public void showBar(boolean userInitiated) {
        if (!isAnimating() && (!inputBoardBarView.isShown() || userInitiated)) {
            Logger2.debug(LOG_TAG, "Showing Input Board Bar");
            setAnimating(false);
            Keyboard2 keyboard = keyboardLoader.getKeyboard(138, true);
            alphabetKey = keyboard.getKeyByCode(-3);
            inputBoardBarView.setKeyboard(keyboard);
            emojiBarView.setKeyboard(keyboard);
            inputBoardBarView.setVisibility(View.VISIBLE);
            applyKeyboardState(keyboard);

            ime.onInputBoardBarShown();
            ime.getSuggestionStripView().setVisibility(View.GONE);
            inputBoardBarView.invalidate();
        } else {
            refreshBar();
        }
    }

    /**
     * True when either bar is visible; unlike isShown, this ignores the visibility of ancestors.
     */
    public boolean isVisible() {
        return inputBoardBarView.getVisibility() == View.VISIBLE || emojiBarView.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the bar in from the right while fading it in, but only when nothing is animating and
     * the bar is not already shown. A loaderThreadCode of 0 first cancels ongoing events on the
     * main keyboard view.
     */
    public void animateBarIn(SuggestionStripView toHide,  int loaderThreadCode) {
        if (!isAnimating() && !inputBoardBarView.isShown()) {

            if (loaderThreadCode == 0) {
                ime.getKeyboardView().cancelAllOngoingEvents();
            }

            Resources res = themedContext.getResources();

            Keyboard2 barKeyboard = keyboardLoader.getKeyboard(138, true);
            alphabetKey = barKeyboard.getKeyByCode(-3);

            ime.imeHandler.closePanels();

            inputBoardBarView.setKeyboard(barKeyboard);
            emojiBarView.setKeyboard(barKeyboard);
            inputBoardBarView.setVisibility(View.VISIBLE);
            // After VISIBLE, as in showBar: applyKeyboardState skips item keys while the bar is GONE.
            applyKeyboardState(barKeyboard);

            inputBoardBarView.setAlpha(0);

            // Example: with a keyboard width of 1080 px the bar starts at translationX 1080 and
            // moves by -1080 to rest at 0.
            float xOffset = DisplayUtils.getDefaultKeyboardWidth(themedContext.getResources());
            inputBoardBarView.setTranslationX(xOffset);
            float yOffset = 0;
            // When the strip is shown, the bar starts lower by the strip's height; Y is reset to 0
            // when the animation ends.
            if (toHide.isShown()) {
                yOffset = toHide.getHeight();
            }
            inputBoardBarView.setTranslationY(yOffset);
            int duration = res.getInteger(R.integer.config_input_board_bar_slide_in_animation);
            inputBoardBarView.animate().translationXBy(-xOffset)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The flag is raised here, not before animate(), so isAnimating stays
                            // false until the animation actually starts.
                            setAnimating(true);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setAnimating(false);
                            inputBoardBarView.setTranslationY(0f);
                            // The strip is hidden only after the bar has fully arrived.
                            toHide.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Unlike hideBoardView, this also clears the animating flag and hides every item.
     */
    public void hideBar() {
        Logger2.debug(LOG_TAG, "Hiding Input Board Bar");
        setAnimating(false);
        inputBoardBarView.setVisibility(View.GONE);
        hideAllItems();
    }

    public void hideBoardView() {
        Logger2.debug(LOG_TAG, "Hiding Input Board View");
        inputBoardBarView.setVisibility(View.GONE);
    }

    public void showBoardView() {
        Logger2.debug(LOG_TAG, "Showing Input Board View");
        inputBoardBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Keys are first synced to item state, which may hide inactive items; then the bar is redrawn
     * and every item refreshes itself.
     */
    public void refreshBar() {
        applyKeyboardState(inputBoardBarView.getKeyboard());
        inputBoardBarView.invalidate();
        updateItems();
    }

    private void updateItems() {
        for (InputBoardItem item : inputBoardItems.values()) {
            item.refresh();
        }
    }

    /**
     * A long press uses the key's long-press code when it has one. Every item except the one for
     * the code is hidden before dispatch. -3 closes the emoji panel and then either shows the bar
     * again while sliding in or returns to the main keyboard. -26 opens input settings, -45 goes
     * to the IME's dismiss handling, and any other code toggles its item.
     */
    private void handleKey(Key key, boolean isLongPress) {
        int code = key.getCode();
        if (isLongPress && key.hasLongPressCode()) {
            code = key.getLongPressCode();
        }
        hideAllExcept(code);

        if (code == -3) {
            dismissEmojiPanel();
            if (isSlidingIn()) {
                showBarAndRefresh();
            } else {
                ime.showMainKeyboard(true, true);
            }
        } else if (code == -26) {
            ime.showInputSettings();
        } else if (code == -45) {
            ime.onDismissKey();
        } else {
            handleButton(code);
        }

        // Swaps the alphabet and settings keys to match the new item state before the final
        // refresh.
        updateAlphabetKey();
        refreshBar();
    }

    /**
     * Toggles the item registered under the code, as its bar key or the input menu's button does,
     * and hides the other items; a code without an item does nothing.
     */
    public void handleButton(int code) {
        InputBoardItem item = inputBoardItems.get(code);
        if (item != null) {
            hideAllExcept(code);
            if (item.isShown()) {
                item.hide();
                // Hiding item -42 while the main keyboard is hidden brings the main keyboard back.
                if (code == -42 && ime.isMainKeyboardHidden()) {
                    ime.showMainKeyboard(true, true);
                }
            } else {
                item.show();
                // Showing item -37 hides the bar itself.
                if (code == -37) {
                    hideBoardView();
                }
            }
        }
    }

    @Override
    public void onKeyUp(Key key, boolean isMultiTap) {
        if (isMultiTap && !isAnimating()) {
            handleKey(key, false);
        }
    }

    @Override
    public void onLongPress(Key key) {
        if (!isAnimating()) {
            handleKey(key, true);
        }
    }

    /**
     * Builds a loader for the bar's layout with an English subtype named unified_input_menu, the
     * default keyboard width, and the suggestion strip's height as the keyboard height.
     */
    private KeyboardBuilderHost buildKeyboardLoader() {
        KeyboardBuilderHost.KeyboardBuilder keyboardBuilder = new KeyboardBuilderHost.KeyboardBuilder(themedContext, null);
        keyboardBuilder.setSubtype(LocaleUtils.createSubtype(Locale.ENGLISH.toString(), "unified_input_menu"));

        Resources themedResources = themedContext.getResources();
        keyboardBuilder.setKeyboardGeometry(DisplayUtils.getDefaultKeyboardWidth(themedResources), themedResources.getDimensionPixelSize(R.dimen.config_suggestions_strip_height));
        keyboardBuilder.prepare();

        return keyboardBuilder.build();
    }

    private void setAnimating(boolean animating) {
        this.animating = animating;
    }

    private boolean isAnimating() {
        return this.animating;
    }

    /**
     * Items are keyed by getKeyCode; a null item is ignored and a repeated code replaces the
     * earlier item.
     */
    public void registerItem(InputBoardItem item) {
        if (item != null) {
            inputBoardItems.put(item.getKeyCode(), item);
        }
    }

    /**
     * Hides every shown item whose code differs from the argument; a code with no registered item
     * hides all shown items.
     */
    public void hideAllExcept(int code) {
        for (Map.Entry<Integer, InputBoardItem> entry : inputBoardItems.entrySet()) {
            InputBoardItem item = entry.getValue();
            if (item != null && entry.getKey() != code && item.isShown()) {
                item.hide();
            }
        }
    }

    public void hideAllItems() {
        for (InputBoardItem item : inputBoardItems.values()) {
            if (item != null) {
                item.hide();
            }
        }
    }

    /**
     * Counts as sliding in whenever the slideboard view's translation is not exactly 0.
     */
    public boolean isSlidingIn() {
        return KeyboardController.getInstance().getSlideboardViewManager().getTranslation() != 0.0F;
    }

    public void showBarAndRefresh() {
        showBar(true);
        refreshBar();
    }

    /**
     * The settings key replaces the alphabet key only while sliding in and with no item shown.
     */
    private boolean shouldShowSettingsKey() {
        return isSlidingIn() && !hasActiveItem();
    }

    /**
     * Swaps keys in place: while shouldShowSettingsKey holds, the -3 key becomes a settings key
     * built from it; otherwise a -26 key is swapped back for alphabetKey. When the key to swap is
     * absent, the layout is left as it is but still resynced and redrawn.
     */
    public void updateAlphabetKey() {

        Keyboard2 keyboard = inputBoardBarView.getKeyboard();

        if (keyboard == null) {
            return;
        }

        if (shouldShowSettingsKey()) {
            Key alphaKey = keyboard.getKeyByCode(-3);
            if (alphaKey != null) {
                keyboard.replaceKey(alphaKey, createSettingsKey(alphaKey, keyboard));
            }
        } else {
            Key settingsKey = keyboard.getKeyByCode(-26);
            if (settingsKey != null) {
                keyboard.replaceKey(settingsKey, alphabetKey);
            }
        }

        applyKeyboardState(inputBoardBarView.getKeyboard());
        inputBoardBarView.invalidate();
    }

    /**
     * Takes the alphabet key's label, size, style and popup settings but gives the new key code
     * -26 and the input_settings_key icon, so handleKey routes its press to input settings.
     */
    private Key createSettingsKey(Key alphaKey, Keyboard2 keyboard) {
        Key settingsKey = new Key(new KeyLabelCode(alphaKey.getLabel(), KeyboardLayoutInfo.getIconId("input_settings_key"), -26, alphaKey.getOutputText()),
                KeyLabelCode.empty(), alphaKey.getCornerHintStyle(), alphaKey.getHintLabel(), alphaKey.getLabelFlags(), alphaKey.getBackgroundType(), alphaKey.getWidth(), alphaKey.getHeight(),
                alphaKey.getX() + keyboard.keyboardMode, alphaKey.getY() + keyboard.keyWidthUnit, keyboard.keyboardMode, keyboard.keyWidthUnit, alphaKey.getStyleName(), alphaKey.getMoreKeys(),
                alphaKey.getPopupTexts(), alphaKey.getPopupColumns(), alphaKey.getLabelAlignment(), alphaKey.getPopupFlags());
        return settingsKey;
    }

    /**
     * Returns true as soon as one item reports shown; an empty map gives false.
     */
    public boolean hasActiveItem() {
        for (InputBoardItem item: inputBoardItems.values()) {
            if (item != null && item.isShown()) {
                return true;
            }
        }

        return false;
    }

    public void setEmojiBarVisibility(int visibility) {
        emojiBarView.setVisibility(visibility);
    }

    /**
     * Hides every other item, shows the item registered under -11 if there is one, and then
     * refreshes.
     */
    public void showEmojiItem() {
        hideAllExcept(-11);
        InputBoardItem emojiItem = inputBoardItems.get(-11);
        if (emojiItem != null) {
            emojiItem.show();
        }

        refreshBar();
    }

    /**
     * Sends the code to the keyboard controller as a gesture, as if that key had been pressed.
     */
    public void dismissEmojiPanel() {
        sendKeyCode(-14);
    }

    public void openEmojiPanel() {
        sendKeyCode(-11);
    }

    public void reopenEmojiPanel() {
        openEmojiPanel();
    }

    /**
     * Dismisses the emoji panel only if the emoji bar is shown, but hides the emoji bar in either
     * case.
     */
    public void closeEmojiBar() {
        if (emojiBarView.isShown()) {
            dismissEmojiPanel();
        }
        emojiBarView.setVisibility(View.GONE);
    }

    public void hideBoardViewAction() {
        hideBoardView();
    }

    @Override
    public void onKeyDown(Key key) {

    }

    public void showBarNow() {
        showBar(true);
    }

    /**
     * Copies item state onto the given layout. Each key with a registered item is enabled exactly
     * when its item is active, and selected when the item is also shown. Example: item A is shown
     * and active, item B is shown and inactive. B is hidden, A's key is selected and the alphabet
     * key is deselected. While the bar is GONE only the alphabet key is updated.
     */
    public void applyKeyboardState(Keyboard2 keyboard) {
        if (keyboard == null) {
            Logger2.error(LOG_TAG, "invoked with null keyboard");
            return;
        }

        boolean showAlphaKey = true;

        // If the IBB is shown, then loop through all the registered keyboard items and ensure all
        // their keys are updated with the state of the item.
        if (inputBoardBarView.getVisibility() != View.GONE) {

            Map<Integer, InputBoardItem> itemMap = getInputBoardItems();

            for (Map.Entry<Integer, InputBoardItem> entry : itemMap.entrySet()) {

                int keyCode = entry.getKey();
                Key key = keyboard.getKeyByCode(keyCode);

                boolean active = false;
                if (key != null) {
                    InputBoardItem item = entry.getValue();

                    if (item != null) {
                        boolean shown = item.isShown();
                        boolean itemActive = item.isActive();

                        // A shown active item hides the alphabet key, a shown inactive item is
                        // hidden.
                        if (shown) {
                            if (itemActive) {
                                showAlphaKey = false;
                            } else {
                                item.hide();
                            }
                        }

                        if (shown && itemActive) {
                            active = true;
                        }
                        key.setSelected(active);
                        key.setEnabled(itemActive);
                        continue;
                    }
                }
                // Reached when the layout lacks the key or the item is null; that key is left
                // unchanged.
                Logger2.debug(LOG_TAG, String.format(Locale.getDefault(), "Key with code %d was not found in the IBB keyboard layout", keyCode));
            }
        }

        // Toggle the alphabet key in the provided IBB keyboard's layout
        Key key = keyboard.getKeyByCode(-3);
        if (key != null) {
            key.setEnabled(true);
            key.setSelected(showAlphaKey);

            // With no active item shown, every item except -37 is also hidden.
            if (showAlphaKey) {
                hideAllExcept(-37);
            }
        } else {
            Logger2.warning(LOG_TAG, "The alphabet key was not found in the keyboard layout");
        }
    }

    /**
     * Passes the code on with the input logic's current auto-caps state, computed from the current
     * keyboard settings, and its recapitalize state.
     */
    private void sendKeyCode(int code) {
        InputLogic logic = ime.getInputLogic();
        KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        keyboardSwitcher.onKeyboardGesture(
                code,
                logic.getCurrentAutoCapsState(settings),
                logic.getCurrentRecapitalizeState());
    }

    /**
     * Each source's item is registered only when it is non-null; if two items share a key code,
     * the one registered later wins.
     */
    private void registerDefaultItems() {
        FccController fccController = ime.getFccController();
        if (fccController != null) {
            this.registerItem(fccController);
        }

        VoiceRecognitionComponents voiceRecognitionComponents = ime.getVoiceRecognitionComponents();

        if (voiceRecognitionComponents != null) {
            this.registerItem(voiceRecognitionComponents);
        }

        InputBoardItem autoFillActiveDelegate = AutoFillIntegrator.getInstance(ime.getApplicationContext()).getActiveDelegate();

        if (autoFillActiveDelegate != null) {
            this.registerItem(autoFillActiveDelegate);
        }

        ClipboardPresenter clipboardPresenter = ime.getClipboardPresenter();
        if (clipboardPresenter != null) {
            this.registerItem(clipboardPresenter);
        }

        final KeyboardController keyboardController = KeyboardController.getInstance();
        if (keyboardController != null) {
            final EmojiPalettesView emojiPalettesView = keyboardController.getEmojiPalettesView();
            if (emojiPalettesView != null) {
                this.registerItem(emojiPalettesView);
            }
        }
    }
}
