/*
 * Empty Fragment that AddWordFragment opens as its language picker.
 */
package com.garrobex.inputmethod.core.userdictionary;

import android.app.Fragment;

public class LanguagePickerFragment extends Fragment {
}
