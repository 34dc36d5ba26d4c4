/*
 * Shows a form-fill hint as a centered, non-focusable overlay window anchored to a view, and
 * records in a shared-preferences flag that the hint has been dismissed. showHint creates and adds
 * the HintView, and hideHint asks it to dismiss. dismissHint, called through the HintListener
 * interface, removes the window and persists the flag under a key supplied by the subclass.
 */
package com.garrobex.inputmethod.keyboard.autofillintegration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garrobex.keyboard.R;
import com.garrobex.widget.hint.Hint;
import com.garrobex.widget.hint.HintListener;
import com.garrobex.widget.hint.HintView;

public abstract class FormFillHintBase implements HintListener {

    private static final String TAG = "b";
    private final Context context;
    private HintView hintView;
    private boolean hintShown;
    private WindowManager windowManager;

    protected FormFillHintBase(Context context) {
        this.context = context;
        // The flag is read only here. After that, only dismissHint changes it, so other instances
        // learn of a dismissal only when they are constructed.
        hintShown = getPrefs(context).getBoolean(getPrefKey(), false);
    }

    public boolean isHintShown() {
        return hintShown;
    }

    public void showHint(View anchor) {
        // While a hint view exists, further calls do nothing, so each instance adds at most one
        // window until dismissHint clears the field.
        if (hintView != null) {
            return;
        }

        // Create the hint view
        hintView = new HintView(context);

        // Create the hint data
        Hint hint = new Hint.Builder(anchor)
                .setText(context.getString(R.string.hint_formfill))
                .build();
        hint.setListener(this);

        // Get the window manager
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Define view position
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.horizontalWeight = 1;

        // Add the "hint view" to the window manager
        windowManager.addView(hintView, layoutParams);

        hintView.show(hint);
    }

    public void hideHint() {
        if (hintView != null) {
            // This only asks the view to dismiss. The view stays added, and showHint stays a
            // no-op, until dismissHint removes it.
            hintView.dismiss();
        }
    }

    @Override
    public void dismissHint() {
        if (hintView != null) {
            // Remove the view
            windowManager.removeView(hintView);
            hintView = null;
            windowManager = null;
        }

        // The preference is written on the first dismissal only. Nothing here ever resets it to
        // false.
        if (!hintShown) {
            getPrefs(context).edit().putBoolean(getPrefKey(), true).apply();
            hintShown = true;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }

    /**
     * Each subclass supplies its own key, so separate hints keep separate flags in the same
     * preferences file.
     */
    protected abstract String getPrefKey();
}
