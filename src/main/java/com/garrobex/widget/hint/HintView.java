/*
 * Shows one hint's text as a tappable bubble; a tap or a call to dismiss() hides the bubble and
 * tells the hint's listener, at most once per show.
 */
package com.garrobex.widget.hint;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrobex.keyboard.R;

/**
 * A bubble that shows a hint's text and goes away when tapped; dismissing it tells the hint's
 * listener, which removes the window holding it.
 */
public class HintView extends TextView {

    private Hint hint;

    public HintView(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.alert_coach_mark_background));
        setTextColor(getResources().getColor(R.color.alert_coach_mark_text));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show(Hint hint) {
        // Showing a new hint over an old one does not notify the old hint's listener.
        this.hint = hint;
        setText(hint.getText());
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // Clearing the field before the callback turns a second dismiss, or one made from inside
        // the listener, into a no-op for the listener.
        Hint shown = hint;
        hint = null;
        setVisibility(GONE);
        if (shown != null && shown.getListener() != null) {
            shown.getListener().dismissHint();
        }
    }
}
