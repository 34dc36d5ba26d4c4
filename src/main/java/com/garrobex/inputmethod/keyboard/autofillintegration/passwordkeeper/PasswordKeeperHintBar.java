/*
 * Hint bar for the form-fill bar; its only own code supplies the preference key under which the
 * shown state of the hint is stored.
 */
package com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper;

import android.content.Context;

import com.garrobex.inputmethod.keyboard.autofillintegration.FormFillHintBase;
import com.garrobex.widget.hint.HintListener;

public class PasswordKeeperHintBar extends FormFillHintBase implements HintListener {
    PasswordKeeperHintBar(Context context) {
        super(context);
    }

    @Override
    protected String getPrefKey() {
        return "pk_autofill_hint_shown";
    }
}
