package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.Intent;

import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.core.settings.SymbolCustomizationFragment;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class CustomSymbolsTutorial {
    private TimedTutorial tutorial;
    // Track the use of symbols keys
    private int lastSymbol = 0;

    // Settings screen link information
    private static final String fragmentName = SymbolCustomizationFragment.class.getName();

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public CustomSymbolsTutorial(Context context, KeyboardTelemetry telemetry) {
        // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
        // start the settings activity from it.
        Context appContext = context.getApplicationContext();

        Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.putExtra("fragment", fragmentName);
        settingsIntent.putExtra("titleResId", R.string.settings_screen_symbol_customization);

        // Time to live is 9 days = 777,600,000 ms, and cooldown is 7 days = 604,800,000 ms.
        tutorial = new TimedTutorial(context,
                                     "customize_symbol_layout",
                                     R.string.tutorial_custom_symbols,
                                     3, // sessions needed
                                     9 * 24 * 3600 * 1000L, // time to live
                                     7 * 24 * 3600 * 1000L, // cooldown
                                     1, // defuse limit
                                     3, // show limit
                                     false,
                                     telemetry,
                                     settingsIntent,
                                     R.string.tutorial_settings_link);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    /**
     * Handles symbol change notifications from the IME.
     *
     * @param context Application context.
     * @param symbol  The symbol layout.
     */
    public void onSymbolChanged(Context context,
                                int symbol) {
        // While complete or not due, lastSymbol is not updated either, so it may hold an older
        // layout once the tutorial becomes due.
        if (tutorial.isComplete() || !tutorial.isDue()){
            return;
        }

        // 0 means no layout has been seen yet. The first report never shows the hint; only a
        // switch to a different layout does.
        if (lastSymbol != 0 && lastSymbol != symbol) {
            // Show the alert
            tutorial.show(context);
        }

        //make a copy of the symbol layout to determine whether the layout was changed via a tap
        lastSymbol = symbol;
    }

    /**
     * Completes the tutorial and forgets the last layout, so the next report starts fresh.
     */
    public void reset() {
        tutorial.markCompleted();
        lastSymbol = 0;
    }

    public void markDismissed(Context context) {
        tutorial.recordActioned(context);
    }
}
