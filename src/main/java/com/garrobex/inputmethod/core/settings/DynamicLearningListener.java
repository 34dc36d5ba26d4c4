/*
 * Turns dynamic learning on or off when its switch changes and, when it is being turned off, asks
 * the user to confirm and whether to delete the learned words. onPreferenceChange stores the
 * switch and the new state in fields and shows the dialog. onClick is the dialog's button handler
 * and reads those fields later, either to switch learning back on or to clear the stored words.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.profile.ProfileManager;

public class DynamicLearningListener implements DialogInterface.OnClickListener,
        Preference.OnPreferenceChangeListener {
    private static final String TAG = "b";

    private final Context context;
    private boolean enabled;
    private TwoStatePreference preference;
    private View dialogView;

    public DynamicLearningListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.preference = (TwoStatePreference) preference;
        // Precondition: newValue must be a non-null Boolean, because unboxing null throws.
        enabled = (Boolean) newValue == true;

        if (!enabled) {
            // Show the dialog and ask the user whether to clear existing DLM entries or not
            dialogView = LayoutInflater.from(context).inflate(R.layout.dynamic_learning_dialog, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.dynamic_learning_title);
            dialogBuilder.setPositiveButton(android.R.string.ok, this);
            dialogBuilder.setNegativeButton(android.R.string.cancel, this);
            dialogBuilder.setView(dialogView);
            dialogBuilder.show();
        }

        // Learning is switched off here, before the user answers, and Cancel reverts it
        // afterwards. Returning true lets the switch store the new value at once.
        LearningService.getInstance().setDynamicLearningEnabled(enabled);
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The dialog only appears when disabling, so this checks the switch again and turns
            // learning back on.
            preference.setChecked(!enabled);
            LearningService.getInstance().setDynamicLearningEnabled(!enabled);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.delete_dynamic_model_checkbox);
            // If the layout has no checkbox it is treated as unchecked, so OK then only confirms
            // the disabling.
            if (checkBox != null && checkBox.isChecked()) {
                // Delete all words from DLM
                NuanceSDK sdk = NuanceSdkHolder.getSdk();
                for (String word : sdk.getDLMWords()) {
                    sdk.deleteDLMWord(word);
                }
                // Work-profile words are cleared only when cross-profile use is on; the loop above
                // deletes each word the SDK lists, one at a time.
                if (ProfileManager.isCrossProfileEnabled(context)) {
                    sdk.clearWorkDLMWordsExplicitly();
                }
            }
        }
    }
}
