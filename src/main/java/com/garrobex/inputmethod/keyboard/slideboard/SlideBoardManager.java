/*
 * Coordinates the keyboard's horizontal slide: moving the main keyboard view sideways reveals a
 * left or right slide board, with a divider at the keyboard edge. One translation value, kept
 * between -halfWidth and +halfWidth, drives all positions; positive values open the left board and
 * negative ones the right. Boards are registered with addBoard and assigned a side from the
 * board-order setting. setTranslation moves everything at once or hands off to SlideAnimation, and
 * the IME is told when a slide leaves zero and when it returns. release unregisters the settings
 * listener and drops the boards.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardTheme;
import com.garrobex.inputmethod.keyboard.MainKeyboardView;
import com.garrobex.keyboard.R;

public class SlideBoardManager implements SettingsManager.SettingsListener, SlideBoard.SlideBoardListener {

    private final KeyboardController keyboard;
    private final BlackBerryIME ime;
    private final Context context;
    private TouchHandler touchHandler;
    private QuickPhrasesPresenter quickPhrases;

    private FrameLayout container;
    private SlideBoard leftBoard;
    private SlideBoard rightBoard;

    // Vertical divider drawn at the keyboard edge next to an open board
    private ImageView divider;

    // Translation of boards when animation reaches maximum this is equal to
    // half the screen width.
    private int halfWidth;
    /**
     * Screen width in pixels, set by initViews; the keyboard and right board are offset by it.
     */
    private int width;
    /**
     * Target translation; set to the new value at the start of a move, even while an animation is
     * still running toward it.
     */
    private float translation = 0.0f;

    private NumericSubpanelKeyboardView numericBoard;
    private QuickPhrasesView phrasesBoard;

    public SlideBoardManager(Context displayContext, View view, BlackBerryIME ime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(displayContext);
        KeyboardTheme theme = KeyboardTheme.fromPreferences(prefs);
        // Wraps the display context in the theme chosen in preferences, so resources read through
        // context use that theme.
        context = new ContextThemeWrapper(displayContext, theme.themeResId);

        this.ime = ime;
        keyboard = KeyboardController.getInstance();
        quickPhrases = this.ime.getQuickPhrasesPresenter();
        touchHandler = this.ime.getTouchHandler();

        // Paired with removeListener in release.
        SettingsManager.getInstance().addListener(this);

        // Must run before addBoard, which adds boards to the container found here.
        initViews(view);
    }

    public void initViews(View view) {
        divider = (ImageView) view.findViewById(R.id.subpanel_divider_vertical);
        container = (FrameLayout) view.findViewById(R.id.keyboard_frame);

        // For example, a 1080-pixel screen gives halfWidth 540, the furthest the keyboard can
        // slide either way.
        width = DisplayUtils.getScreenWidth(context.getResources());
        halfWidth = width / 2;
    }

    public void release() {
        SettingsManager.getInstance().removeListener(this);
        if (leftBoard != null) {
            leftBoard.setListener(null);
            leftBoard = null;
        }
        if (rightBoard != null) {
            rightBoard.setListener(null);
            rightBoard = null;
        }
        numericBoard = null;
        phrasesBoard = null;
    }

    public void onKeyboardStateChanged(Keyboard2 keyboard) {
        // On a regular keyboard, a left board that exists but is hidden makes the keyboard snap
        // back to 0 without animation. Any other keyboard, or null, forces an animated return to 0
        // that bypasses the regular-keyboard check and hides the boards when done.
        if (keyboard != null && keyboard.isRegularKeyboard()) {
            if (leftBoard != null && !leftBoard.isShowing()) {
                slideTo(0.0f, false);
            }
        } else {
            setTranslation(0.0f, true, true, true);
        }
    }

    @Override
    public void onSettingsChanged(KeyboardSettings settings) {
        // Board sides are reassigned before the settings reach the phrase presenter and touch
        // handler.
        updateBoardOrder(settings);

        slideTo(translation, false);

        quickPhrases.onSettingsChanged(settings);
        touchHandler.onSettingsChanged(settings);
    }

    private void updateBoardOrder(KeyboardSettings settings) {
        // Order 0 puts the numeric board on the left and phrases on the right; any other value
        // swaps them. A side stays null until its board is added.
        if (settings.boardOrder == 0) {
            leftBoard = numericBoard;
            rightBoard = phrasesBoard;
        } else {
            rightBoard = numericBoard;
            leftBoard = phrasesBoard;
        }
    }

    public void addBoard(SlideBoard board) {
        if (board instanceof NumericSubpanelKeyboardView) {
            numericBoard = (NumericSubpanelKeyboardView) board;
            numericBoard.setGestureDetector(ime.getGestureDetector());
            touchHandler.setNumericBoard(numericBoard);
        } else if (board instanceof QuickPhrasesView) {
            phrasesBoard = (QuickPhrasesView) board;
            quickPhrases.attach(phrasesBoard);
        }
        // Index 0 places the board first in the FrameLayout, so it is drawn beneath the views
        // already there.
        container.addView((View) board, 0);
        board.setListener(this);

        // Recomputed after each addition because the sides depend on which boards exist so far.
        updateBoardOrder(SettingsManager.getInstance().getSettings());
    }

    public void hideAll() {
        if (leftBoard != null)
            leftBoard.hide();
        if (rightBoard != null)
            rightBoard.hide();

        if (divider != null)
            divider.setVisibility(View.GONE);
    }

    public void showAll() {
        if (leftBoard != null)
            leftBoard.show();
        if (rightBoard != null)
            rightBoard.show();

        divider.setMaxWidth(halfWidth);
        divider.setMinimumWidth(halfWidth);
    }

    public boolean isAnyBoardShowing() {
        return (leftBoard != null && leftBoard.isShowing()) || (rightBoard != null && rightBoard.isShowing());
    }

    public void snapToNearest() {
        // Snaps to the nearest of three rest positions. With width 1080, quarter is 270: a
        // translation of 200 closes to 0, 300 opens the left board at 540, and -300 opens the
        // right board at -540.
        int quarter = width / 4;
        if (translation < quarter && translation > -quarter) {
            // Closing is forced past the keyboard check and hides the boards once the animation
            // ends.
            setTranslation(0, true, false, true);
        } else if (translation >= quarter) {
            slideTo(halfWidth, true);
        } else if (translation <= -quarter) {
            slideTo(-halfWidth, true);
        }
    }

    public void slideTo(float value, boolean animate) {
        setTranslation(value, animate, false, false);
    }

    public void setTranslation(float value, boolean animate, boolean forceChange, boolean hideBoardsOnAnimationEnd) {
        // Values beyond half the screen width are ignored, not clamped.
        if (value > halfWidth || value < -halfWidth) {
            return;
        }

        // Repeating the current value does nothing, so the telemetry and bar refresh below fire
        // once per arrival.
        if (value == translation) {
            return;
        }

        MainKeyboardView keyboardView = keyboard.getMainKeyboardView();

        // Don't allow slide unless a regular keyboard is showing.
        if (!forceChange && (keyboardView.getKeyboard() == null || !keyboardView.getKeyboard().isRegularKeyboard())) {
            // The forced path lets the keyboard return to 0 even when a non-regular keyboard is
            // showing.
            return;
        }

        // Detect begin slide event
        if (translation == 0.0f && value != 0.0f) {
            // Leaving 0 begins a slide; the matching endSlide comes when the value returns to 0,
            // at once if not animated, otherwise from the animation's end.
            ime.beginSlide();
        }

        translation = value;

        // Exactly -halfWidth means the right board is fully open, +halfWidth the left one.
        if (translation == -halfWidth) {
            ime.getTelemetry().logSlideBoardOpened(rightBoard.getSlideBoardType(), "right");
            KeyboardController.getInstance().getInputBoardController().refreshBar();
        }
        if (translation == halfWidth) {
            ime.getTelemetry().logSlideBoardOpened(leftBoard.getSlideBoardType(), "left");
            KeyboardController.getInstance().getInputBoardController().refreshBar();
        }

        if (translation == 0.0f) {
            KeyboardController.getInstance().getInputBoardController().refreshBar();
            if (!animate) {
                ime.endSlide();
            }
        }

        if (!animate) {
            // Positions everything at once. With width 1080 and value -540 the keyboard shifts to
            // -540 and the right board to 540, filling the right half; with value 540 and a left
            // board 540 wide, that board lands at 0.
            keyboardView.setTranslationX(value);

            if (leftBoard != null) {
                // In compact mode the boards stay fixed, the left at 0 and the right at half the
                // screen, and only the keyboard moves.
                if (SettingsManager.getInstance().getSettings().compactMode) {
                    leftBoard.setXTranslation(0f);
                } else {
                    int leftWidth = leftBoard.getSlideBoardWidth();
                    leftBoard.setXTranslation(value - leftWidth);
                }
            }

            if (rightBoard != null) {
                if (SettingsManager.getInstance().getSettings().compactMode) {
                    rightBoard.setXTranslation(width / 2f);
                } else {
                    rightBoard.setXTranslation(width + value);
                }
            }

            // Show the divider on the side of the other board.
            if (value < 0f) {
                // On the right side
                divider.setVisibility(View.VISIBLE);
                divider.setScaleX(1f);
                // Placed at the keyboard's right edge.
                divider.setTranslationX(value + width);
            } else if (value > 0f) {
                // On the left side
                divider.setVisibility(View.VISIBLE);
                // Mirrored to face the keyboard and placed just left of the keyboard's left edge.
                divider.setScaleX(-1f);
                divider.setTranslationX(value - divider.getWidth());
            } else {
                // Hide the divider
                divider.setVisibility(View.GONE);
            }
        } else {
            // The right board is offset by the full screen width, matching the immediate path
            // above.
            int leftWidth = leftBoard.getSlideBoardWidth();
            int rightWidth = width;

            SlideAnimation slideAnimation = new SlideAnimation(
                    leftBoard,
                    keyboardView,
                    rightBoard,
                    value,
                    leftWidth,
                    rightWidth,
                    hideBoardsOnAnimationEnd);
            slideAnimation.start();
        }
    }

    public float getTranslation() {
        return translation;
    }

    /**
     * Moves the keyboard view from its current translationX to endTranslation and, on each frame,
     * repositions the boards and divider with the same formulas as the immediate path in
     * setTranslation. Hiding the boards and ending the slide wait for the animation's end.
     */
    private class SlideAnimation implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        private SlideBoard leftBoard;
        private View target;
        private SlideBoard rightBoard;
        private float endTranslation;
        private int leftWidth;
        private int rightWidth;
        private DecelerateInterpolator interpolator;

        private ValueAnimator animator;
        private boolean hideOnEnd;

        SlideAnimation(SlideBoard leftBoard, View target, SlideBoard rightBoard, float endTranslation, int leftWidth, int rightWidth, boolean hideOnEnd) {
            this.leftBoard = leftBoard;
            this.target = target;
            this.rightBoard = rightBoard;
            this.endTranslation = endTranslation;
            this.leftWidth = leftWidth;
            this.rightWidth = rightWidth;
            // Factor 2 makes the motion slow down more sharply toward the end than the default
            // factor of 1.
            interpolator = new DecelerateInterpolator(2.0f);
            this.hideOnEnd = hideOnEnd;
        }

        void start() {
            // Starts from where the view actually is, so an animation begun mid-slide continues
            // from that point.
            animator = ValueAnimator.ofFloat(target.getTranslationX(), endTranslation);
            animator.setInterpolator(interpolator);
            // Duration in milliseconds comes from an integer resource.
            int animationLength = context.getResources().getInteger(R.integer.config_slideboard_snap_animation);
            animator.setDuration(animationLength);
            animator.addUpdateListener(this);
            animator.addListener(this);

            animator.start();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            target.setTranslationX(value);

            if (leftBoard != null) {
                if (SettingsManager.getInstance().getSettings().compactMode) {
                    leftBoard.setXTranslation(0f);
                } else {
                    leftBoard.setXTranslation(value - leftWidth);
                }
            }
            if (rightBoard != null) {
                if (SettingsManager.getInstance().getSettings().compactMode) {
                    rightBoard.setXTranslation(rightWidth / 2f);
                } else {
                    rightBoard.setXTranslation(rightWidth + value);
                }
            }

            // Show the divider on the side of the other board.
            if (value < 0f) {
                // On the right side
                divider.setScaleX(1f);
                // Same placement as the immediate path, at the keyboard's right edge.
                divider.setTranslationX(value + rightWidth);
            } else if (value > 0f) {
                // On the left side
                divider.setScaleX(-1f);
                divider.setTranslationX(value - divider.getWidth());
            } else {
                // Hide the divider
                divider.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (hideOnEnd) {
                hideAll();
            }

            // Only an animation that ends at 0 ends the IME slide; its start was reported in
            // setTranslation.
            if (endTranslation == 0f) {
                ime.endSlide();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }
    }

    @Override
    public void onHidden() {
        // A board reporting itself hidden triggers an animated return to the centre.
        slideTo(0, true);
    }
}
