/*
 * Fragment with no behavior; the private constructor blocks outside instantiation.
 */
package com.garrobex.inputmethod.core.fragments;

import android.app.Fragment;

/** A placeholder fragment. */
public final class PlaceholderFragment extends Fragment {

    private PlaceholderFragment() {
    }
}
