package com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper2;

import android.content.Context;

import com.garrobex.inputmethod.keyboard.autofillintegration.FormFillHintBase;
import com.garrobex.widget.hint.HintListener;

/**
 * Hint shown with the AutoFillBar, remembered under its own preference key.
 */
public final class PasswordKeeperHintBar extends FormFillHintBase implements HintListener {

    PasswordKeeperHintBar(final Context context) {
        super(context);
    }

    @Override
    protected String getPrefKey() {
        // Preference key under which this hint's shown flag is remembered, kept apart from other
        // form-fill hints.
        return "passwordkeeper_autofill_hint_shown";
    }

}
