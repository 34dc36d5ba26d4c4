/*
 * Shows a dialog with a value label above a SeekBar whose progress runs from 0 to maxValue -
 * minValue. Progress maps to a value by adding minValue and rounding down to a step. OK writes the
 * mapped value through the callback, the neutral button writes the default, and cancel writes
 * nothing; each write also updates the summary. setCallback must be called before the dialog
 * opens, because binding, clicks and slider moves all use the callback.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.keyboard.R;

/**
 * A dialog with a slider for one int value. Where the value is stored and how it is shown is up
 * to the {@link SeekBarCallback} that the screen sets. The XML gives the range: minValue,
 * maxValue and stepValue.
 */
public final class SeekBarDialogPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    /** Reads, writes and formats the value of one slider. */
    public interface SeekBarCallback {
        void writeValue(int value, String key);

        void writeDefaultValue(String key);

        int readValue(String key);

        int readDefaultValue(String key);

        String getValueText(int value);

        void feedbackValue(int value);
    }

    private final int minValue;
    private final int maxValue;
    private final int stepValue;

    private TextView valueView;
    private SeekBar seekBar;
    /**
     * Set by setCallback. The dialog methods call it directly, so it must be set before the dialog
     * is shown.
     */
    private SeekBarCallback callback;

    public SeekBarDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarDialogPreference);
        minValue = a.getInt(R.styleable.SeekBarDialogPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarDialogPreference_maxValue, 100);
        // A step below 1 is raised to 1, so the modulo in getValueFromProgress never divides by
        // zero.
        stepValue = Math.max(1, a.getInt(R.styleable.SeekBarDialogPreference_stepValue, 1));
        a.recycle();
    }

    public void setCallback(final SeekBarCallback callback) {
        this.callback = callback;
        // Reads the stored value at once, so the summary shows it before any dialog opens.
        setValue(callback.readValue(getKey()));
    }

    /** Shows the value as the summary. */
    public void setValue(final int value) {
        // Without a callback there is nothing to format the value with, so the summary stays
        // unchanged.
        if (callback != null) {
            setSummary(callback.getValueText(value));
        }
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        seekBar = new SeekBar(context);
        // The bar counts from 0, so its maximum is the width of the range: minValue 10 and
        // maxValue 50 give 40.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(valueView);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        // The dialog opens on the stored value, clamped into the range by getProgressFromValue.
        final int value = callback.readValue(getKey());
        seekBar.setProgress(getProgressFromValue(value));
        valueView.setText(callback.getValueText(value));
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        builder.setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setNeutralButton(R.string.button_default, this);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // super lets DialogPreference record which button was clicked before the value is handled
        // here.
        super.onClick(dialog, which);
        final String key = getKey();
        // Cancel and any other button write nothing, and the summary keeps its old value.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            callback.writeDefaultValue(key);
            setValue(callback.readDefaultValue(key));
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            final int value = getValueFromProgress(seekBar.getProgress());
            callback.writeValue(value, key);
            setValue(value);
        }
    }

    private int getValueFromProgress(final int progress) {
        // Progress is capped at maxValue, then rounded down to a multiple of stepValue counted
        // from minValue. With min 10, step 5 and progress 13, the value is 23, and 23 - (13 % 5)
        // gives 20.
        final int value = Math.min(maxValue, minValue + progress);
        return value - (value - minValue) % stepValue;
    }

    private int getProgressFromValue(final int value) {
        // Clamps the value into the range and converts it to progress without any step rounding.
        // With min 10 and max 50, a value of 60 gives 40 and a value of 5 gives 0.
        return Math.max(0, Math.min(maxValue, value) - minValue);
    }

    @Override
    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
        // The label shows the stepped value while the user drags; nothing is written until OK is
        // pressed.
        valueView.setText(callback.getValueText(getValueFromProgress(progress)));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
        // The callback receives the stepped value once the finger lifts, not on every move.
        callback.feedbackValue(getValueFromProgress(bar.getProgress()));
    }
}
