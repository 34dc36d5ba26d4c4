package com.garrobex.inputmethod.core.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.keyboard.R;

import java.util.ArrayList;

/**
 * A Preference which allows for the selection of spelling correction preferences. The preference
 * values that should be displayed in the UI are specified by <code>EntryItem</code> objects.
 * <code>EntryItem</code> objects are part of the preference XML definition. Users have the option
 * to disable the entries UI elements, so that no UI elements will be displayed.
 *
 */
public class CorrectionPreference extends DialogPreference implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = CorrectionPreference.class.getSimpleName();

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
	private final Context context;
    private View dialogView = null;
    private ArrayList<EntryItem> entries = new ArrayList<EntryItem>();

    /**
     * Constructs a <code>CorrectionPreference</code> object with default values.
     *
     * @param context
     *        the context in which to inflate this object.
     * @param attrs
     *        the attribute set to read.
     */
    public CorrectionPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read the entries from the attribute set
        TypedArray array = context.obtainStyledAttributes(attrs,
                com.garrobex.keyboard.StyleableResources.Attributes.CustomRadioGroupPreference);
        // Each entry reads its title, key, value labels and default from fixed attribute indices.
        // The second entry uses the same layout with every index four higher.
        entries.add(new EntryItem(
                array.getText(3),
                array.getText(2),
                array.getTextArray(0),
                array.getInt(1, 0),
                true
                ));

        entries.add(new EntryItem(
                array.getText(7),
                array.getText(6),
                array.getTextArray(4),
                array.getInt(5, 0),
                true
                ));

        // The typed array is recycled only after both entries have copied what they need.
        array.recycle();

        this.context = context;

        prefs  = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();

        // Values are loaded at construction so getValue returns stored values before the dialog is
        // ever shown.
        loadValues();
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {

        // Check the entry initial values
        for (EntryItem e : entries) {
            // Entries are validated only when the dialog is about to be built. defaultValue is not
            // checked.
            if (e.title == null || e.key == null || e.entryValues == null) {
                throw new IllegalStateException(
                    "CorrectionPreference requires two entry arrays with corresponding entry key and entry title");
            }
        }
        builder.setView(buildDialogView());

    }

    private View buildDialogView() {

        // The view is inflated again for each dialog. findViewsByTag searches this latest
        // instance.
        dialogView = LayoutInflater.from(context).inflate(R.layout.correction_preference_dialog, null);
        LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);


        for (EntryItem e : entries) {
            if (e.enabled) {

                // Setup UI elements
                TextView titleLabel = new TextView(context);
                titleLabel.setPadding(0, 30, 0, 0);
                titleLabel.setTextColor(Color.parseColor("#FF000000"));
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
                titleLabel.setText(e.title);

                SeekBar slider = new SeekBar(context);
                slider.setOnSeekBarChangeListener(this);
                // The listener is attached before setProgress, so this call also runs
                // onProgressChanged. The mapping round-trips, so step 2 gives progress 40, which
                // gives step 2 again. Progress stays within 0..60.
                slider.setProgress(stepToProgress(e.value));
                slider.setMax(60);
                // The slider and its label share the entry key as their tag. This lets
                // onProgressChanged find the label, and only TextViews get new text.
                slider.setTag(e.key);

                TextView labelItem = new TextView(context);
                labelItem.setTextAppearance(context, android.R.attr.textAppearanceListItem);
                labelItem.setPadding(20, 0, 0, 0);
                labelItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // e.value indexes entryValues, so each label array needs an item for every step
                // from 0 to 3.
                labelItem.setText(e.entryValues[e.value]);
                labelItem.setTag(e.key);


                // Add UI elements
                mainLayout.addView(titleLabel);
                mainLayout.addView(slider);
                mainLayout.addView(labelItem);

            }
        }

        return dialogView;
    }

    // Recursively enumerate the view and its descendants
    private ArrayList<View> collectDescendants(View v) {
        // Each group is added once before each child's subtree, so it can appear several times. A
        // group with no children contributes nothing, not even itself.
        if (v instanceof ViewGroup == false) {
            ArrayList<View> list = new ArrayList<>();
            list.add(v);
            return list;
        } else {
            ArrayList<View> list = new ArrayList<>();
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v2 = vg.getChildAt(i);
                ArrayList<View> list2 = new ArrayList<>();
                list2.add(v);
                list2.addAll(collectDescendants(v2));
                list.addAll(list2);
            }
            return list;
        }
    }

    // Find all views with the given tag
    private ArrayList<View> findViewsByTag(Object tag) {
        ArrayList<View> list = new ArrayList<>();
        ArrayList<View> allViews  = collectDescendants(dialogView);

        for (View v : allViews) {
            Object t = v.getTag();
            if (t != null && t.equals(tag)) {
                list.add(v);
            }
        }

        return list;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == null)
            return;

        // Progress 0 maps to step 0, 1..20 to step 1, 21..40 to step 2, and 41 or more to step 3.
        // For example, progress 25 gives step 2.
        int value = progressToStep(progress);

        for (EntryItem e : entries) {
            String tag = (String) seekBar.getTag();
            if (tag != null && tag.equals(e.key)) {
                e.value = value;

                ArrayList<View> views = findViewsByTag(seekBar.getTag());
                for (View v : views) {
                    if (v instanceof TextView) {
                        ((TextView) v).setText(e.entryValues[e.value]);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.isIndeterminate()) {
            return;
        }

        // Move the slider step by step
        int progress = seekBar.getProgress();
        // On release the slider snaps to the nearest multiple of 20: 1..9 goes to 0, 10..29 to 20,
        // 30..49 to 40, and 50 or more to 60. For example, releasing at 35 gives 40, which is step
        // 2. Progress 0 is left as it is.
        if (progress > 0 && progress <= 20) {
            if (progress > 0 && progress < 10) {
                seekBar.setProgress(0);
            } else {
                seekBar.setProgress(20);
            }
        } else if (progress > 20 && progress <= 40) {
            if (progress > 20 && progress < 30) {
                seekBar.setProgress(20);
            } else {
                seekBar.setProgress(40);
            }
        } else if (progress > 40) {
            if (progress > 40 && progress < 50) {
                seekBar.setProgress(40);
            } else {
                seekBar.setProgress(60);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {

          case DialogInterface.BUTTON_POSITIVE:
              // The positive button saves first and then reloads. The negative button only
              // reloads, which discards any slider changes made in the dialog.
              saveValues();
              // Falls through to reload the stored values.
          case DialogInterface.BUTTON_NEGATIVE:
              loadValues();
              break;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Reload the stored values however the dialog was closed, so unsaved slider changes are dropped.
        loadValues();
    }

    private void loadValues() {
        for (EntryItem e : entries) {
            e.value = prefs.getInt(e.key.toString(), e.defaultValue);
        }
    }

    private void saveValues() {
        boolean changed = false;

        for (EntryItem e : entries) {
            // Only values that differ from the stored ones are written. The commit and
            // notifyChanged happen only when at least one value changed.
            if (e.value != prefs.getInt(e.key.toString(), e.defaultValue)) {
                editor.putInt(e.key.toString(), e.value);
                changed = true;
            }
        }

        if (changed) {
            editor.commit();
            notifyChanged();
        }
    }

    /**
     * Gets the currently set value of the preference with the specified key.
     *
     * @param key
     *        The key to be searched.
     * @return the currently set value or -1 if the key could not be found.
     */
    public int getValue(final CharSequence key) {
        for (EntryItem x : entries) {
            // Returns the first entry whose key matches.
            if (x.key.equals(key)) {
                return x.value;
            }
        }
        Log.e(TAG, "getValue, key doesn't exist.");
        return -1;
    }

    /**
     * Sets the entry element with the key specified for hiding or showing.
     *
     * @param key
     *        The key to be searched.
     * @param enabled
     *        <code>True</code>=show the specified entry element, <code>False</code>=hide the
     *        specified entry element.
     */
    public void setEntryEnabled(final CharSequence key, final boolean enabled) {
        for (EntryItem x : entries) {
            if (x.key.equals(key)) {
                // This takes effect the next time the dialog view is built. Every entry with a
                // matching key is updated.
                x.enabled = enabled;
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        // Custom state is saved only while the dialog is showing. Otherwise the values are
        // reloaded from preferences anyway.
        if (getDialog() == null || !getDialog().isShowing()) {
            return superState;
        }

        // We save off our dialog state if we are showing the dialog
        // so that we can restore it when our state is later restored.
        final SavedState myState = new SavedState(superState);
        myState.dialogShowing = true;

        int values[] = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            values[i] = entries.get(i).value;
        }
        myState.values = values;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The class must match exactly. Any other state is passed straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {

            // The state passed in is not ours so we just pass it on to
            // the super class.
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;

        // Now restore the state to what it was
        if (myState.dialogShowing) {
            // Values are restored by position, so the entries must be in the same order as when
            // the state was saved.
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).value = myState.values[i];
            }
        }
        // Now we can restore the parent's state
        super.onRestoreInstanceState(myState.getSuperState());
    }

    private static class SavedState extends Preference.BaseSavedState {

        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {

                public SavedState createFromParcel(final Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(final int size) {
                    return new SavedState[size];
                }

            };

        boolean dialogShowing;
        int values[];

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public SavedState(final Parcel source) {
            super(source);
            // Fields must be read in the same order as writeToParcel writes them: the flag as 1 or
            // 0, then the array.
            dialogShowing = source.readInt() == 1;
            values = source.createIntArray();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeIntArray(values);
        }

    }

    static class EntryItem {
        public CharSequence title;
        public CharSequence key;
        public CharSequence[] entryValues;
        public int value;
        public int defaultValue;
        public boolean enabled;

        public EntryItem(CharSequence title, CharSequence key, CharSequence[] entryValues, int defaultValue, boolean enabled) {
            this.title = title;
            this.key = key;
            this.entryValues = entryValues;
            this.defaultValue = defaultValue;
            this.enabled = enabled;
            // The value stays 0 until loadValues reads the stored value or the default.
            this.value = 0;
        }
    }

    private int progressToStep(int progress) {
        int step = 0;

        if (progress > 0 && progress <= 20) {
            step = 1;
        } else if (progress > 20 && progress <= 40) {
            step = 2;
        } else if (progress > 40) {
            step = 3;
        }
        return step;
    }

    /**
     * This is the inverse of progressToStep for steps 1..3. Step 0 and any value outside 1..3 give
     * progress 0.
     */
    private int stepToProgress(int step) {
        int progress = 0;

        switch (step) {
        case 1:
            progress = 20;
            break;
        case 2:
            progress = 40;
            break;
        case 3:
            progress = 60;
            break;
        }
        return progress;
    }

}
