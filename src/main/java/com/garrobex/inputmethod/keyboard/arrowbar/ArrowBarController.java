package com.garrobex.inputmethod.keyboard.arrowbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.KeyboardTheme;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * This class is responsible for displaying the arrow bar and handling its key events.
 */
public class ArrowBarController implements SimplifiedKeyboardView.OnKeyEventListener {
    private static final String LOG_TAG = "a";
    private final long repeatStartTimeout;
    private final long repeatInterval;
    private final KeyboardBuilderHost barKeyboard;
    private final KeyboardTelemetry telemetry;
    private final Context themedContext;
    private final SimplifiedKeyboardView arrowBar;
    /**
     * new Handler() binds to the Looper of the thread that builds this controller, so the repeat
     * runnables run on that same thread.
     */
    private Handler handler = new Handler();
    private Runnable repeatRunnable;
    private final ArrowKeyListener keyListener;

    /**
     * Class constructor, creates and hides an empty arrow bar view inside the keyboardViewContainer
     * @param context context of the input method
     * @param listener receives the actions of the arrow keys
     * @param keyboardViewContainer view there the arrow bar view will be placed
     */
    public ArrowBarController(final Context context, ArrowKeyListener listener, final View keyboardViewContainer) {
        // Setup arrow bar view
        arrowBar = keyboardViewContainer.findViewById(R.id.arrow_bar_view);
        // The bar starts hidden. Until show() is called, getBarHeight() returns 0 and isShowing()
        // returns false.
        arrowBar.setVisibility(View.GONE);
        arrowBar.setOnKeyEventListener(this);

        // Find the current active theme and get a themed context
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final KeyboardTheme theme = KeyboardTheme.getKeyboardTheme(settings);
        themedContext = new ContextThemeWrapper(context, theme.themeResId);

        // Get some configuration parameters
        final Resources barRes = context.getResources();
        // These values go straight to postDelayed, so they are read as milliseconds.
        repeatStartTimeout = barRes.getInteger(R.integer.config_key_repeat_start_timeout);
        repeatInterval = barRes.getInteger(R.integer.config_key_repeat_interval);

        // Build the keyboard layout
        barKeyboard = createBarKeyboard();
        keyListener = listener;
        telemetry = KeyboardTelemetry.getInstance(context.getApplicationContext());
    }

    /**
     * This method returns the current height of the displayed bar image
     * @return returns the arrow bar height
     */
    public int getBarHeight() {
        // isShown() is false when this view or any ancestor is not visible. A bar that is VISIBLE
        // inside a hidden container still reports 0 here. isShowing() checks only the bar's own
        // visibility.
        if (!arrowBar.isShown()) {
            return 0;
        }
        return arrowBar.getHeight();
    }

    /**
     * Show the arrow bar
     */
    public void show() {
        Logger2.debug(LOG_TAG, "Showing ArrowBar");
        final Keyboard2 barKeyboard2 = barKeyboard.getKeyboard(39, true);
        arrowBar.setKeyboard(barKeyboard2);
        arrowBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the arrow bar
     */
    public void hide() {
        Logger2.debug(LOG_TAG, "Hiding ArrowBar");
        arrowBar.setVisibility(View.GONE);
    }

    /**
     * Check if the bar is currently shown
     *
     * @return true if the view is shown, otherwise false
     */
    public boolean isShowing() {
        return (arrowBar.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onKeyPress(final Key key) {

    }

    /**
     * Apply the corresponding action for a hit on an arrow key
     *
     * @param key the hit arrow bar key
     */
    private void applyRepeatedKey(final Key key) {
        // Each call applies exactly one move and adds exactly one hit to the session tracker.
        int hitCount = 1;

        // Codes other than these four move nothing, but they are still counted in the tracker
        // below.
        switch (key.getCode()) {
            case -33:
                keyListener.moveHome(hitCount);
                break;

            case -32:
                keyListener.moveEnd(hitCount);
                break;

            case -31:
                keyListener.moveLeft(hitCount);
                break;

            case -30:
                keyListener.moveRight(hitCount);
                break;

            default:
                break;
        }

        // Summarize count in session tracker
        telemetry.getSessionTracker().recordVirtualArrowKey(hitCount);
    }

    @Override
    public void onKeyRepeatStart(final Key key) {
        // Create and setup runnable for repeat handling
        handler.removeCallbacks(repeatRunnable);
        // The runnable reposts itself until onKeyRepeatEnd removes it. With a 400 ms start timeout
        // and a 50 ms interval, a key held for 600 ms fires at 400, 450, 500, 550 and 600 ms,
        // which is 5 moves.
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                applyRepeatedKey(key);
                handler.postDelayed(this, repeatInterval);
            }
        };
        handler.postDelayed(repeatRunnable, repeatStartTimeout);
    }

    @Override
    public void onKeyRepeatEnd(final Key key, final boolean singlePress) {
        handler.removeCallbacks(repeatRunnable);
        repeatRunnable = null;
        // A single press applies its one move here, because the delayed runnable may never have
        // run.
        if (singlePress) {
            applyRepeatedKey(key);
        }
    }

    /**
     * Create the arrow bar keyboard
     * @return reference to the new bar keyboard
     */
    private KeyboardBuilderHost createBarKeyboard() {
        // Pass in the themed context here, otherwise the keyboard theme in the preferences will be ignored
        final KeyboardBuilderHost.KeyboardBuilder builder = new KeyboardBuilderHost.KeyboardBuilder(themedContext, null);
        // The layout is always built from the English "arrows" subtype, whatever the current input
        // locale.
        builder.setSubtype(LocaleUtils.createSubtype(Locale.ENGLISH.toString(), "arrows"));

        final Resources arrowBarRes = themedContext.getResources();
        // The bar spans the keyboard width and takes the suggestion strip's height.
        builder.setKeyboardGeometry(DisplayUtils.getKeyboardWidth(arrowBarRes), arrowBarRes.getDimensionPixelSize(R.dimen.config_suggestions_strip_height));
        builder.prepare();
        return builder.build();
    }
}
