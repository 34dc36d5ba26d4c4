/*
 * Runs a slide-in menu of buttons laid over the keyboard's left border. The user reveals it by
 * dragging on a narrow active edge or through show(), and hides it through hide() or auto-hide.
 * Edge touches move the button group with the finger, record the slide direction, and pass a copy
 * of each event to the group at x 0 so the button at the finger's height can react; lifting with
 * nothing hit hides the menu. Button clicks become key presses for the KeyboardListener, but only
 * while the group is visible enough and not sliding outward. The group's x position is the
 * visibility state (x >= 0 means shown), and animateVisibility moves it while animationState
 * blocks restarting the same motion. onKeyboardLoaded and layout changes reset the menu to hidden,
 * and getTouchRegion reports the screen area the menu currently claims.
 */
package com.garrobex.inputmethod.keyboard;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrobex.inputmethod.core.DraggableFocusLinearLayout;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;

import java.util.HashMap;

/**
 * Implements Animator.AnimatorListener so it can be the listener of its own slide animations and
 * clear animationState when they end or are cancelled.
 */
public class UnifiedInputMenu implements Animator.AnimatorListener {

    private static final String TAG = "UnifiedInputMenu";

    /**
     * Direction of the latest drag step; the symbol returned by toString is what the edge listener
     * prints in its debug log.
     */
    private enum SlideDirection {
        STATIONARY("|"),
        INWARD(">"),
        OUTWARD("<");

        private String symbol;

