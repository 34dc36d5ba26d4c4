/*
 * onKeyboardChanged gathers each key's label, or its text when it has no label, and skips empty
 * ones. It joins them with spaces into the view's content description, then sends
 * TYPE_WINDOW_CONTENT_CHANGED. A null keyboard, or one with no labelled keys, clears the
 * description, and the event is still sent.
 */
package com.garrobex.inputmethod.listeners;

import android.inputmethodservice.Keyboard;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a keyboard view readable by accessibility services: on each keyboard change the view's
 * description lists the keys' labels, and the services are told that its content changed.
 */
public class KeyboardChangeListener<V extends View> {

    private final V view;

    public KeyboardChangeListener(V view) {
        this.view = view;
    }

    public void onKeyboardChanged(Keyboard keyboard) {
        List<CharSequence> labels = new ArrayList<>();
        if (keyboard != null) {
            for (Keyboard.Key key : keyboard.getKeys()) {
                // The label wins when both are set. The text is used only for a key without a
                // label.
                CharSequence label = key.label != null ? key.label : key.text;
                if (!TextUtils.isEmpty(label)) {
                    labels.add(label);
                }
            }
        }
        // Keys labelled Q, W and E give "Q W E". An empty list sets null rather than an empty
        // string.
        view.setContentDescription(labels.isEmpty() ? null : TextUtils.join(" ", labels));
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }
}
