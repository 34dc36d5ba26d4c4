/*
 * Inflates a notification strip layout into itself, starts hidden, and reports taps on its text
 * view to a single registered StripClickListener. Callers show or hide it with setStripVisible and
 * read its height through getViewHeight, which counts only while it is visible.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.keyboard.R;

public final class ControlModeNotificationStripView extends RelativeLayout {
    private View notificationStrip;

    public interface StripClickListener {
        void onStripClicked();
    }

    private StripClickListener listener;

    public ControlModeNotificationStripView(Context context,
            AttributeSet attrs) {
        // The two-argument form applies the suggestion strip style attribute as the default style.
        this(context, attrs, R.attr.suggestionStripViewStyle);
    }

    public ControlModeNotificationStripView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.control_mode_notification_strip, this);
        notificationStrip = findViewById(R.id.control_mode_notification_strip);

        setVisibility(GONE);

        TextView textView = (TextView) findViewById(R.id.text_view_id);
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must be called before the strip can be tapped, because listener is
                // used here without a null check.
                listener.onStripClicked();
            }
        });
    }

    public int getViewHeight() {
        // Returns 0 when hidden or when the layout lacks that id, so callers can add the result to
        // other heights unconditionally.
        if (notificationStrip != null && isStripVisible()) {
            return notificationStrip.getHeight();
        }
        return 0;
    }

    public void setListener(StripClickListener listener) {
        this.listener = listener;
    }

    public void setStripVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isStripVisible() {
        return this.getVisibility() == VISIBLE;
    }
}