        private SlideDirection(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    private enum AnimationState {
        // no animation running
        NONE,
        // animating towards shown
        SHOW,
        // animating towards hidden
        HIDE
    }

    /**
     * The edge listener sets this on each ACTION_MOVE and resets it to STATIONARY when a touch
     * lifts without hitting a button; OUTWARD makes isInteractive reject clicks.
     */
    private SlideDirection slideDirection = SlideDirection.STATIONARY;

    /**
     * Becomes SHOW or HIDE when a move starts. It returns to NONE in onAnimationEnd or
     * onAnimationCancel, or right after an immediate move.
     */
    private AnimationState animationState = AnimationState.NONE;

    /**
     * Receives the key presses produced by button clicks; release() sets it to null.
     */
    private KeyboardListener inputDispatcher;

    private final DraggableFocusLinearLayout buttonGroup;
    /**
     * Keyed by button view id, each entry holds the default click listener and icon, so
     * updateButtonIcon can restore them after swapping in the alpha-keyboard listener. Only the
     * emoji button is put in this map.
     */
    private final HashMap<Integer, ButtonConfig> buttonConfigs;
    private final View activeEdgeView;

    private final Context appContext;

    private final ViewGroup rootView;
    /**
     * Installed on the emoji button in place of its default listener while the emoji palettes are
     * shown.
     */
    private final View.OnClickListener alphaClickListener;

    /**
     * One Region reused by getTouchRegion: every call overwrites it and returns the same instance.
     */
    private final Region touchRegion;

    /**
     * Receives action ids through dispatchAction; animateVisibility swaps the implementation
     * between the no-op and auto-hide listeners.
     */
    private interface ActionListener {
        void onAction(int action);
    }

    private static class NoOpActionListener implements ActionListener {
        @Override
        public void onAction(int action) {
            // NoOp
        }
    }

    // the default, non visible behavior
    private final NoOpActionListener noOpListener;

    private static class ButtonConfig {
        public View.OnClickListener clickListener;
        public int iconRes;

        public ButtonConfig(View.OnClickListener clickListener, int iconRes) {
            this.clickListener = clickListener;
            this.iconRes = iconRes;
        }
    }

    /**
     * Hides the menu for any action except -23, and only while the root view is VISIBLE.
     */
    private class AutoHideListener implements UnifiedInputMenu.ActionListener {
        @Override
        public void onAction(int action) {
            if ((rootView.getVisibility() == View.VISIBLE) && (action != -23)) {
                UnifiedInputMenu.this.hide();
            }
        }
    }

    // the listener used while UIM is visible: will auto hide the UIM when an action is performed
    private final AutoHideListener autoHideListener;

    /**
     * Starts as the no-op listener. animateVisibility installs autoHideListener when a show move
     * begins and noOpListener when a hide move begins.
     */
    private ActionListener actionListener;

    /**
     * Throws if any argument is null, or if the root lacks uim_buttons or active_edge. The
     * application context is kept instead of the caller's context.
     */
    public UnifiedInputMenu(Context parentContext, KeyboardListener dispatcher, ViewGroup uimRoot) {
        if ((null == parentContext) || (null == dispatcher) || (null == uimRoot)) {
            throw new IllegalArgumentException("Invalid null argument");
        }
        this.autoHideListener = new AutoHideListener();
        this.noOpListener = new NoOpActionListener();
        this.actionListener = this.noOpListener;

        this.appContext = parentContext.getApplicationContext();
        this.inputDispatcher = dispatcher;
        this.rootView = uimRoot;

        if (this.rootView == null) {
            throw new IllegalArgumentException("Invalid null UIM root");
        }

        this.rootView.addOnLayoutChangeListener(new LayoutChangeListener());

        this.buttonGroup =
                (DraggableFocusLinearLayout) uimRoot.findViewById(R.id.uim_buttons);
        if (this.buttonGroup == null) {
            throw new IllegalStateException("Unable to find uim_buttons in UIM");
        }
        // While the menu is shown, focus moves without delay; otherwise it waits for the
        // configured uimFocusMoveDelay.
        buttonGroup.setFocusMoveDelayProvider(new DraggableFocusLinearLayout.FocusMoveDelayProvider() {
            @Override
            public int getFocusMoveDelay() {
                return isShown() ? 0 : SettingsManager.getInstance().getCurrent().uimFocusMoveDelay;
            }
        });

        ViewGroup activeEdge =
                (ViewGroup) uimRoot.findViewById(R.id.active_edge);
        if (activeEdge == null) {
            throw new IllegalStateException("Unable to find active_edge in UIM");
        }
        // The active_edge container gets the drag logic, while the inner active_edge_view only
        // logs touches and returns false so they pass through.
        activeEdge.setOnTouchListener(new ActiveEdgeTouchListener());

        this.activeEdgeView = uimRoot.findViewById(R.id.active_edge_view);
        activeEdgeView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "onTouch: acitveEdgeView: " +
                        MotionEvent.actionToString(event.getAction()) +
                        ", x " + event.getX() + ", y " + event.getY());
                return false;
            }
        });

        // set up cached map
        this.buttonConfigs = new HashMap<>();

        // The emoji listener is stored in buttonConfigs as well as bound, so the emoji button's
        // default action can be restored after the palettes close.
        View.OnClickListener emojiTapListener = createClickListener("show emojis",
                -11);
        this.buttonConfigs.put(R.id.uim_button_emoji, new ButtonConfig(emojiTapListener,
                R.drawable.ic_uim_emoji_enabled_24dp));
        this.alphaClickListener = createClickListener("show alpha keyboard",
                -14);

        // bindButton skips ids it cannot find, so a layout may leave out any of these buttons.
        bindButton(buttonGroup, R.id.uim_button_settings, "show settings",
                -26);
        bindButtonListener(buttonGroup, R.id.uim_button_emoji, emojiTapListener);
        bindButton(buttonGroup, R.id.uim_button_paste, "clipboard",
                -25);
        bindButton(buttonGroup, R.id.uim_button_voice, "show voice dictation",
                -27);
        this.touchRegion = new Region();
    }

    /**
     * Drops only the dispatcher reference; views and listeners stay attached.
     */
    public void release() {
        this.inputDispatcher = null;
    }

    public static boolean isUimEnabled() {
        return SettingsManager.getInstance().getCurrent().uimEnabled;
    }

    private static boolean isDragEnabled() {
        return SettingsManager.getInstance().getCurrent().uimDragEnabled;
    }

    private ImageButton findButton(int resId) {
        return (ImageButton) this.buttonGroup.findViewById(resId);
    }

    /**
     * The returned listener sends keycode through onPressKey with -1 for both coordinates and the
     * current wall-clock time. If the menu is not interactive, it hides the menu instead of
     * sending the key.
     */
    private View.OnClickListener createClickListener(final String log, final int keycode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: " + log);

                if (!UnifiedInputMenu.this.isInteractive()) {
                    // suppress click if not sufficiently shown
                    Log.i(TAG, "Either window not shown enough or UIM is hiding. Ignoring click");
                    UnifiedInputMenu.this.hide();
                    return;
                }
                UnifiedInputMenu.this.inputDispatcher.onPressKey(keycode, -1, -1,
                        System.currentTimeMillis(), false);
            }
        };
    }

    private void bindButton(View containerScope, int resId, String logName, int keycode) {
        View button = containerScope.findViewById(resId);
        if (button != null) {
            button.setOnClickListener(createClickListener(logName, keycode));
        }
    }

    private void bindButtonListener(View containerScope, int resId, View.OnClickListener listener) {
        View button = containerScope.findViewById(resId);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    private void setSlideDirection(SlideDirection sd) {
        this.slideDirection = sd;
    }

    private SlideDirection getSlideDirection() {
        return this.slideDirection;
    }

    /**
     * enabled comes from EnterpriseState. With animationHint false the button stays clickable even
     * when disabled.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled, boolean animationHint) {
        button.setEnabled(enabled);
        // disabled buttons only stop taking clicks when the caller asks for it
        if (animationHint) {
            button.setClickable(enabled);
        } else {
            button.setClickable(true);
        }
    }

    /**
     * Called with true on every ACTION_DOWN on the edge, and with false when a show move begins.
     */
    private void updateButtonStates(boolean animationHint) {
        EnterpriseState enterpriseState = EnterpriseState.getInstance();
        setButtonEnabled(findButton(R.id.uim_button_settings), enterpriseState.isSettingsAllowed(), animationHint);
        setButtonEnabled(findButton(R.id.uim_button_paste), enterpriseState.isPasteAllowed(), animationHint);
        setButtonEnabled(findButton(R.id.uim_button_emoji), enterpriseState.isEmojiAllowed(), animationHint);
        setButtonEnabled(findButton(R.id.uim_button_voice), EnterpriseState.isVoiceAllowed(), animationHint);
    }

    /**
     * Reapplies the menu settings each time a keyboard loads. The root becomes VISIBLE only when
     * the menu is enabled and the device is not hard-keyboard-only; otherwise it is set to GONE.
     */
    public void onKeyboardLoaded(Keyboard2 kbd) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "newKeyboardLayoutLoaded: w " + this.rootView.getWidth() + ", h " +
                    this.rootView.getHeight());
        }

        int visibility = View.GONE;
        if (isUimEnabled() && !KeyboardDetector.isHardKeyboardOnly(this.appContext)) {
            // restore state
            visibility = View.VISIBLE;
            // Starts each load by sliding the group out, so a new layout never begins with the
            // menu open.
            hide();
            activeEdgeView.setAlpha(SettingsManager.getInstance().getCurrent().uimActiveEdgeAlpha);
            int activeEdgeWidth = SettingsManager.getInstance().getCurrent().uimActiveEdgeWidth;
            // the active edge only matches the keyboard's height when drag is disabled
            int activeEdgeHeight = !isDragEnabled() && kbd != null ? kbd.keyboardHeight : -1;
            // The value -1 equals LayoutParams.MATCH_PARENT, so with drag enabled or no keyboard
            // the edge takes its parent's full height.
            LinearLayout.LayoutParams activeEdgeParams = new LinearLayout.LayoutParams(activeEdgeWidth,
                    activeEdgeHeight);
            activeEdgeView.setLayoutParams(activeEdgeParams);
            // The menu lies over the keys' left border, as tall as the keyboard, so that neither its
            // buttons nor a full-height edge stretch the keyboard frame (the edge's new params above
            // lay the frame out again).
            this.rootView.getLayoutParams().height = kbd != null ? kbd.keyboardHeight : -1;
            // While emoji palettes are open, the emoji button switches to the keyboard icon and
            // the alpha listener.
            updateButtonIcon(R.id.uim_button_emoji, KeyboardController.getInstance().isEmojiPalettesShown());
        }
        this.rootView.setVisibility(visibility);
    }

    /**
     * buttonId must be a key of buttonConfigs. When isKbdSwap is true the button gets the alpha
     * listener and keyboard icon; when false it gets the stored listener and icon back.
     */
    private void updateButtonIcon(int buttonId, boolean isKbdSwap) {
        ImageButton emoji = (ImageButton) buttonGroup.findViewById(buttonId);
        ButtonConfig cfg = this.buttonConfigs.get(Integer.valueOf(buttonId));
        emoji.setOnClickListener(isKbdSwap ? this.alphaClickListener : cfg.clickListener);
        int resId = isKbdSwap ? R.drawable.ic_uim_keyboard_enabled_24dp : cfg.iconRes;
        emoji.setImageDrawable(this.appContext.getResources().getDrawable(resId));
    }

    /**
     * The group counts as visible once at most (1 - ratio) of its width is off-screen. Example: w
     * 200 and ratio 0.5 give a threshold of -(200 - 100) = -100, so x -80 passes and x -120 fails.
     */
    private boolean isSufficientlyVisible() {
        int w = this.buttonGroup.getWidth();
        float ratio = SettingsManager.getInstance().getCurrent().uimMinVisibleRatio;
        return (this.buttonGroup.getX() >= -(w - (ratio * w)));
    }

    private boolean isNotSlidingOut() {
        return this.slideDirection != SlideDirection.OUTWARD;
    }

    // if not sufficiently shown or UIM is in the process of sliding out, we ignore click attempts
    // on the buttons
    private boolean isInteractive() {
        return isSufficientlyVisible() && isNotSlidingOut();
    }

    /**
     * Only a fully revealed group counts; a group dragged partway in has negative x and is not
     * shown.
     */
    public boolean isShown() {
        return this.buttonGroup.getX() >= 0f;
    }

    /**
     * Drags the group with the finger along the active edge and forwards each touch to the
     * buttons, so one gesture can both reveal the menu and pick a button.
     */
    private class ActiveEdgeTouchListener implements View.OnTouchListener {
        private float lastX;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // lastX is reset here so the first dx of a gesture is 0.
                this.lastX = event.getX();
                // refresh which buttons are enabled before the drag starts
                updateButtonStates(true);
            }

            // dx is measured from the previous event, so a positive value means the finger moved
            // right since the last event.
            float dx = event.getX() - lastX;
            lastX = event.getX();
            float targetX;
            int w = buttonGroup.getWidth();

            // While the finger is within one group width of the edge, the group's right side
            // follows it: w 200 and finger x 50 give targetX -150. Past that width a partly hidden
            // group snaps to 0; a shown group stays put.
            if (event.getX() <= w) {
                // follow the finger in x
                targetX = event.getX() - w;
            } else if (buttonGroup.getX() < 0.0f) {
                // if we are not shown and the finger is no longer on the edge, alter the
                // container's position
                targetX = 0.0f;
            } else {
                // noop
                targetX = Float.MAX_VALUE;
            }

            // Float.MAX_VALUE is the sentinel for leaving the position unchanged.
            if (targetX != Float.MAX_VALUE) {
                buttonGroup.setX(targetX);
            }

            // Only moves change the direction, so DOWN and UP keep the one from the last move.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                UnifiedInputMenu.this.setSlideDirection(directionFor(dx));
            }

            // The copy has x 0 and the original y, so the group receives the touch at its left
            // border at the finger's height; the original event is left unchanged.
            MotionEvent event2 = MotionEvent.obtain(event);
            event2.setLocation(0.0f, event.getY());
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTouch: active edge: " + UnifiedInputMenu.this.getSlideDirection() +
                        " " + MotionEvent.actionToString(event2.getAction()) +
                        ", x " + event.getX() + ", y " + event.getY() + ", x' " + event2.getX() +
                        ", y' " + event2.getY());
            }

            // If the group does not consume the forwarded event and the finger lifts, no button
            // was chosen, so the menu hides and the direction resets.
            if (!UnifiedInputMenu.this.buttonGroup.dispatchTouchEvent(event2) &&
                    (event.getAction() == MotionEvent.ACTION_UP)) {
                Logger2.debug(TAG, "onTouch: active edge: no element selected");
                UnifiedInputMenu.this.hide();
                UnifiedInputMenu.this.setSlideDirection(SlideDirection.STATIONARY);
            }
            // consume all events on the edge so they do not reach the keyboard below
            return true;
        }

        /**
         * Example: dx 3.5 gives INWARD, -2 gives OUTWARD, 0 gives STATIONARY.
         */
        private SlideDirection directionFor(float horizontalOffset) {
            return (horizontalOffset > 0.0f) ? SlideDirection.INWARD : (horizontalOffset < 0.0f) ?
                    SlideDirection.OUTWARD : SlideDirection.STATIONARY;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // nothing to do
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clearing the state lets the next show or hide start a new animation.
        this.animationState = AnimationState.NONE;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.animationState = AnimationState.NONE;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // no-op
    }

    /**
     * Skips only an animated request heading to the state already being animated; an immediate
     * request always runs.
     */
    private void animateVisibility(boolean shown, boolean animation_hint) {
        // nothing to do if an animation towards the same state is already running
        boolean alreadyUnderway = animation_hint &&
                (shown && (this.animationState == AnimationState.SHOW) ||
                        !shown && (this.animationState == AnimationState.HIDE));

        if (alreadyUnderway) {
            return;
        }

        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setVisibility: show " + shown + ", animate " + animation_hint);
        }

        // x is the group's current on-screen position, and dx is how far it must move. When dx
        // stays 0 nothing moves and the action listener is left unchanged.
        float w = this.buttonGroup.getWidth();
        float dx = 0;
        float x = this.buttonGroup.getX();
        // Example: showing from x -150 gives dx 150. Button states are refreshed with
        // animationHint false, so disabled buttons stay clickable.
        if (shown && x < 0f) {
            // collapsed or partly collapsed we have to push it to 0f from floating point
            // position value
            updateButtonStates(false);
            dx = -x;
            this.actionListener = this.autoHideListener;
        } else if (!shown && x > -w) {
            // we have to move it out from the current position
            dx = -(w + Math.abs(x));
            this.actionListener = this.noOpListener;
        }

        // If dx differs from zero we are not in the correct position.
        if (Math.abs(dx) > 0f) {
            // The state is set before either path runs so that a repeated animated request in the
            // same direction is ignored.
            this.animationState = shown ? AnimationState.SHOW : AnimationState.HIDE;
            Log.i(TAG, "setVisibility: translateX " + dx);

            // The animated path moves by dx relative to the current translation over 250 ms,
            // slowing down as it goes. The immediate path assigns dx as the translation and clears
            // the state at once, since no animator callback follows.
            if (animation_hint) {
                ViewPropertyAnimator animator = this.buttonGroup.animate();
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                animator.setListener(this);
                animator.setInterpolator(interpolator);
                animator.translationXBy(dx);
                animator.setDuration(250L);
                animator.start();
            } else {
                this.buttonGroup.setTranslationX(dx);
                this.animationState = AnimationState.NONE;
            }
        }
    }

    /**
     * Lets callers choose an immediate hide; the layout listener uses false.
     */
    public void hideWithAnimation(boolean animate) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "hide: animateTransition " + animate);
        }
        animateVisibility(false, animate);
    }

    /**
     * Always animated; unlike show(), it does not first check the current position.
     */
    public void hide() {
        Log.d(TAG, "hide");
        animateVisibility(false, true);
    }

    /**
     * The isShown check avoids starting a show when the group is already at x 0 or beyond.
     */
    public void show() {
        Log.d(TAG, "show");
        if (isShown()) {
            Log.i(TAG, "show: already shown. ignoring call");
        } else {
            animateVisibility(true, true);
        }
    }

    /**
     * Rebuilds each button's touch handling whenever the root's bounds change, then hides the
     * menu.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onLayoutChange: l " + left + ", t " + top + ", r " +
                        right + ", b " + bottom + ", ol " + oldLeft + ", ot " + oldTop +
                        ", or " + oldRight + " ob " + oldBottom);
                Log.d(TAG, "onLayoutChange: w " + rootView.getWidth() +
                        ", h " + rootView.getHeight());
            }
            // Changed bounds trigger the rebuild; a layout pass with identical bounds only logs.
            if ((left != oldLeft) || (top != oldTop) || (right != oldRight) ||
                    (bottom != oldBottom)) {
                // the dimensions have changed: update the touch delegates of every button layout
                int childCount = buttonGroup.getChildCount();
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onLayoutChange: root x " + rootView.getX() + ", y " +
                            rootView.getY() + ", w " + rootView.getWidth() + ", h " + rootView.getHeight());
                    Log.d(TAG, "onLayoutChange: buttons group x " + buttonGroup.getX() +
                            ", y " + buttonGroup.getY() + ", w " + buttonGroup.getWidth() + ", h " +
                            buttonGroup.getHeight());
                }
                for (int i = 0; i < childCount; i++) {
                    ViewGroup buttonLayout = (ViewGroup) buttonGroup.getChildAt(i);
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onLayoutChange: child " + i + ", x " + buttonLayout.getX() +
                                ", y " + buttonLayout.getY() + ", w " + buttonLayout.getWidth() + ", h " +
                                buttonLayout.getHeight());
                    }
                    // Each child of the button group must wrap exactly one view, the button; any
                    // other count throws.
                    if (buttonLayout.getChildCount() != 1) {
                        throw new IllegalStateException("Invalid button layout more than one child: " + i);
                    }
                    View button = buttonLayout.getChildAt(0);
                    if (i == 0) {
                        // toggle the pressed state once on the first button
                        button.setPressed(true);
                        button.setPressed(false);
                    }
                    final int buttonIndex = i;
                    // The rectangle takes the wrapper's x, y, width and height, so touches in that
                    // area are forwarded to its single button.
                    TouchDelegate touchDelegate = new TouchDelegate(new Rect((int) buttonLayout.getX(),
                            (int) buttonLayout.getY(), (int) buttonLayout.getX() + buttonLayout.getWidth(),
                            (int) buttonLayout.getY() + buttonLayout.getHeight()), button);
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onLayoutChange:   button x " + button.getX() + ", y " +
                                button.getY() + ", w " + button.getWidth() + ", h " + button.getHeight());
                    }
                    buttonLayout.setTouchDelegate(touchDelegate);
                    // Both listeners only log and return false, so touches keep flowing to the
                    // delegate and the button.
                    buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "onTouch: button layout: index " + buttonIndex);
                            }
                            return false;
                        }
                    });
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "onTouch: button: " +
                                        " index " + buttonIndex +
                                        ", " + MotionEvent.actionToString(event.getAction()) +
                                        ", x " + event.getX() + ", y " + event.getY());
                            }
                            return false;
                        }
                    });
                }
                // Replaced on every bounds change; it only logs and never consumes.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onTouch: root: " +
                                    MotionEvent.actionToString(event.getAction()) +
                                    ", x " + event.getX() + ", y " + event.getY());
                        }
                        return false;
                    }
                });
                // hide without animation after the layout changed
                hideWithAnimation(false);
            }
        }
    }

    /**
     * Claims the root's vertical span from x 0 to the group's width when shown, or to the active
     * edge's width otherwise. Example: shown, root y 100, height 600, group width 160 give (0,
     * 100, 160, 700).
     */
    public final Region getTouchRegion() {
        if (isUimEnabled() && (isDragEnabled() || isShown())) {
            int l = 0;
            int t = (int) this.rootView.getY();
            int r = isShown() ? this.buttonGroup.getWidth() : this.activeEdgeView.getWidth();
            int b = t + this.rootView.getHeight();
            this.touchRegion.set(l, t, r, b);
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "getRegion: l " + l + ", t " + t + ", r " + r + ", b " + b);
            }
        } else {
            // With the menu disabled, or with drag off and the menu not shown, the region is
            // empty, so no touches are claimed.
            this.touchRegion.set(0, 0, 0, 0);
        }
        return this.touchRegion;
    }

    /**
     * Hidden menus ignore actions through the no-op listener; after a show begins, actions other
     * than -23 hide it again.
     */
    public void dispatchAction(int id) {
        this.actionListener.onAction(id);
    }
}
